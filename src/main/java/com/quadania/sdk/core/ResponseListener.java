package com.quadania.sdk.core;

import org.json.JSONObject;

/**
 * response listener
 */
public interface ResponseListener {
    /**
     * called on a server interaction is finished
     *
     * @param requestId  requestId
     * @param resultCode resultCode
     * @param json       json
     */
    void onFinished(int requestId, int resultCode, JSONObject json);
}
