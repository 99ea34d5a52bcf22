package com.quadania.sdk.http;

import java.util.Arrays;

/** The answer to a download, on the main thread. Only the given content types are a success. */
public class DownloadCallback {
    private final String[] types;

    public DownloadCallback(String[] types) {
        this.types = types;
    }

    boolean accepts(String contentType) {
        return Arrays.asList(types).contains(contentType);
    }

    public void onSuccess(int code, byte[] responseBody) {
    }

    public void onFailure(Throwable error, String content) {
    }
}
