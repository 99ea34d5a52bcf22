// Stand-in for the WeChat SDK's factory: its WeChat app takes a pay request for the registered app and never pays it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            private String registered = appId;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return id != null;
            }

            /** Takes a complete request for the registered app; the payment stays unpaid. */
            @Override
            public boolean sendReq(PayReq req) {
                boolean taken = registered != null && registered.equals(req.appId)
                        && req.prepayId != null && req.sign != null;
                Log.i("WXAPI", "pay request " + req.prepayId + (taken ? " taken, not paid" : " refused"));
                return taken;
            }
        };
    }
}
