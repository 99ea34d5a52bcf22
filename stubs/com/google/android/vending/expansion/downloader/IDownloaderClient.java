// Stand-in for the client interface of Google's expansion-file download service: the states it reports.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient
{
    int STATE_FETCHING_URL = 1;
    int STATE_COMPLETED = 2;
    int STATE_FAILED_FETCHING_URL = 3;

    void onDownloadStateChanged(int newState);
}
