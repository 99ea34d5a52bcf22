// Stand-in for the client stub of Google's expansion-file download library: connects a client to the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub
{
    void connect(Context c);

    void disconnect(Context c);
}
