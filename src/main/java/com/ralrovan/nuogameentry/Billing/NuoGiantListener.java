/*
 * Turns SDK completion callbacks into purchase outcomes on the billing backend it was built with.
 */
package com.ralrovan.nuogameentry.Billing;

import com.quadania.sdk.core.ResponseListener;

import org.json.JSONObject;

public class NuoGiantListener implements ResponseListener {
    private static final boolean LOG_ENABLED = false;

    private final NuoGiantBillingApi iapManager;

    public NuoGiantListener(NuoGiantBillingApi iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onFinished(int requestType, int errcode, JSONObject response) {
        switch (requestType)
        {
            // Pay request finished
            case 3:
                // Only errcode 0 counts as success; -1 and every other code are reported as a
                // cancel, and request types other than 3 are ignored.
                if (errcode == 0) {
                    iapManager.handleSuccessfulPurchase();
                } else if (errcode == -1) {
                    iapManager.handleCancelledPurchase();
                } else {
                    iapManager.handleCancelledPurchase();
                }
                break;
        }

    }
}
