package com.ralrovan.nuogameentry.ExpansionDownloader;

/**
 * Fetches the expansion file for NuoActivityInstallAssets, which follows the activity's lifecycle
 * into it. Results arrive through DownloaderCallback.StateCallback.
 */
public interface ExpansionDownloader
{
    void BeginDownload() throws Exception;

    void onResume();

    void onPause();

    void onStop();
}
