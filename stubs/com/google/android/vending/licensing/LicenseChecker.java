// Stand-in for Google's licensing library and its licence service: the service always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LicenseChecker {
    /** The reason given with a refusal: the service does not hold a licence for this install. */
    public static final int NOT_LICENSED = 0x0231;

    private final Context mContext;

    public LicenseChecker(Context context) {
        mContext = context;
    }

    /** Answers later, as the service does, and always with dontAllow. */
    public void checkAccess(final LicenseCheckerCallback callback) {
        Log.i("LicenseChecker", "Checking licence of " + mContext.getPackageName());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Log.i("LicenseChecker", "Licence refused");
                callback.dontAllow(NOT_LICENSED);
            }
        });
    }
}
