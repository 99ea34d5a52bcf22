/*
 * BeginDownload either reports STATE_FILE_ALREADY_EXISTS at once or creates a client stub and
 * connects it. The lifecycle methods connect or disconnect that stub, and do nothing until one
 * exists. onDownloadStateChanged turns two of the service's states into callback states and only
 * logs the rest, so this class never sends STATE_PROGRESS_UPDATE or STATE_INVALID_URL.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import android.app.Activity;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.ralrovan.nuogameentry.FileSystem;
import com.ralrovan.nuogameentry.NuoLog;

/**
 * Downloads the main expansion file through Google's expansion-file download service. The
 * callback hears from the service only while this is connected: from BeginDownload or onResume
 * until onPause or onStop.
 */
public class DownloaderGoogle implements ExpansionDownloader, IDownloaderClient
{
    private final Activity mActivity;
    private final DownloaderCallback mCallback;
    private IStub mDownloaderClientStub = null;

    public DownloaderGoogle(Activity activity, DownloaderCallback callback)
    {
        mActivity = activity;
        mCallback = callback;
    }

    @Override
    public void BeginDownload()
    {
        String fileName = FileSystem.getExpansionFileFilename(mActivity).getName();
        if (DownloaderClientMarshaller.startDownloadServiceIfRequired(mActivity, fileName) == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
        {
            mCallback.StateCallback(DownloaderCallback.State.STATE_FILE_ALREADY_EXISTS, null);
            return;
        }
        // The stub exists only once a download is needed, so onResume, onPause and onStop are
        // no-ops when the file already exists or before BeginDownload.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this);
        mDownloaderClientStub.connect(mActivity);
    }

    @Override
    public void onResume()
    {
        if (mDownloaderClientStub != null) mDownloaderClientStub.connect(mActivity);
    }

    @Override
    public void onPause()
    {
        if (mDownloaderClientStub != null) mDownloaderClientStub.disconnect(mActivity);
    }

    @Override
    public void onStop()
    {
        if (mDownloaderClientStub != null) mDownloaderClientStub.disconnect(mActivity);
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        NuoLog.log("Expansion file download state: " + newState);
        // Any state other than completed or failed-fetching-URL is only logged and never reaches
        // the callback.
        switch (newState)
        {
            case STATE_COMPLETED:
                mCallback.StateCallback(DownloaderCallback.State.STATE_DONE, null);
                break;
            case STATE_FAILED_FETCHING_URL:
                mCallback.StateCallback(DownloaderCallback.State.STATE_FAILED, null);
                break;
        }
    }
}
