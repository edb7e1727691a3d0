/*
 * Acts as a launcher for a player app: on create and on each resume it fetches update JSON from a
 * server, compares the remote version code with the installed player, and then launches the
 * player, opens its store page or downloads a new APK. Downloads go through DownloadManager, and
 * DownloadCompleteReceiver and DownloadProgressTask read this activity's public downloadManager
 * and downloadId fields. installApk sets installStarted, so a later resume can close the launcher.
 */
package com.selvomex.launcher.multiprovider;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    ProgressBar progressBar;
    TextView statusText;
    /**
     * This is the default player package; fetchUpdateInfo replaces it when the server reply has a
     * coreName key, so later install checks and store links use that name.
     */
    String playerPackage="com.selvomex.player.core";
    String updateUrl = "https://updates.example/android/update.php";
    public DownloadManager downloadManager;
    /**
     * Zero means nothing has been enqueued or installed yet; a DownloadManager id, or 999 for a
     * cached APK, makes it nonzero, which onResume checks.
     */
    public long downloadId=0;
    public String apkUrl=null;
    public boolean updateAvailable=false;
    public String remoteVersion=null;
    public int remoteVersionCode=0;
    public JSONObject updateInfo=null;
    public boolean installStarted = false;

    /**
     * The body comes back with its line breaks dropped, since readLine strips them; any status
     * other than 200 yields an empty string, which then fails JSON parsing.
     */
    private String fetchText(String url) throws IOException {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        int code = con.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            BufferedReader stream = new BufferedReader(
                    new InputStreamReader(con.getInputStream()), 8192);
            String inputLine;
            while ((inputLine = stream.readLine()) != null)
                sb.append(inputLine);
            stream.close();
        }
        return sb.toString();
    }

    private void launchPlayer() {
        final PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(playerPackage);
        if (intent!=null) {
            intent.putExtra("TAG", "ExampleProvider" );
            intent.putExtra("Variant", 2 );
            intent.putExtra("LauncherAppID", getPackageName() );
            intent.putExtra("LauncherVersionCode", 1001 );
            startActivity(intent);
        }
        finish();
    }

    private boolean fetchUpdateInfo() {
        boolean r = false;
        String text = null;

        try {
            String requestUrl=updateUrl+(updateUrl.equals("?")?"&":"?")+"&app="+getPackageName();
            //Android refuses network calls on the main thread
            FutureTask<String> fetch = new FutureTask<>(() -> fetchText(requestUrl));
            new Thread(fetch).start();
            // get blocks the calling thread until the worker thread has finished the request, so
            // the text is complete before parsing.
            text = fetch.get();

            try {
                updateInfo=new JSONObject(text);
                if(updateInfo.has("coreName"))
                    playerPackage=updateInfo.getString("coreName");
                if(!(
                          updateInfo.getString("version").isEmpty() ||
                          updateInfo.getString("URL").isEmpty() ||
                          updateInfo.getString("codeversion").isEmpty()
                        )) {
                      // These fields are set before the URL check, so they can hold values even
                      // when false is returned.
                      remoteVersion = updateInfo.getString("version");
                      apkUrl = updateInfo.getString("URL");
                      remoteVersionCode=updateInfo.getInt("codeversion");
                      r=URLUtil.isValidUrl(apkUrl) && apkUrl.endsWith(".apk");
                }
            } catch (JSONException e) { }
        } catch (InterruptedException | ExecutionException e) {}

        return r;
    }

    //verifica se l'applicazione è installata, tiene conto solo dell'esistenza e non dell'abilitazione all'uso
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = true;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void openStorePage() {
        // Cleared so that onResume does not finish the activity while the user is on the store
        // page.
        installStarted = false;
        if(!updateAvailable) {
            // Request code 2645781 makes onActivityResult finish this activity when the store page
            // returns.
            try {
                //tentativo di apertura con "market" prima
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + playerPackage)), 2645781);
            } catch (ActivityNotFoundException anfe) {
                //tentativo di apertura con browser da utilizzare in seconda battuta
                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + playerPackage)), 2645781);
            }
        }
        else {
            downloadUpdate(apkUrl);
        }
    }

    /**
     * Reuses an APK already saved as PlayerCore_<version>.apk in the app's external downloads
     * folder; otherwise it enqueues the download, with a receiver that installs the file when it
     * is done.
     */
    private void downloadUpdate(String url){
        //verifica dell'esistenza del file già scaricato
        File aDir;
        aDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if(aDir.exists()&&aDir.isDirectory()) {
            Uri aUri = Uri.withAppendedPath(Uri.fromFile(aDir), "PlayerCore_" + remoteVersion + ".apk");
            if (new File(aUri.getPath()).exists()) {
                //from Android 7 the installer reads the apk through ApkProvider
                installApk(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? aUri : Uri.parse("content://" + getPackageName() + ".apk/" + aUri.getLastPathSegment()));
                // Nonzero marks that an install came from this path, so onResume can finish the
                // activity.
                downloadId=999;
                return;
            }
        }
        // Registered before enqueue so the completion broadcast cannot be missed; the receiver
        // matches it against downloadId.
        registerReceiver(new DownloadCompleteReceiver(this), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription(getString(R.string.downloading));
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "PlayerCore_"+remoteVersion+".apk");
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        downloadId = downloadManager.enqueue(request);

        // DownloadProgressTask runs on its own thread with this activity, since downloadId is
        // already set.
        new Thread(new DownloadProgressTask(this)).start();

    }

    /**
     * True only if the update info is valid and the installed player's versionCode is below the
     * remote one; installed 5 and remote 7 gives true. A missing player gives false while
     * updateAvailable stays true, so openStorePage then downloads the APK.
     */
    private boolean isUpdateNeeded(){
        this.updateAvailable=fetchUpdateInfo();
        //verifica del codeversion con quello installato
        if(this.updateAvailable) {
            try {
                PackageManager pm = getApplicationContext().getPackageManager();
                PackageInfo p = pm.getPackageInfo(playerPackage, PackageManager.GET_META_DATA);
                if(p.versionCode < remoteVersionCode) return true;
            } catch (PackageManager.NameNotFoundException e) { }
        }
        return false;
    }

    /**
     * The read-URI grant lets the package installer open content URIs, and installStarted then
     * lets onResume close the launcher.
     */
    public void installApk(Uri apkUri){
        Intent openFileIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(apkUri, "application/vnd.android.package-archive");
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(openFileIntent);
        installStarted=true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the store request code ends the activity; other results go to the superclass.
        if (requestCode==2645781)
            finish();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progressBar);
        statusText = findViewById(R.id.textView);

        // The player launches only when no newer version is available and the player exists;
        // otherwise openStorePage either downloads the update or opens the store.
        if( !isUpdateNeeded() && isPackageInstalled(playerPackage)) launchPlayer();
        else openStorePage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rechecks with a new network fetch, so once an install finishes the updated
        // player is launched; if it is still missing or outdated after an install began, the
        // launcher closes.
        if(!isUpdateNeeded() && isPackageInstalled(playerPackage)) launchPlayer();
        else if(installStarted && downloadId!=0)
             finish();
    }
}
