/*
 * Every public method goes through send, which is handed exactly one of two callbacks. A text
 * callback receives the body decoded as UTF-8; a download callback receives the raw bytes, but
 * only when the content type passes its check. send reads the status, content type and body on a
 * worker thread, then decides between success and failure and dispatches the result through a
 * main-looper Handler. POST sends the RequestParams url-encoded form as the body, while request
 * appends that same form to the URL as a query string on a GET.
 */
package com.quadania.sdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The SDK's HTTP client over HttpURLConnection. Each request runs on a thread of its own; the
 * callback runs on the main thread. Codes 200-299 are a success, anything else a failure.
 */
public class HttpClient {

    public void get(String url, HttpCallback callback) {
        send("GET", url, null, callback, null);
    }

    public void fetch(String url, HttpCallback callback) {
        get(url, callback);
    }

    public void post(String url, RequestParams params, HttpCallback callback) {
        send("POST", url, params.toString(), callback, null);
    }

    public void submit(Context context, String url, RequestParams params, HttpCallback callback) {
        post(url, params, callback);
    }

    public void request(Context context, String url, RequestParams params, HttpCallback callback) {
        get(url + "?" + params, callback);
    }

    /** A body whose content type is not one of the callback's types is a failure. */
    public void download(String url, DownloadCallback callback) {
        send("GET", url, null, null, callback);
    }

    private void send(final String method, final String url, final String body,
                      final HttpCallback text, final DownloadCallback bytes) {
        // onStart runs on the caller's thread, before the worker thread exists.
        if (text != null) {
            text.onStart();
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            // These defaults survive when an IOException is thrown before the response is read,
            // leaving code at 0 and data at null.
            int code = 0;
            String type = null;
            byte[] data = null;
            IOException error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod(method);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                code = connection.getResponseCode();
                type = connection.getContentType();
                // Statuses of 400 and above read the error stream, which can be null; readAll
                // turns a null stream into an empty body.
                data = readAll(code < 400 ? connection.getInputStream() : connection.getErrorStream());
                connection.disconnect();
            } catch (IOException e) {
                error = e;
            }
            final int status = code;
            // Parameters after the media type are dropped, so "text/html; charset=utf-8" becomes
            // "text/html" and a missing header becomes "".
            final String contentType = type == null ? "" : type.split(";")[0].trim();
            final byte[] content = data;
            // A caught error wins; otherwise any status outside 2xx fails. For example, 404/100 is
            // 4, not 2, which gives "HTTP 404 from " plus the URL, with the error body passed on
            // as the message.
            final IOException failure = error != null ? error
                    : status / 100 != 2 ? new IOException("HTTP " + status + " from " + url) : null;
            main.post(() -> {
                // content is null only when an IOException was caught, and in that case failure is
                // set, so toString has a value to use.
                String message = content == null ? failure.toString() : new String(content, StandardCharsets.UTF_8);
                if (text != null) {
                    if (failure == null) {
                        text.onSuccess(status, message);
                    } else {
                        text.onFailure(failure, message);
                    }
                } else if (failure != null) {
                    bytes.onFailure(failure, message);
                } else if (!bytes.accepts(contentType)) {
                    bytes.onFailure(new IOException("content type " + contentType + " from " + url), message);
                } else {
                    bytes.onSuccess(status, content);
                }
            });
        }, "HttpClient").start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
