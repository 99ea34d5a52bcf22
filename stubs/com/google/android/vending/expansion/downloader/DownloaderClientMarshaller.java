// Stand-in for Google's expansion-file download service and client marshaller: no server is reachable, so downloads fail.
// A started download fetches its URL until the connection times out, then reports the failure to connected clients.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final long CONNECT_TIMEOUT_MS = 1000;

    // The service's state (0 before any download) and the clients connected to it; reached on the main thread.
    private static int sState = 0;
    private static final List<IDownloaderClient> sClients = new ArrayList<>();

    public static int startDownloadServiceIfRequired(Context context, String fileName)
    {
        if (new File(Helpers.generateSaveFileName(context, fileName)).exists())
        {
            return NO_DOWNLOAD_REQUIRED;
        }
        setState(IDownloaderClient.STATE_FETCHING_URL);
        new Handler(Looper.getMainLooper()).postDelayed(() -> setState(IDownloaderClient.STATE_FAILED_FETCHING_URL), CONNECT_TIMEOUT_MS);
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client)
    {
        return new IStub()
        {
            // A client that connects is told the service's current state.
            public void connect(Context c)
            {
                sClients.add(client);
                if (sState != 0)
                {
                    client.onDownloadStateChanged(sState);
                }
            }

            public void disconnect(Context c)
            {
                sClients.remove(client);
            }
        };
    }

    private static void setState(int state)
    {
        sState = state;
        for (IDownloaderClient client : new ArrayList<>(sClients))
        {
            client.onDownloadStateChanged(state);
        }
    }
}
