/*
 * Sets the activity's progress bar to a given percent and shows it in the status text; since it
 * changes views, it must run on the UI thread.
 */
package com.selvomex.launcher.multiprovider;

class ProgressUpdater implements Runnable {
    final DownloadProgressTask downloadTask;
    final int percent;

    ProgressUpdater(DownloadProgressTask downloadTask, int percent){
        this.downloadTask = downloadTask;
        this.percent = percent;
    }

    @Override
    public void run() {
        downloadTask.activity.progressBar.setProgress(percent);
        downloadTask.activity.statusText.setText(downloadTask.activity.getText(R.string.downloading)+" ["+percent+"%]");
    }
}
