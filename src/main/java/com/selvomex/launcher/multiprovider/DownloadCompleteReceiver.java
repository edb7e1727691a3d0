/*
 * Listens for DownloadManager completion broadcasts and hands the finished APK to
 * MainActivity.installApk when the download id matches the one the activity enqueued.
 */
package com.selvomex.launcher.multiprovider;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadCompleteReceiver extends BroadcastReceiver {
    final MainActivity activity;

    DownloadCompleteReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //check if the broadcast message is for our Enqueued download
        long appDownloadId = activity.downloadId;
        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        if(appDownloadId == referenceId){
            // The receiver unregisters itself at once, so one download starts only one install;
            // broadcasts for other download ids are ignored.
            activity.unregisterReceiver(this);
            activity.installApk(activity.downloadManager.getUriForDownloadedFile(appDownloadId));
        }
    }
}
