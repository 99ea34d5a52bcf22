/*
 * Runs the asset installer the way the launcher starts it, over a zip built as the app's APK and
 * optionally a zipped expansion file, with storage volumes given fixed free space. Each test
 * builds its APK through install, mounts storage, resumes the installer and passes its licence
 * check, then watches dialogs and the result while worker threads unpack. Because the unpack runs
 * off the main thread, waitFor polls the condition and idles the main looper in turns. The cases
 * cover choosing between two volumes, unpacking without asking when one volume exists, progress
 * counting, too little space, a storefront with no assets and a failing download.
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
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NuoActivityInstallAssetsTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by install and used to hand the installer's result back and see the next activity the
     * launcher starts.
     */
    private NuoActivityLauncher launcher;
    private Intent installerIntent;
    /**
     * Set only by install; stop tears it down after each test.
     */
    private ActivityController<NuoActivityInstallAssets> controller;

    /** Writes a zip whose entries ending in ".big" hold 700 KB and the others 10 bytes. */
    private static void zip(File file, String... names) throws Exception
    {
        // The expansion file's folder may not exist yet, so the parents are created first.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
        {
            for (String name : names)
            {
                zip.putNextEntry(new ZipEntry(name));
                // Names ending in "/" are folder entries and get no bytes; ".big" entries get 700
                // KB so sizes reach whole megabytes.
                zip.write(new byte[name.endsWith(".big") ? 700 * 1024 : name.endsWith("/") ? 0 : 10]);
                zip.closeEntry();
            }
        }
    }

    /** The launcher starts the installer, which begins behind the licence check with this APK. */
    private NuoActivityInstallAssets install(String... apkEntries) throws Exception
    {
        File apk = new File(app.getCacheDir(), "game.apk");
        zip(apk, apkEntries);
        // Points the app at the built zip, so the installer reads it as the APK.
        app.getApplicationInfo().sourceDir = apk.getPath();
        LauncherHost.installPermissions(app, true);
        launcher = LauncherHost.createBehindLicence(NuoActivityLauncher.class, new Intent()).get();
        // Passing the licence makes the launcher start the installer for a result; its intent is
        // taken and reused for the installer.
        launcher.onLicenseCheck(true);
        installerIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        controller = LauncherHost.createBehindLicence(NuoActivityInstallAssets.class, installerIntent);
        return controller.get();
    }

    /**
     * Polls up to 500 times 10 ms, about 5 seconds, idling the main looper each round so work
     * posted from worker threads runs; the final assert fails the test if the condition never
     * held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog waitForDialog(String title) throws InterruptedException
    {
        // Matches the latest dialog by title, since earlier dialogs may still be listed.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && title.equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        // Runs what the click posted to the main looper before the caller checks results.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void stop()
    {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    @Config(shadows = LauncherHost.SdCard.class)
    public void unpacksApkAndExpansionFileIntoChosenLocationThenGameStarts() throws Exception
    {
        NuoActivityInstallAssets installer = install("AndroidManifest.xml", "assets/Data/a.big", "assets/Data/maps/b.big");
        File obb = FileSystem.getExpansionFileFullPath(app);
        zip(obb, "music/", "music/c.big", "d.big");
        // The SdCard shadow gives two volumes: internal with 500 MB free and the card with 2 MB.
        LauncherHost.mountStorage(app, 500, 2);
        controller.start().resume();
        installer.onLicenseCheck(true);

        // The expansion file's 1 MB plus 10 MB margin; the SD card is too small.
        AlertDialog choice = waitForDialog("Choose where to install: 11 MB required");
        ListAdapter locations = choice.getListView().getAdapter();
        assertEquals("Internal storage: 500 MB available", locations.getItem(0).toString());
        assertEquals("External storage: 2 MB available (not enough space)", locations.getItem(1).toString());
        // A row without enough space is disabled so it cannot be chosen.
        assertFalse(locations.isEnabled(1));
        assertFalse(locations.areAllItemsEnabled());
        // Picks internal storage, then confirms.
        shadowOf(choice).clickOnItem(0);
        click(choice, AlertDialog.BUTTON_POSITIVE);

        waitFor(installer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
        File data = new File(app.getExternalFilesDir(null), "Data");
        // The data path is stored as the Data folder on the chosen volume.
        assertEquals(data.getPath(), FileSystem.getDataPath(app));
        // APK entries lose their assets/Data prefix while expansion entries keep their own paths;
        // each must arrive whole at 700 KB.
        for (String name : new String[] {"a.big", "maps/b.big", "music/c.big", "d.big"})
        {
            assertEquals(name, 700 * 1024, new File(data, name).length());
        }
        // The expansion file is deleted once unpacked.
        assertFalse(obb.exists());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(NuoActivityLauncher.PREFERENCE_ASSET_REVISION, 0));

        // Handing the installer's OK back to the launcher makes it start the game.
        shadowOf(launcher).receiveResult(installerIntent, Activity.RESULT_OK, new Intent());
        assertEquals(NuoActivityGame.class.getName(), shadowOf(launcher).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void expansionFileUnderOneMegabyteIsUnpacked() throws Exception
    {
        NuoActivityInstallAssets installer = install("classes.dex");
        File obb = FileSystem.getExpansionFileFullPath(app);
        // An expansion entry keeps its full name under the data folder, so assets/Data/e.txt is
        // not shortened as an APK entry would be.
        zip(obb, "assets/Data/e.txt");
        unpacksWithoutAsking(installer, "assets/Data/e.txt");
    }

    @Test
    public void apkDataUnderOneMegabyteIsUnpacked() throws Exception
    {
        // The APK entry loses its assets/Data prefix and lands at levels/l1.dat.
        unpacksWithoutAsking(install("assets/Data/levels/l1.dat"), "levels/l1.dat");
    }

    /** With one location the installer unpacks the 10-byte file into the data folder and ends. */
    private void unpacksWithoutAsking(NuoActivityInstallAssets installer, String unpacked) throws Exception
    {
        // With one volume no location dialog is shown and the unpack starts at once.
        LauncherHost.mountStorage(app, 500);
        controller.start().resume();
        installer.onLicenseCheck(true);

        waitFor(installer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
        assertEquals(10, new File(FileSystem.getDataPath(app), unpacked).length());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(NuoActivityLauncher.PREFERENCE_ASSET_REVISION, 0));
    }

    @Test
    public void progressCountsOnlyDataEntries() throws Exception
    {
        // The manifest and dex are not data entries, so the count runs to 2, not 4.
        NuoActivityInstallAssets installer = install("AndroidManifest.xml", "classes.dex", "assets/Data/a.big", "assets/Data/b.big");
        LauncherHost.mountStorage(app, 500);
        controller.start().resume();
        installer.onLicenseCheck(true);

        // One location: the unpack starts by itself. Its progress updates queue up on the main
        // thread until the revision is stored, then run one by one.
        for (int i = 0; i < 500 && PreferenceManager.getDefaultSharedPreferences(app).getInt(NuoActivityLauncher.PREFERENCE_ASSET_REVISION, 0) == 0; i++)
        {
            Thread.sleep(10);
        }
        // Records each determinate value the dialog shows after a task, once, so repeated updates
        // and the indeterminate phase are left out.
        List<String> progress = new ArrayList<>();
        while (!shadowOf(getMainLooper()).isIdle())
        {
            shadowOf(getMainLooper()).runOneTask();
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            String shown = dialog.getProgress() + "/" + dialog.getMax();
            if (!dialog.isIndeterminate() && !progress.contains(shown)) progress.add(shown);
        }
        assertEquals("[0/2, 1/2, 2/2]", progress.toString());
        waitFor(installer::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(installer).getResultCode());
    }

    @Test
    public void tooLittleSpaceEndsInstall() throws Exception
    {
        NuoActivityInstallAssets installer = install("assets/Data/a.big", "assets/Data/b.big");
        // 5 MB free against 11 MB required, so the only way on is OK, which cancels.
        LauncherHost.mountStorage(app, 5);
        controller.start().resume();
        installer.onLicenseCheck(true);
        click(waitForDialog("Not enough storage space: 11 MB required"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
        assertTrue(installer.isFinishing());
    }

    @Test
    public void otherStorefrontWithoutAssetsShowsMissingAssets() throws Exception
    {
        NuoActivityInstallAssets installer = install("classes.dex");
        // Set after install but before the licence passes, so the installer sees this storefront
        // when it looks for assets.
        NuoBuildConfiguration.STOREFRONT = NuoBuildConfiguration.Storefront.AMAZON;
        LauncherHost.mountStorage(app, 500);
        controller.start().resume();
        installer.onLicenseCheck(true);
        click(waitForDialog("The game data is missing. Please reinstall the game."), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
    }

    @Test
    public void unreachableDownloadServerFailsOnceAcrossPause() throws Exception
    {
        // No data in the APK and no expansion file, with the default storefront, leads to a
        // download.
        NuoActivityInstallAssets installer = install("classes.dex");
        LauncherHost.mountStorage(app, 500);
        controller.start().resume();
        installer.onLicenseCheck(true);
        waitForDialog("Downloading game data");

        // Paused and resumed while the service still waits for the server.
        controller.pause().resume();
        // Advances the main looper's clock two seconds so delayed tasks run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Counts the failure dialog over all shown dialogs, so a second failure after the pause
        // and resume would raise the count above 1.
        int failures = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            if ("The game data could not be downloaded.".equals(shadowOf(dialog).getTitle())) failures++;
        }
        assertEquals(1, failures);
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
    }
}
