// Stand-in for the launcher's update server (update.php), which can't be had here: a local HTTP
// server on 127.0.0.1 that keeps the player core release published for each launcher app and
// answers GET update.php?&app=<package> with it as JSON, or 404 when the app has none.
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {
    private final Map<String, String> releases = new ConcurrentHashMap<>();
    private final HttpServer server;

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.php", exchange -> {
            String release = null;
            String query = exchange.getRequestURI().getQuery();
            for (String pair : (query == null ? "" : query).split("&"))
                if (pair.startsWith("app=")) release = releases.get(pair.substring(4));
            byte[] body = (release == null ? "no release" : release).getBytes(StandardCharsets.UTF_8);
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
