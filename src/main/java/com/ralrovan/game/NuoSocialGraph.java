package com.ralrovan.game;

import android.app.Activity;

import com.facebook.d;
import com.ralrovan.social.FacebookMessengerPlugin;
import com.ralrovan.social.FacebookPlugin;

import im.getsocial.sdk.core.GetSocial;

/**
 * Wraps the GetSocial SDK. onCreate must run before startup, which has no null guard.
 */
public class NuoSocialGraph {
    private static Activity mActivity;
    private static GetSocial mGetSocial;

    public static boolean handleBackButtonPressed() {
        // Returns false before onCreate, so the caller can handle the back key itself.
        return (mGetSocial == null ? false : mGetSocial.handleBackButtonPressed());
    }

    ///<summary>
    /// Call this on the onCreate(...) notification from android.
    ///</summary>
    ///<param name="activity"></param>
    ///<returns></returns>
    public static void onCreate(Activity activity) {
        mActivity = activity;

        // Plugins are registered on the shared instance, and they must be in place before init is
        // called in startup.
        mGetSocial = GetSocial.getInstance();
        mGetSocial.registerPlugin("facebook", new FacebookPlugin(mActivity, d.a_2.a()));
        mGetSocial.registerPlugin("facebookmessenger", new FacebookMessengerPlugin());
    }

    public static void onPause() {
        if (mGetSocial != null) {
            mGetSocial.onPause();
        }
    }


    public static void onResume() {
        if (mGetSocial != null) {
            mGetSocial.onResume(mActivity);
        }
    }

    ///<summary>
    /// Call this to pop up a smart-invite dialog.
    ///</summary>
    ///<returns></returns>
    public static void showSmartInvite() {
        if (mGetSocial != null) {
            mGetSocial.createSmartInviteView().show();
        }
    }

    public static void shutdown() {
    }

    ///<summary>
    /// Call this to initialize the GetSocial SDK with a given APP ID.
    ///</summary>
    ///<param name="appID"></param>
    ///<returns></returns>
    public static void startup(String appID) {
        // Throws NullPointerException if onCreate has not run. Only the outcome is logged, and
        // nothing is retried on failure.
        mGetSocial.init(mActivity, appID, new GetSocial.OperationObserver() {
            @Override
            public void onFailure(String serviceId) {
                // Callback when the operation failed
                NuoHelpers.log("GetSocial: initialization failed");
            }

            @Override
            public void onSuccess(String serviceId) {
                // Callback when the operation succeed
                NuoHelpers.log("GetSocial: initialization successful");
            }
        });
    }
}
