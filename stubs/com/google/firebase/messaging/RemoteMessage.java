// Stand-in for Firebase's RemoteMessage: the string data of one received message.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
    private final Map<String, String> mData = new HashMap<String, String>();

    public RemoteMessage(Bundle extras)
    {
        // Keeps all string extras, whereas Firebase's getData drops google.* keys.
        if (extras != null)
            for (String key : extras.keySet())
                if (extras.get(key) instanceof String)
                    mData.put(key, extras.getString(key));
    }

    public Map<String, String> getData()
    {
        return mData;
    }
}
