/*
 * Stand-in for Google's APK-expansion downloader library (served by no registry):
 * what the download service tells its client.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    /**
     * The library has many more states, numbered otherwise (completed is 5).
     */
    int STATE_IDLE = 1;
    int STATE_COMPLETED = 2;
    int STATE_FAILED_UNLICENSED = 3;
    int STATE_FAILED_CANCELED = 4;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
