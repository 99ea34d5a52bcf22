/*
 * Checks that the launch intent declared in the manifest names NuoActivityLauncher. It then checks
 * that this activity, launched with nothing else installed, is finishing once the main looper goes
 * idle and has started no other activity.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherFromTheManifestFinishesOnTheRefusedLicence() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(NuoActivityLauncher.class.getName(), launch.getComponent().getClassName());

        Activity launcher = Robolectric.buildActivity(NuoActivityLauncher.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
        // getNextStartedActivity returns the oldest start still queued, so null here means the
        // launcher started nothing at all.
        assertEquals(null, shadowOf(launcher).getNextStartedActivity());
    }
}
