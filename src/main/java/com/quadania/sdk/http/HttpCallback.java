package com.quadania.sdk.http;

/** The answer to a text request, on the main thread; override what is needed. */
public class HttpCallback {

    public void onStart() {
    }

    /** Called for a success, with the status code; hands the body on to onSuccess(String). */
    public void onSuccess(int code, String result) {
        onSuccess(result);
    }

    public void onSuccess(String result) {
    }

    /** A network error or a status code outside 200-299; strMsg is the body or the error. */
    public void onFailure(Throwable t, String strMsg) {
    }
}
