package com.ralrovan.nuogameentry.ExpansionDownloader;

/**
 * Receives an ExpansionDownloader's states. The param is a ProgressInfo for
 * STATE_PROGRESS_UPDATE, optionally a String reason for the failed states, and otherwise null.
 */
public interface DownloaderCallback
{
    enum State
    {
        STATE_FILE_ALREADY_EXISTS,
        STATE_PROGRESS_UPDATE,
        STATE_DONE,
        STATE_INVALID_URL,
        STATE_FAILED,
    }

    class ProgressInfo
    {
        // A package size of 0 or less means the size is unknown.
        public long mBytesDownloaded;
        public long mBytesPackageSize;
    }

    void StateCallback(State newState, Object param);
}
