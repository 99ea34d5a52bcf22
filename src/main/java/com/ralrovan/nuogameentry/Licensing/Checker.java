/*
 * Starts a LicenseChecker for the activity and reduces its three outcomes to a single boolean:
 * allow gives true, while dontAllow and applicationError both give false, and every reason or
 * error code is dropped. answer posts through runOnUiThread, so the callback runs on the
 * activity's UI thread whichever thread the checker calls back on.
 */
package com.ralrovan.nuogameentry.Licensing;

import android.app.Activity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Asks the licensing service whether this install is licensed, and hands the answer to the
 * activity on its main thread.
 */
public class Checker
{
    public interface LicenseCallback
    {
        void onLicenseCheck(boolean valid);
    }

    public static void CheckLicense(final Activity activity, final LicenseCallback callback)
    {
        new LicenseChecker(activity).checkAccess(new LicenseCheckerCallback() {
            public void allow(int reason) {
                answer(true);
            }

            public void dontAllow(int reason) {
                answer(false);
            }

            public void applicationError(int errorCode) {
                answer(false);
            }

            private void answer(final boolean valid) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.onLicenseCheck(valid);
                    }
                });
            }
        });
    }
}
