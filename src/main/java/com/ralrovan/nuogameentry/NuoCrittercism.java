package com.ralrovan.nuogameentry;

import android.app.Activity;

import com.crittercism.app.Crittercism;

/**
 * Crash reporting: starts Crittercism with the app's id and leaves breadcrumbs that go with a
 * later report.
 */
public class NuoCrittercism
{
    public static void onCreate(Activity activity)
    {
        Crittercism.initialize(activity.getApplicationContext(), activity.getString(R.string.crittercism_app_id));
    }

    public static void addBreadcrumb(String breadcrumb)
    {
        Crittercism.leaveBreadcrumb(breadcrumb);
    }
}
