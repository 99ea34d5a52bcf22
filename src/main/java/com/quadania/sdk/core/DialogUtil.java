/*
 * Small UI helpers. The alert and the toast are posted to the activity's UI thread, so callers may
 * use them from any thread. The logger writes only while the SDK reports debug mode.
 */
package com.quadania.sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

public class DialogUtil {

    public static void showAlert(final Activity activity, final String title, final String message) {
        // runOnUiThread runs the block at once when already on the UI thread, and otherwise queues
        // it there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do
                    }
                });
                // Back and outside taps cannot close the alert; only the OK button dismisses it.
                builder.setCancelable(false);
                builder.create();
                builder.show();
            }
        });
    }

    public static class Logger {
        public static void logDebug(String info) {
            // 只有在debug模式下才输出调试日志
            if (BaseSdk.getInstance().isDebugMode()) {
                // Debug text is logged at warning level under a fixed tag.
                Log.w("gamesdk", info);
            }
        }
    }

    public static class ToastHelper {
        public static void showToast(final Activity activity, final String info) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // LENGTH_LONG keeps the toast visible for the long system duration.
                    Toast.makeText(activity, info, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
