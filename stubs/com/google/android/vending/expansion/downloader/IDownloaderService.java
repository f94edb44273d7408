/*
 * Stand-in for Google's APK-expansion downloader library (served by no registry):
 * what a client asks of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void onClientUpdated(Messenger clientMessenger);

    void setDownloadFlags(int flags);

    void requestAbortDownload();
}
