// Stand-in for the update server (update.php), which can't be had here: on 127.0.0.1 it answers
// GET update.php?&app=<package> with the release published for that app as JSON, else 404.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {
    private final Map<String, String> releases = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String release = releases.get(query.substring(query.indexOf("app=") + 4));
            byte[] body = String.valueOf(release).getBytes("UTF-8");
            exchange.sendResponseHeaders(release == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/update.php";
    }

    public void publish(String app, String coreName, String version, String url, String codeversion) {
        releases.put(app, String.format("{\"coreName\":\"%s\",\"version\":\"%s\",\"URL\":\"%s\",\"codeversion\":\"%s\"}",
                coreName, version, url, codeversion));
    }

    public void stop() {
        server.stop(0);
    }
}
