/*
 * Installs the game's data files before the game runs: after a license check it measures the
 * assets in the OBB expansion file or, failing that, the entries under assets/Data/ in the APK,
 * lets the user pick a storage location with enough room, unpacks the files there and returns
 * RESULT_OK or RESULT_CANCELED to the caller. Size checks and unpacking run on background threads,
 * while dialogs and finish() are posted to the UI thread through runOnUiThread. If no assets are
 * found on a Google storefront build, it starts an expansion download, and StateCallback re-enters
 * startInstallProcess once the file exists. m_DataDir is the shared target and must be set before
 * unpackAssets; after unpacking, the location and revision number are recorded and the OBB is
 * deleted.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderCallback;
import com.ralrovan.nuogameentry.ExpansionDownloader.DownloaderGoogle;
import com.ralrovan.nuogameentry.ExpansionDownloader.ExpansionDownloader;
import com.ralrovan.nuogameentry.Licensing.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Implements DownloaderCallback so the downloader can report through StateCallback, and
 * LicenseCallback so the license result arrives in onLicenseCheck.
 */
public class NuoActivityInstallAssets extends Activity implements DownloaderCallback, Checker.LicenseCallback {
    public static final int CLASS_CODE = 1;

    public final static boolean REMOVE_OBB_AFTER_UNPACK = true;

    /**
     * Public preference key under which the revision number of the unpacked assets is stored in
     * the default SharedPreferences.
     */
    public static final String PREFERENCE_ASSET_REVISION = "PREFERENCE_ASSET_REVISION";

    private final static int NUM_FAKE_FILES = 1000;

    private NuoProgressBar m_ProgressBar = null;
    private ExpansionDownloader m_ExpansionDownloader = null;
    /**
     * Target directory for extraction, chosen in startInstallProcess; resolveInDataDir reads it,
     * so it must be set before unpackAssets runs.
     */
    private File m_DataDir = null;
    /**
     * Application context, set in onCreate; it outlives this Activity and is used for the APK path
     * and FileSystem lookups.
     */
    private Context m_Context = null;

    private int FakeInstall() {
        SystemClock.sleep(5000);

        for (int i = 0; i < NUM_FAKE_FILES; ++i) {
            SystemClock.sleep(2);
            m_ProgressBar.incrementProgress();
        }
        return NUM_FAKE_FILES;
    }

    /**
     * Counts APK entries whose name starts with assets/Data/; this is the number
     * UnpackAssetsFromApk extracts and the APK share of the progress maximum.
     */
    private int NumAssetsInApk() throws IOException {
        ZipFile zf = new ZipFile(m_Context.getApplicationInfo().sourceDir);
        Enumeration<? extends ZipEntry> entries = zf.entries();
        ZipEntry z;
        int n = 0;
        while (entries.hasMoreElements()) {
            z = entries.nextElement();
            if (z.getName().startsWith("assets/Data/")) {
                ++n;
            }
        }
        zf.close();
        return n;
    }

    /**
     * Returns 0 when the expansion file is absent; otherwise returns its entry count, directories
     * included, which matches how UnpackZipObb counts progress.
     */
    private int NumAssetsInObb() throws IOException {
        File expFile = FileSystem.getExpansionFileFullPath(this);

        int numAssets = 0;
        if (!expFile.exists()) {
            numAssets = 0;
        } else {
            NuoLog.log("APK Expansion:" + expFile.getAbsolutePath());
            ZipFile zf = new ZipFile(expFile);
            numAssets = zf.size();
            zf.close();
        }
        return numAssets;

    }

    /** Rounds down to whole MB, but non-empty assets count as at least 1 MB, since 0 means none. */
    private static long WholeMB(long bytes) {
        // Example: 500 KB gives max(0, 1) = 1, 3.5 MB gives 3, and 0 bytes gives 0.
        return Math.max(bytes / (1024 * 1024), bytes > 0 ? 1 : 0);
    }

    /**
     * Sums the uncompressed sizes of assets/Data/ entries and converts the total to whole MB; any
     * failure is reported and treated as 0, which callers read as no assets.
     */
    private long SizeOfAssetsInApkMB() {
        long sz = 0;

        try {
            ZipFile zf = new ZipFile(m_Context.getApplicationInfo().sourceDir);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry z = entries.nextElement();
                if (z.getName().startsWith("assets/Data/")) {
                    sz += z.getSize();
                }
            }
            zf.close();
            sz = WholeMB(sz);
        } catch (Exception e) {
            NuoLog.reportError("Could not check size of assets in APK.", e);
            sz = 0;
        }

        return sz;
    }

    /**
     * Sums the uncompressed size of every OBB entry; a missing file or any read error yields 0,
     * which makes SizeOfAssetsMB fall back to the APK.
     */
    private long SizeOfAssetsInObbMB() {
        long sz = 0;
        File expFile = FileSystem.getExpansionFileFullPath(this);
        if (!expFile.exists()) return 0;

        try {
            ZipFile zf = new ZipFile(expFile);

            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry z = entries.nextElement();
                sz += z.getSize();
            }
            zf.close();
            sz = WholeMB(sz);
        } catch (Exception e) {
            NuoLog.reportError("Could not check size of assets in OBB.", e);
            sz = 0;
        }
        return sz;
    }

    /**
     * OBB assets take priority over APK assets; either way 10 MB is added to the measured size, so
     * a 250.5 MB OBB needs 250 + 10 = 260 MB, and a result of 0 still means nothing was found.
     */
    private long SizeOfAssetsMB() {
        long sz = SizeOfAssetsInObbMB();
        sz = (sz != 0) ? (sz + 10) : 0 ;

        if (sz != 0) {
            // assets were found in OBB, so use that file size
            return sz;
        }

        sz = SizeOfAssetsInApkMB();
        sz = (sz != 0) ? (sz + 10) : 0 ;
        return sz;
    }


    /**
     * Streams the APK with ZipInputStream and writes each assets/Data/ entry under m_DataDir with
     * its prefix removed; it returns the counted total, not the number actually written.
     */
    private int UnpackAssetsFromApk() throws Exception {
        int numAssets = NumAssetsInApk();
        NuoLog.log("EXT ZipEntry Count: " + Integer.toString(numAssets));

        if (numAssets < 0) return 0;

        ZipEntry entry;
        FileInputStream fi = new FileInputStream(m_Context.getApplicationInfo().sourceDir);
        ZipInputStream zi = new ZipInputStream(fi);

        int files = 0;
        byte[] buffer = new byte[256 * 1024];
        try {
            while ((entry = zi.getNextEntry()) != null) {
                // The check comes before the prefix test, so a directory entry anywhere in the APK
                // aborts the whole install through the exception path in unpackAssets.
                if (entry.isDirectory()) {
                    throw new Exception("Asset package contains a directory!");
                }

                String n = entry.getName();
                if (n.startsWith("assets/Data/")) {
                    // Example: assets/Data/maps/a.bin splits into "" and "/maps/a.bin", and the
                    // last part is resolved under m_DataDir as maps/a.bin.
                    String[] s = n.split("assets/Data");
                    String fn = s[s.length - 1];

                    File outputFile = resolveInDataDir(fn);
                    File outputDir = outputFile.getParentFile();
                    outputDir.mkdirs();
                    outputFile.setWritable(true);

                    FileOutputStream fo = openFileSafely(outputFile);
                    int n_read;
                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies only one file.
                        while ((n_read = zi.read(buffer)) != -1) {
                            fo.write(buffer, 0, n_read);
                        }
                    } finally {
                        fo.close();
                    }

                    ++files;
                    this.m_ProgressBar.setProgress(files, numAssets);
                }
                // Advances past the current entry, including the skipped entries that lie outside
                // assets/Data/.
                zi.closeEntry();
            }
        } finally {
            zi.close();
            fi.close();
        }

        NuoLog.log("Files extracted: " + Integer.toString(files));
        return numAssets;
    }

    /**
     * commit() writes synchronously, so the new revision is stored before Finish reports success
     * to the caller.
     */
    private void UpdateUnpackedRevisionNumber() {
        NuoLog.log("Updating unpacked revision number");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREFERENCE_ASSET_REVISION, NuoHelpers.getRevisionNumber());
        editor.commit();
    }

    /** Begin method for starting the installation of OBB expansion files. **/
    private void startInstallProcess() {
        // Runs on the calling thread, so the progress bar is shown as indeterminate before the
        // background thread starts.
        m_ProgressBar.setTitle(getString(R.string.installer_computing_storage_reqs));
        m_ProgressBar.setIndeterminate("");

        final Activity a = this;

        new Thread() {
            public void run() {

                // Zero means neither the OBB nor the APK holds assets, so the download path is
                // taken; otherwise the value is at least 11 (1 MB minimum plus 10).
                final long sizeMB = SizeOfAssetsMB();
                if (sizeMB == 0) {
                    tryDownloadAssets();
                    return;
                }

                // Remove old data
                if (FileSystem.getDataPath(m_Context) != null) {
                    // Clears the previously recorded data location and recreates it empty, so
                    // stale files are gone before free space is measured.
                    final File dataDir = new File(FileSystem.getDataPath(m_Context));
                    FileSystem.deleteFileRecursive(dataDir);
                    dataDir.mkdirs();
                }

                // Find viable installation locations based on possible storage locations
                final File[] dirs = FileSystem.getDataPathCandidates(a);
                for (File f : dirs) {
                    // Each candidate is emptied and recreated, so the free space and
                    // canWrite/canRead checks in InstallLocation see the directory without old
                    // data.
                    FileSystem.deleteFileRecursive(f);
                    f.mkdirs();
                }

                final InstallLocation[] data = new InstallLocation[dirs.length];
                // Set when the internal location cannot be read or written
                boolean hasInaccessibleInternalStorage = false;
                boolean hasEnoughSpace = false;
                for (int i = 0; i < data.length; ++i) {
                    data[i] = new InstallLocation(dirs[i], a, sizeMB);
                    hasEnoughSpace |= data[i].isEnoughSpace();
                    // An unreadable or unwritable internal location is checked before space and
                    // ends the install even if an external location would work.
                    hasInaccessibleInternalStorage = (!data[i].external && !data[i].isWritable()) || hasInaccessibleInternalStorage;
                }
                // The indeterminate bar is hidden before any dialog appears or unpackAssets shows
                // it again.
                m_ProgressBar.hide();


                if (hasInaccessibleInternalStorage) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The list only reports each location's state; no item is preselected
                            // and the only action is quitting.
                            InstallLocationAdapter adapter = new InstallLocationAdapter(a, android.R.layout.select_dialog_singlechoice, data);
                            AlertDialog.Builder builder = new AlertDialog.Builder(a);
                            builder.setIcon(R.drawable.app_icon);
                            builder.setTitle(getString(R.string.installer_no_access_title));
                            builder.setSingleChoiceItems(adapter, -1, null);
                            builder.setPositiveButton(
                                    getString(R.string.dialog_quit),
                                    new OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            Finish(RESULT_CANCELED);
                                        }});
                            builder.setCancelable(false);
                            builder.create().show();
                        }});

                    return;
                }

                if (!hasEnoughSpace) {
                    // Show dialog box indicating that there isn't any space anywhere to put these assets.

                    // Then signal our caller with RESULT_CANCELLED
                    runOnUiThread(new Runnable() {
                        public void run() {
                            InstallLocationAdapter adapter = new InstallLocationAdapter(a, android.R.layout.select_dialog_singlechoice, data);
                            AlertDialog.Builder builder = new AlertDialog.Builder(a);
                            builder.setIcon(R.drawable.app_icon);
                            // The title states the required size, for example 260 MB, next to the
                            // localized insufficient-space text.
                            builder.setTitle(String.format("%s: %d %s",
                                    getString(R.string.installer_dialog_insufficient_storage_space),
                                    sizeMB, getString(R.string.installer_mb_required)));
                            builder.setSingleChoiceItems(adapter, -1, null);
                            builder.setPositiveButton(
                                    getString(R.string.dialog_quit),
                                    new OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            Finish(RESULT_CANCELED);
                                        }});
                            builder.setCancelable(false);
                            builder.create().show();
                        }});

                } else {
                    // Enough space for unpacking.
                    // If we have more than one place to install assets, show a dialog.
                    if (dirs.length == 1) {
                        m_DataDir = dirs[0];
                        unpackAssets();
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                final InstallLocationAdapter adapter = new InstallLocationAdapter(a, android.R.layout.select_dialog_singlechoice, data);
                                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                                builder.setIcon(R.drawable.app_icon);
                                builder.setTitle(String.format("%s: %d %s",
                                        getString(R.string.installer_dialog_select_install_location),
                                        sizeMB, getString(R.string.installer_mb_required)));
                                // Selecting any item enables OK; since the adapter disables
                                // unsuitable rows, only a valid choice can do this.
                                builder.setSingleChoiceItems(adapter, -1, new OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                    }});
                                builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ListView lv = ((AlertDialog) dialog).getListView();
                                        int i = lv.getCheckedItemPosition();
                                        // Only items the adapter reports as enabled can be
                                        // checked, so the chosen location is writable and has
                                        // enough space.
                                        m_DataDir = adapter.getItem(i).getDataDir();
                                        unpackAssets();
                                    }});
                                builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        Finish(RESULT_CANCELED);
                                    }});
                                builder.setCancelable(false);
                                AlertDialog dlg = builder.create();
                                dlg.show();
                                // Dialog buttons exist only after show(), so OK is disabled here,
                                // which keeps getCheckedItemPosition from returning -1 when OK is
                                // pressed.
                                dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }});
                    }
                }
            }}.start();
    }

    /**
     * Reached from the size-check thread; all UI work, including BeginDownload, is posted to the
     * UI thread.
     */
    private void tryDownloadAssets() {
        final Activity a = this;

        // No assets were found: on Google builds download the expansion file,
        // otherwise tell the user that the assets are missing.
        runOnUiThread(new Runnable() {
            public void run() {
                if (NuoBuildConfiguration.STOREFRONT == NuoBuildConfiguration.Storefront.GOOGLE) {
                    m_ProgressBar.setTitle(getString(R.string.installer_downloading_asset_file));
                    try {
                        // On success nothing else happens here; the flow continues when the
                        // downloader reports STATE_DONE or STATE_FILE_ALREADY_EXISTS to
                        // StateCallback.
                        m_ExpansionDownloader.BeginDownload();
                    } catch (Exception e) {
                        NuoLog.reportError("Unable to download expansion file.", e);
                        Finish(RESULT_CANCELED);
                    }
                } else {
                    m_ProgressBar.hide();
                    AlertDialog.Builder builder = new AlertDialog.Builder(a);
                    builder.setIcon(R.drawable.app_icon);
                    builder.setTitle(getString(R.string.installer_missing_assets));
                    builder.setPositiveButton(
                            getString(R.string.dialog_quit),
                            new OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    Finish(RESULT_CANCELED);
                                }});
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }});
    }

    /**
     * Runs the whole extraction on a new thread; any exception at any step cancels with
     * RESULT_CANCELED, and the data path, revision and OBB removal happen only if both unpack
     * steps succeed.
     */
    private void unpackAssets() {
            new Thread() {
                public void run() {
                    m_ProgressBar.setTitle(getString(R.string.installer_installing_data));
                    m_ProgressBar.setIndeterminate("");
                        /* See if we need to unpack data from an APK */
                    try {
                        SystemClock.sleep(100);

                        // The progress maximum covers both sources: the APK count under
                        // assets/Data/ plus every OBB entry.
                        int files = NumAssetsInApk() + NumAssetsInObb();
                        m_ProgressBar.setMinMax(0, files);
                        UnpackAssetsFromApk();

                        // Unpack the OBB expansion file
                        UnpackZipObb();

                        // The data path is recorded only after all files are written, so a failed
                        // install never points the game at a partial directory.
                        FileSystem.setDataPath(m_Context, m_DataDir);
                        UpdateUnpackedRevisionNumber();

                        // The expansion file is removed after its contents have been extracted;
                        // the result of delete() is ignored.
                        DeleteObb();
                        Finish(RESULT_OK);
                    } catch (Exception e) {
                        NuoLog.reportError("Error installing assets.", e);
                        Finish(RESULT_CANCELED);
                    }
                }
            }.start();
    }

    void DeleteObb() {
        File expFile = FileSystem.getExpansionFileFullPath(this);
        expFile.delete();
    }


    /**
     * Callable from any thread; setResult and finish are posted to the UI thread, and an empty
     * Intent is returned as the result data.
     */
    void Finish(final int resultCode) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                setResult(resultCode, new Intent());
                finish();
            }
        });
    }

    @Override
    public void StateCallback(State newState, Object param) {
        switch (newState) {
            // An already present expansion file, like a finished download, restarts the size
            // check, which now finds the OBB assets.
            case STATE_FILE_ALREADY_EXISTS:
                startInstallProcess();
                break;

            case STATE_PROGRESS_UPDATE:
                if (param instanceof ProgressInfo) {
                    ProgressInfo pi = (ProgressInfo) param;
                    if (pi.mBytesPackageSize > 0) {
                        // Converting to KB keeps the values within int range; for example, a 300
                        // MB package reports 307200 KB in total.
                        int downloadProgressKB = (int)(pi.mBytesDownloaded / 1024);
                        int downloadSizeKB = (int)(pi.mBytesPackageSize / 1024);
                        m_ProgressBar.setProgress(downloadProgressKB, downloadSizeKB);
                    } else {
                        // With an unknown package size, the bar shows text instead of a ratio; for
                        // example, 5242880 bytes gives Downloaded 5.00 MB.
                        final float downloadProgressMB = (float)pi.mBytesDownloaded / (1024f * 1024f);
                        m_ProgressBar.setIndeterminate( String.format("Downloaded %2.2f MB", downloadProgressMB) );
                    }
                }
                break;

            case STATE_DONE:
                startInstallProcess();
                break;

            case STATE_INVALID_URL:
            case STATE_FAILED:
                // A String param from the downloader becomes the dialog title; anything else falls
                // back to the generic download-failed text.
                final String reasonStr = param instanceof String ? (String)param : getString(R.string.installer_asset_file_download_failed);
                m_ProgressBar.hide();

                final Activity self = this;
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(self);
                            builder.setIcon(R.drawable.app_icon);
                            builder.setTitle(reasonStr);
                            builder.setPositiveButton(
                                    getString(R.string.dialog_quit),
                                    new OnClickListener() {
                                        @Override public void onClick(DialogInterface dialog, int which) {
                                            Finish(RESULT_CANCELED);
                                        }});
                            builder.setCancelable(false);
                            builder.create().show();
                        } catch (Exception e) {
                            NuoLog.reportError("Failed to show download failed Dialog.", e);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Extracts every OBB entry under m_DataDir, keeping entry paths, and returns the entry count;
     * it returns 0 without opening anything when the file is absent.
     */
    int UnpackZipObb() throws IOException, InterruptedException
    {
        int numAssets = NumAssetsInObb();
        NuoLog.log("EXT ZipEntry Count: " + Integer.toString(numAssets));

        if (numAssets == 0) return numAssets;

        File expFile = FileSystem.getExpansionFileFullPath(this);
        ZipEntry entry;
        FileInputStream fi = new FileInputStream(expFile);
        ZipInputStream zi = new ZipInputStream(fi);

        int files = 0;
        byte[] buffer = new byte[256 * 1024];
        try {
            while ((entry = zi.getNextEntry()) != null) {
                // Counted before the directory test, so directory entries advance progress too and
                // the final count matches zf.size() from NumAssetsInObb.
                ++files;

                if (!entry.isDirectory()) {
                    // Directory entries are skipped, because mkdirs on each file's parent creates
                    // the folders.
                    File outputFile = resolveInDataDir(entry.getName());
                    File outputDir = outputFile.getParentFile();
                    outputDir.mkdirs();
                    outputFile.setWritable(true);

                    FileOutputStream fo = openFileSafely(outputFile);

                    int n_read;
                    try {
                        while((n_read = zi.read(buffer)) != -1) {
                            fo.write(buffer, 0, n_read);
                        }
                    } finally {
                        fo.close();
                    }
                }
                zi.closeEntry();

                this.m_ProgressBar.setProgress(files, numAssets);
            }
        } finally {
            zi.close();
            fi.close();
        }

        NuoLog.log("Files extracted: " + Integer.toString(files));
        return numAssets;
    }

    @Override
    public void onBackPressed() {
        // prevent game exit by back button
        Intent i = new Intent(Intent.ACTION_MAIN);
        // Pressing back opens the home screen instead of finishing, so this Activity stays alive
        // and no result is sent to the caller.
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NuoLog.log("Creating NuoActivityInstallAssets");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_background);
        m_Context = this.getApplicationContext();

        NuoMemory.onCreate(this);
        NuoMemory.printInfo("NuoActivityInstallAssets::onCreate");

        // Keeps the display on while the long size check, download or unpack runs.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window reach the windows behind it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        m_ProgressBar = new NuoProgressBar(this);
        m_ExpansionDownloader = new DownloaderGoogle(this, this);
        // Nothing else starts here; the install begins only when onLicenseCheck receives a valid
        // result.
        Checker.CheckLicense(this, this);
    }

    @Override
    protected void onDestroy() {
        m_ProgressBar.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLicenseCheck(boolean isValid) {
        // finish() without setResult leaves the Activity's default result, RESULT_CANCELED, for
        // the caller.
        if (!isValid) {
            this.finish();
        }
        else {
            this.startInstallProcess();
        }
    }

    @Override
    protected void onPause() {
        // The downloader is forwarded the pause, resume and stop lifecycle events.
        if (m_ExpansionDownloader != null) m_ExpansionDownloader.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (m_ExpansionDownloader != null) m_ExpansionDownloader.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (m_ExpansionDownloader != null) m_ExpansionDownloader.onStop();
        super.onStop();
    }

    /**
     * Resolves an entry name under m_DataDir and throws IOException if the canonical path lands
     * outside it; for example, ../x is rejected.
     */
    private File resolveInDataDir(String name) throws IOException {
        File outputFile = new File(m_DataDir, name);
        String base = m_DataDir.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/app2 from passing a prefix test
        // against /data/app.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!outputFile.getCanonicalPath().startsWith(base)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return outputFile;
    }

    /**
     * Retries opening the file for writing: attempts are made while tries runs from 0 to 21, which
     * is 22 tries with 21 pauses of 100 ms, or about 2.1 s, before the last FileNotFoundException
     * is rethrown.
     */
    FileOutputStream openFileSafely(File file) throws FileNotFoundException,
            InterruptedException {
        int tries = 0;

        while (true) {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {

                if (tries > 20) {

                    throw e;
                }
                NuoLog.log("Couldn't write to file "
                        + file.getPath() + ", retrying");

                Thread.sleep(100);

                ++tries;
            }
        }
    }

    /**
     * Snapshot of one candidate directory taken when it is built: free space, whether it holds
     * targetMb, internal versus external, and access; values are not refreshed later.
     */
    private class InstallLocation {
        private Context context;
        private File dataDir;
        private long availableMB;
        private boolean hasEnoughSpace;
        private boolean external;
        private boolean unknownSpace;
        private boolean writable;

        public InstallLocation(File dataDir, Context context, long targetMb) {
            this.context = context;
            this.dataDir = dataDir;
            availableMB = FileSystem.getAvailableMB(dataDir);
            // An unknown size (-1) never counts as enough, since targetMb is at least 11 whenever
            // locations are built.
            hasEnoughSpace = availableMB >= targetMb;
            // Any directory other than the internal data path counts as external.
            external = !dataDir.equals(FileSystem.getInternalDataPath(this.context));
            unknownSpace = availableMB == -1;
            writable = dataDir.canWrite() && dataDir.canRead();
        }

        public File getDataDir() {
            return dataDir;
        }

        public boolean isEnoughSpace() {
            return hasEnoughSpace;
        }

        public boolean isUnknownSpace() {
            return unknownSpace;
        }

        public boolean isWritable() {
            return writable;
        }

        /**
         * Label precedence: no access comes first, then unknown space, then the available MB with
         * an insufficient-space note when it is too small.
         */
        @Override
        public String toString() {
            String location = external? context.getString(R.string.installer_install_location_external) :
                    context.getString(R.string.installer_install_location_internal);
            String insufficientSpaceStr = context.getString(R.string.installer_insufficient_space);
            String insufficientSpaceLabel = hasEnoughSpace? "" : " (" + insufficientSpaceStr + ")";

            return !isWritable()? String.format("%s: %s", location, context.getString(R.string.installer_no_access)) :
                    isUnknownSpace()? String.format("%s: %s", location, context.getString(R.string.installer_unknown_space)) :
                    String.format("%s: %d %s%s",
                            location, availableMB,
                            context.getString(R.string.installer_mb_available),
                            insufficientSpaceLabel);
        }
    }

    /**
     * Feeds the location dialogs. Only writable locations with enough space can be selected.
     */
    private class InstallLocationAdapter extends ArrayAdapter<InstallLocation> {
        /**
         * True only when every location is selectable, which tells the ListView it can skip
         * per-row isEnabled checks.
         */
        private boolean allItemsEnabled;

        public InstallLocationAdapter(Context context, int textViewResourceId, InstallLocation[] objects) {
            super(context, textViewResourceId, objects);
            allItemsEnabled = true;
            for (InstallLocation l : objects) {
                allItemsEnabled &= l.isEnoughSpace() && !l.isUnknownSpace() && l.isWritable();
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return allItemsEnabled;
        }

        @Override
        public boolean isEnabled(int position) {
            InstallLocation l = getItem(position);
            return l.isEnoughSpace() && !l.isUnknownSpace() && l.isWritable();
        }
    }
}
