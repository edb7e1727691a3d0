/*
 * Robolectric tests that fake installed player packages and their launcher activities through the
 * shadow package manager, and run a local update server for each test. MainActivity's updateUrl is
 * pointed at that server before any lifecycle call. The tests then check which intent the activity
 * starts: the player, a store page, a download, or the package installer. Downloads are only
 * recorded by ShadowDownloadManager and are driven by setting their status and byte counts by
 * hand.
 */
package com.selvomex.launcher.multiprovider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String APP = "com.selvomex.launcher.multiprovider";
    static final String PLAYER = "com.selvomex.player.core";
    /**
     * Nothing is fetched from this address; it is only compared with the URI of the queued
     * download request.
     */
    static final String APK = "http://127.0.0.1/player-2.0.apk";
    final Application app = RuntimeEnvironment.getApplication();
    UpdateServer server;

    /**
     * A fresh server on a free port for each test keeps releases published in one test from
     * leaking into another.
     */
    @Before
    public void startServer() throws Exception {
        server = new UpdateServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Registers the package with the given versionCode, plus a launcher MAIN intent resolving to
     * name + ".Player", the class name that assertLaunched expects.
     */
    void installPlayer(String name, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
        resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name), name);
    }

    void resolve(Intent intent, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name;
        info.activityInfo.name = name + ".Player";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    ActivityController<MainActivity> build() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set on the unstarted activity so the update check that runs during setup or create
        // queries this test's server.
        controller.get().updateUrl = server.url();
        return controller;
    }

    MainActivity start() {
        return build().setup().get();
    }

    /**
     * getNextStartedActivity consumes the intent, so a second call yields the following one or
     * null; peek variants leave it in place.
     */
    Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    void assertLaunched(MainActivity activity, String player) {
        assertEquals(player + ".Player", nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startLaunchesCurrentPlayerWithExtras() {
        // Installed versionCode 3 equals the published codeversion "3", so no update is due and
        // the player is launched with the expected extras.
        installPlayer(PLAYER, 3);
        server.publish(APP, PLAYER, "2.0", APK, "3");
        MainActivity activity = start();
        Intent launch = shadowOf(activity).peekNextStartedActivity();
        assertEquals("ExampleProvider", launch.getStringExtra("TAG"));
        assertEquals(2, launch.getIntExtra("Variant", 0));
        assertEquals(APP, launch.getStringExtra("LauncherAppID"));
        assertEquals(1001, launch.getIntExtra("LauncherVersionCode", 0));
        assertLaunched(activity, PLAYER);
    }

    @Test
    public void updateCheckRules() {
        installPlayer(PLAYER, 1);
        // No release published yet: the installed player is launched.
        assertLaunched(start(), PLAYER);
        // A URL ending in ".zip" and, below, an empty version are both passed over even though
        // code 5 is newer than the installed 1.
        server.publish(APP, PLAYER, "2.0", APK + ".zip", "5");
        assertLaunched(start(), PLAYER);
        server.publish(APP, PLAYER, "", APK, "5");
        assertLaunched(start(), PLAYER);
        // None of the three releases above queued a download.
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());

        installPlayer(PLAYER + "2", 1);
        // The release's coreName picks which installed package is launched; its codeversion
        // matches, so no update is due.
        server.publish(APP, PLAYER + "2", "2.0", APK, "1");
        assertLaunched(start(), PLAYER + "2");
    }

    @Test
    public void storePageWithoutPlayerOrRelease() {
        MainActivity activity = start();
        // With neither a player nor a release, a market intent for the player is started for
        // result with this request code.
        assertEquals(2645781, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Intent market = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("market://details?id=" + PLAYER), market.getData());

        Uri page = Uri.parse("https://play.google.com/store/apps/details?id=" + PLAYER);
        resolve(new Intent(Intent.ACTION_VIEW, page), "com.example.browser");
        // With activity checks on, starting an unresolved intent throws, so the market URI fails
        // and the activity falls back to the Play web page that the fake browser resolves.
        shadowOf(app).checkActivities(true);
        activity = start();
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(page, started.getData());
        assertFalse(activity.isFinishing());
        // The activity waits for the store result and finishes only when it arrives.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    /**
     * Installed code 1 against published code 5 makes the activity download the update; the
     * controller is returned unstarted so each test chooses the lifecycle steps.
     */
    ActivityController<MainActivity> publishUpdate() {
        installPlayer(PLAYER, 1);
        server.publish(APP, PLAYER, "2.0", APK, "5");
        return build();
    }

    ShadowDownloadManager.ShadowRequest request(MainActivity activity) {
        // Looks up the queued request by the id the activity stored, to inspect or drive it.
        return shadowOf(shadowOf(activity.downloadManager).getRequest(activity.downloadId));
    }

    @Test
    public void downloadShowsProgress() throws InterruptedException {
        MainActivity activity = publishUpdate().setup().get();
        ShadowDownloadManager.ShadowRequest request = request(activity);
        assertEquals(Uri.parse(APK), request.getUri());
        assertEquals(Uri.fromFile(downloadedApk()), request.getDestination());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.statusText.getVisibility());

        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(1000);
        request.setBytesSoFar(420);
        // Polls up to 50 times, 100 ms apart, idling the main looper so the updates posted by the
        // progress thread actually run; 420 of 1000 bytes should show 42.
        for (int i = 0; i < 50 && activity.progressBar.getProgress() != 42; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(42, activity.progressBar.getProgress());
        assertEquals("Downloading [42%]", activity.statusText.getText().toString());
        // Marking the download successful lets the polling thread leave its loop.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    void complete(long id) {
        // Idling the main looper afterwards delivers the broadcast to the activity's registered
        // receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void downloadCompleteOpensInstaller() {
        MainActivity activity = publishUpdate().setup().get();
        request(activity).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completion for another id must be ignored.
        complete(activity.downloadId + 1);
        assertNull(nextStarted(activity));

        complete(activity.downloadId);
        Intent installer = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(activity.downloadManager.getUriForDownloadedFile(activity.downloadId), installer.getData());
        // After handling its own completion the activity has unregistered its receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    File downloadedApk() {
        // The file name the tests expect the activity to download to, built with the release's
        // version 2.0.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "PlayerCore_2.0.apk");
    }

    ActivityController<MainActivity> createWithDownloadedApk() throws Exception {
        // An existing file for this release makes the activity skip the download and open the
        // installer straight away.
        downloadedApk().createNewFile();
        return publishUpdate().create();
    }

    @Test
    public void downloadedApkIsReused() throws Exception {
        MainActivity activity = createWithDownloadedApk().get();
        Intent installer = nextStarted(activity);
        assertEquals("content", installer.getData().getScheme());
        assertNotNull(app.getContentResolver().openInputStream(installer.getData()));
        // The content URI opens through the resolver, and no DownloadManager was obtained, since
        // nothing was downloaded.
        assertNull(activity.downloadManager);
    }

    @Test
    public void resumeAfterInstall() throws Exception {
        // Resuming after the installer while the installed player is still at code 1 just finishes
        // the activity.
        MainActivity activity = createWithDownloadedApk().start().resume().get();
        assertTrue(activity.isFinishing());

        ActivityController<MainActivity> controller = createWithDownloadedApk();
        // Consumes the installer intent so that assertLaunched sees the player launch.
        nextStarted(controller.get());
        // With code 5 installed before resume, the activity launches the player instead of
        // finishing.
        installPlayer(PLAYER, 5);
        assertLaunched(controller.start().resume().get(), PLAYER);
    }
}
