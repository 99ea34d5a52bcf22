// Stand-in for Alipay's PayTask (the Alipay pay app): it answers "6001", user cancelled, unless a test made it pay.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static boolean payNext = false;

    public PayTask(Activity activity) {
    }

    /** Makes the next pay answer "9000", paid. Only tests call this. */
    public static synchronized void payNext() {
        payNext = true;
    }

    /** Blocks like the pay app; answers in Alipay's "resultStatus={..};memo={..};result={..}" form. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        synchronized (PayTask.class) {
            if (orderInfo == null || orderInfo.isEmpty()) {
                return "resultStatus={4000};memo={order info missing};result={}";
            }
            if (payNext) {
                payNext = false;
                return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
            }
            return "resultStatus={6001};memo={user cancelled};result={}";
        }
    }
}
