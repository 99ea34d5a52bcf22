package com.ralrovan.nuogameentry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: the host's part of Android. It creates the launcher activity that the manifest names
 * for the launcher icon, lets the app run, and prints the app's log, the engine stand-in's lines,
 * each dialog, and each activity that is started or finished.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status 0 means the test passed and 1 means it failed, so a script can check the
        // run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Sends Robolectric's copy of the app's log to standard output, next to the host's own
        // lines.
        ShadowLog.stream = System.out;
        SettingsHost.installKeyStore();
        GiantServer.start();
        ServicesHost.install();
        LauncherHost.installPermissions(RuntimeEnvironment.getApplication(), false);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("host: launching " + launch.getComponent().getClassName());
        // The class named in the manifest is loaded by name; asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        AlertDialog shown = null;
        // Runs at most 50 steps of 100 ms, which is about 5 s of looper time, and stops early once
        // the activity is finishing.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // getLatestAlertDialog keeps returning the same dialog on later steps, so shown makes
            // sure each dialog is printed only once.
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                ShadowAlertDialog shadow = shadowOf(dialog);
                System.out.println("host: dialog \"" + shadow.getTitle() + "\": " + shadow.getMessage());
            }
            Intent started;
            // getNextStartedActivity removes each intent it returns, so this loop drains every
            // start queued during this step.
            while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
                System.out.println("host: started " + started.getComponent().getClassName());
            }
        }
        System.out.println("host: " + type.getSimpleName() + (activity.isFinishing() ? " finished" : " still running"));
    }
}
