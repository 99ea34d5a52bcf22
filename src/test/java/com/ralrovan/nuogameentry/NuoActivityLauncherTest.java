/*
 * Tests the launcher's path from the licence check through runtime permission dialogs to starting
 * the installer or the game, using the permissions LauncherHost registers and grants. launch
 * grants the install's permissions plus any named here, starts the launcher with a shop deep link
 * and passes the licence, after which the test reads the latest dialog or the next started
 * activity. Request codes checked are 1 and 2 for the required and optional permission requests, 4
 * for the settings screen, and 1 and 2 for the installer and the game. The asset revision and data
 * path stored beforehand decide whether the installer or the game comes next.
 */
package com.ralrovan.nuogameentry;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NuoActivityLauncherTest
{
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String AUDIO = "android.permission.RECORD_AUDIO";
    private final Application app = RuntimeEnvironment.getApplication();

    /** A launcher behind the licence check, with the given permissions granted on top of the install's. */
    private NuoActivityLauncher launch(boolean grantAll, String... granted) throws Exception
    {
        LauncherHost.installPermissions(app, grantAll);
        // Granted after installPermissions, so these are added on top of what it grants.
        shadowOf(app).grantPermissions(granted);
        NuoActivityLauncher launcher = LauncherHost.createBehindLicence(NuoActivityLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("nuo://shop/offer"))).get();
        launcher.onLicenseCheck(true);
        return launcher;
    }

    private static AlertDialog dialog()
    {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(int button)
    {
        dialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static ShadowActivity.IntentForResult started(Activity activity, String component, int requestCode)
    {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // A settings intent has no component, so its action is compared instead of the short class
        // name.
        assertEquals(component, next.intent.getComponent() == null ? next.intent.getAction() : next.intent.getComponent().getShortClassName());
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    private void assetsInstalled(boolean mounted)
    {
        // Revision 1 counts as installed, so the launcher goes to the game instead of the
        // installer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(NuoActivityLauncher.PREFERENCE_ASSET_REVISION, 1).commit();
        File data = new File(app.getExternalFilesDir(null), "Data");
        FileSystem.setDataPath(app, data);
        // Unmounted storage leaves the data path unreachable.
        if (mounted) LauncherHost.mountStorage(app, 100);
    }

    @Test
    public void requiredPermissionIsAskedAgainThenSentToSettings() throws Exception
    {
        NuoActivityLauncher launcher = launch(false);
        assertEquals("Permissions required", shadowOf(dialog()).getTitle());
        // Only storage is required, so its label and reason end the message.
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("\n\nStorage: to keep the game data on your storage."));
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));

        // Denied while Android still explains: the same dialog again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // -1 is PackageManager.PERMISSION_DENIED.
        launcher.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {-1});
        assertEquals("Permissions required", shadowOf(dialog()).getTitle());

        // Denied for good: Settings or Quit, and Settings opens this app's details with code 4.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        launcher.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {-1});
        assertEquals("Permission denied", shadowOf(dialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        // Settings is started for a result with code 4, so coming back runs the check again.
        ShadowActivity.IntentForResult settings = started(launcher, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, 4);
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // Granted there: the check runs again and the stale assets go to the installer.
        shadowOf(app).grantPermissions(STORAGE, AUDIO);
        shadowOf(launcher).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        started(launcher, ".NuoActivityInstallAssets", 1);
    }

    @Test
    public void deniedOptionalPermissionIsShownThenAssetsChecked() throws Exception
    {
        // Storage is granted but grantAll is false, so the dangerous audio permission is still
        // missing and optional.
        NuoActivityLauncher launcher = launch(false, STORAGE);
        assertEquals("Optional permissions", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().endsWith("\n\nMicrophone: to talk with your team in voice chat."));
        click(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(AUDIO), Arrays.asList(request.requestedPermissions));

        launcher.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {-1});
        assertEquals("Some features are off", shadowOf(dialog()).getTitle());
        // The denied permission stays in the missing optional list for later checks.
        assertTrue(NuoRuntimePermissions.checkMissingOptionalPermissions().contains(AUDIO));
        // Back leaves it up: only OK or Settings goes on.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());
        click(AlertDialog.BUTTON_POSITIVE);
        started(launcher, ".NuoActivityInstallAssets", 1);
    }

    @Test
    public void installerResultStartsGameWithDeeplinkAndGameCloseEndsLauncher() throws Exception
    {
        // Everything granted and no revision stored, so the launcher goes straight to the
        // installer.
        NuoActivityLauncher launcher = launch(true);
        ShadowActivity.IntentForResult installer = started(launcher, ".NuoActivityInstallAssets", 1);
        shadowOf(launcher).receiveResult(installer.intent, Activity.RESULT_OK, new Intent());
        ShadowActivity.IntentForResult game = started(launcher, ".NuoActivityGame", 2);
        // The launch intent's data is passed on as the deeplink extra.
        assertEquals("nuo://shop/offer", game.intent.getStringExtra("deeplink"));
        // A cancelled game result keeps the launcher; only result code 24534 finishes it.
        shadowOf(launcher).receiveResult(game.intent, Activity.RESULT_CANCELED, null);
        assertFalse(launcher.isFinishing());
        shadowOf(launcher).receiveResult(game.intent, 24534, null);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void cancelledInstallClosesLauncher() throws Exception
    {
        NuoActivityLauncher launcher = launch(true);
        ShadowActivity.IntentForResult installer = started(launcher, ".NuoActivityInstallAssets", 1);
        shadowOf(launcher).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void currentAssetsStartGame() throws Exception
    {
        assetsInstalled(true);
        started(launch(true), ".NuoActivityGame", 2);
    }

    @Test
    public void inaccessibleDataPathShowsQuitOnlyDialog() throws Exception
    {
        // The revision and data path are set but storage is not mounted, so the data cannot be
        // reached.
        assetsInstalled(false);
        NuoActivityLauncher launcher = launch(true);
        assertEquals("The game data could not be found. Please reinstall the game.", shadowOf(dialog()).getMessage());
        // Quit is the only way out: no second button is shown and nothing is started.
        assertFalse(dialog().getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertTrue(shadowOf(launcher).getNextStartedActivityForResult() == null);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(launcher.isFinishing());
    }

    @Test
    @Config(shadows = LauncherHost.NoVolume.class)
    public void noStorageVolumeShowsQuitOnlyDialogWhenAssetsAreNotInstalled() throws Exception
    {
        LauncherHost.installPermissions(app, true);
        NuoActivityLauncher launcher = LauncherHost.createBehindLicence(NuoActivityLauncher.class, new Intent()).get();
        // A build whose data is not installed but read from the app's storage volume.
        NuoBuildConfiguration.INSTALL_ASSETS = false;
        launcher.onLicenseCheck(true);
        assertEquals("The game data could not be found. Please reinstall the game.", shadowOf(dialog()).getMessage());
        assertTrue(shadowOf(launcher).getNextStartedActivityForResult() == null);
    }

    @Test
    public void permissionMessageNamesEachGroupOnce() throws Exception
    {
        // Run first so the permission groups are registered and their labels can be looked up.
        launch(true);
        // The two storage permissions share a group and give one paragraph; phone gets only its
        // label, and WRITE_SETTINGS, outside the dangerous list, gets its own label and reason.
        String message = NuoRuntimePermissions.getPermissionsRequestMessage("Needed:", new java.util.ArrayList<>(Arrays.asList(
                STORAGE, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE", "android.permission.WRITE_SETTINGS")));
        assertEquals("Needed:\n\nStorage: to keep the game data on your storage.\n\nPhone"
                + "\n\nModify system settings: the game changes system settings while it runs.", message);
    }
}
