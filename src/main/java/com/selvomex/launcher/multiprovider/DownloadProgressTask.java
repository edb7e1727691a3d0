/*
 * Polls DownloadManager every 200 ms for the download whose id is in the activity's downloadId
 * field, posting the percentage done to the UI thread through ProgressUpdater. It reads the
 * activity's downloadManager and downloadId, so both must be set before it runs. It stops when the
 * download succeeds or fails, its row is gone, or the thread is interrupted.
 */
package com.selvomex.launcher.multiprovider;

import android.app.DownloadManager;
import android.database.Cursor;

class DownloadProgressTask implements Runnable {
    final MainActivity activity;

    DownloadProgressTask(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean downloading = true;
        while (downloading) {
            Cursor cursor = activity.downloadManager.query(new DownloadManager.Query().setFilterById(activity.downloadId));
            // An empty cursor means no row exists for the id, which ends the loop.
            downloading = cursor.moveToFirst();
            if (downloading) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                downloading = status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
                // Checking total first avoids a division by zero while the size is unknown;
                // multiplying before dividing keeps integer precision, so 420 of 1000 bytes gives
                // 42.
                if (downloading && total > 0)
                    activity.runOnUiThread(new ProgressUpdater(this, (int) (done * 100 / total)));
            }
            cursor.close();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // The cursor is already closed here, so the loop simply ends.
                downloading = false;
            }
        }
    }
}
