// Stand-in for Google Cloud Messaging: tells the type of a received GCM intent from its message_type extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging
{
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging sInstance;

    public static synchronized GoogleCloudMessaging getInstance(Context context)
    {
        if (sInstance == null)
            sInstance = new GoogleCloudMessaging();
        return sInstance;
    }

    /** The type of a received message; null for an intent that is not a GCM message. */
    public String getMessageType(Intent intent)
    {
        if (!ACTION_RECEIVE.equals(intent.getAction()))
            return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
