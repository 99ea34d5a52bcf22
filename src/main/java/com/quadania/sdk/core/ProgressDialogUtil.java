/*
 * Builds a cancelable progress dialog on the calling thread and posts only its show call to the UI
 * thread. It returns the dialog so the caller can dismiss it, possibly before it has appeared, or
 * returns null if construction throws.
 */
package com.quadania.sdk.core;

import android.app.Activity;
import android.app.ProgressDialog;

// 进度对话框
public class ProgressDialogUtil {
    public static ProgressDialog showProgress(final Activity activity, final String title, final String message) {
        ProgressDialog progressDialog = null;
        try {
            progressDialog = new ProgressDialog(activity);
            // A null title leaves the dialog without a title; the message is set even when it is
            // null.
            if (title != null) {
                progressDialog.setTitle(title);
            }
            progressDialog.setMessage(message);
            progressDialog.setCancelable(true);
            // A final copy is needed because the anonymous Runnable can capture only final locals.
            final ProgressDialog temp = progressDialog;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    temp.show();
                }
            });
        } catch (Exception e) {
            progressDialog = null;
            e.printStackTrace();
        }
        return progressDialog;
    }
}
