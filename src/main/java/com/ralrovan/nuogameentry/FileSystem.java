/*
 * Manages app storage locations on Android: a cache-backed temporary directory, the game's data
 * directory and expansion-file paths, plus free-space queries and recursive deletion. onCreate
 * resolves the temporary directory into the shared static path and prunes expired entries from it.
 * It then hands both the data path and the temporary path to native code, so the temporary path
 * must be set first. The data path comes either from the first external files volume or from a
 * value saved in shared preferences, chosen by NuoBuildConfiguration.INSTALL_ASSETS. Recursive
 * deletion refuses to descend through symbolic links, which are detected by comparing canonical
 * and absolute paths.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileSystem
{
    // These functions are in charge of the filesystem. i.e., external data paths,
    // file expiration, access, creation, and so forth.

    private static final Boolean LOG_ENABLED_LIFECYCLE = true;

    /**
     * Age threshold for temporary files; doTemporaryDirectoryMaintenance removes files older than
     * this.
     */
    private static final long mTempFileDaysToExpire = 3;

    /**
     * Computed in long arithmetic because the day count is long: 3 * 24 * 60 * 60 * 1000 =
     * 259,200,000 ms.
     */
    private static final long mTempFileExpirationMs = mTempFileDaysToExpire * 24 * 60 * 60 * 1000;
    /**
     * Set by initializeTemporaryDirectory and read by onResume, maintenance and
     * getTemporaryDirectoryPath; it keeps its initial value until initializeTemporaryDirectory
     * succeeds.
     */
    private static String mTemporaryDirectoryPath = "";


    // *********************************************************************************************
    // Public - Activity Lifecycle
    // *********************************************************************************************
    public static void onCreate(Context activityContext)
    {
        // Must precede the mount below, which passes the temporary path to native code.
        initializeTemporaryDirectory(activityContext);

        mountNativeDataPath(activityContext);
    }

    public static void onResume(Context activityContext)
    {
        // Re-creates the temporary directory if it is missing, or replaces it if a plain file now
        // occupies its path.
        createTempDirectory(mTemporaryDirectoryPath);
    }

    public static void onSuspend(Context activityContext)
    {
    }


    // *********************************************************************************************
    // Public - Misc
    // *********************************************************************************************
    public static void createTempDirectory(String directoryPath)
    {
        try
        {
            File temporaryDirectory = new File(directoryPath);
            // A plain file occupying the path would block mkdirs, so it is removed first.
            if (temporaryDirectory.exists() && !temporaryDirectory.isDirectory())
            {
                temporaryDirectory.delete();
            }
            // mkdirs runs only when nothing is at the path; a false result is reported, but the
            // method still returns normally.
            if (!temporaryDirectory.exists() && !temporaryDirectory.mkdirs())
            {
                NuoLog.reportErrorNative("Error creating temporary directory");
            }
        }
        catch (Exception e)
        {
            NuoLog.reportError("Error creating temporary directory", e);
        }
    }

    public static void initializeTemporaryDirectory(Context context)
    {
        try
        {
            // On an error the field keeps its previous value.
            mTemporaryDirectoryPath = getCacheDir(context).getAbsolutePath();
        }
        catch (Exception e)
        {
            NuoLog.reportError("Error initializing temporary directory", e);
        }

        // Pruning runs on every call, even when resolving the path failed, and uses whatever path
        // the field holds.
        doTemporaryDirectoryMaintenance();
    }

    public static String getTemporaryDirectoryPath()
    {
        // Callers get the path with a trailing separator so a file name can be appended directly.
        return mTemporaryDirectoryPath + '/';
    }

    public static void doTemporaryDirectoryMaintenance()
    {
        try
        {
            File temporaryDirectory = new File(mTemporaryDirectoryPath);
            deleteExpiredFilesRecursive(temporaryDirectory);
        }
        catch (Exception e)
        {
            NuoLog.reportError("An error occurred while attempting to find the temporary directory: ", e);
        }
    }

    public static void mountNativeDataPath(Context activityContext)
    {
        // Native code receives the data path, which may be null, and the temporary path with its
        // trailing slash.
        NuoApplicationJNI.mountDataPath(getDataPath(activityContext),getTemporaryDirectoryPath());
    }

    public static boolean isDataPathAccessible(Context context)
    {
        String dataPath = getDataPath(context);
        // A null data path, such as when no preference was saved or no external volume exists,
        // counts as inaccessible.
        return dataPath == null ? false : isPathMounted(new File(dataPath));
    }

    public static String getDataPath(Context context)
    {
        String dataPath = null;
        if (NuoBuildConfiguration.INSTALL_ASSETS == false)
        {
            File[] candidates = getDataPathCandidates(context);
            // candidates[0] is ".../files/Data", so its parent is ".../files" and the result is
            // ".../files/Data" again. With no volume available there is no candidate, and the path
            // stays null.
            if (candidates.length > 0)
            {
                File dataDir = candidates[0].getParentFile();
                dataPath = new File(dataDir,"Data").toString();
            }
        }
        else
        {
            // The preference file is named after this class and holds the path saved by
            // setDataPath; if nothing was saved, the result is null.
            SharedPreferences preferences = context.getSharedPreferences(FileSystem.class.getSimpleName(), 0);
            dataPath = preferences.getString("dataPath",null);
        }

        return dataPath;
    }

    public static boolean setDataPath(Context context, File dataPath)
    {
        SharedPreferences preferences = context.getSharedPreferences(FileSystem.class.getSimpleName(), 0);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString("dataPath",dataPath.getPath());

        // commit writes synchronously and returns whether the write reached storage.
        return preferencesEditor.commit();
    }

    public static File[] getDataPathCandidates(Context context)
    {
        List<File> candidates = new ArrayList<>();

        // Returns one entry per external volume, primary first; entries for unavailable volumes
        // are null and are skipped below.
        File[] dataPaths = ContextCompat.getExternalFilesDirs(context,null);
        for (File dataPath : dataPaths)
        {
            if (dataPath != null)
            {
                File candidate = new File(dataPath,"Data");
                if (!candidate.exists())
                {
                    // The candidate is added whether or not mkdirs succeeded.
                    candidate.mkdirs();
                }

                candidates.add(candidate);
            }
        }

        return candidates.toArray(new File[candidates.size()]);
    }

    public static File getInternalDataPath(Context context)
    {
        // Note, this returns null if external storage is not mounted as read/write
        File path = context.getExternalFilesDir(null);
        // Appends the same "Data" subfolder that getDataPathCandidates uses.
        return path != null ? new File(path,"Data") : null;
    }

    public static File getCacheDir(Context context)
    {
        if (LOG_ENABLED_LIFECYCLE){NuoLog.logFunctionName("");}

        // Null when external storage is unavailable; the app's internal cache is used then.
        File dir = context.getExternalCacheDir();
        if (dir == null)
        {
            dir = context.getCacheDir();
        }
        // Created through createTempDirectory so that failures are logged instead of thrown.
        if (!dir.exists())
        {
            createTempDirectory(dir.getAbsolutePath());
        }

        return dir;
    }

    public static File getExpansionFileFilename(Context context)
    {
        // File name of the main expansion file, versioned by the installed APK's version.
        String path = Helpers.getExpansionAPKFileName(context, true, NuoHelpers.getApkVersion(context));
        return new File(path);
    }

    public static File getExpansionFileDirectory(Context context)
    {
        String path = Helpers.generateSaveFileName(context, "");

        // if there is a file at the obbPath location, just use its parent
        File obbFolder = new File(path);
        if (obbFolder.isFile())
        {
            obbFolder = obbFolder.getParentFile();
        }

        return obbFolder;
    }

    public static File getExpansionFileFullPath(Context context)
    {
        // Only the name of the expansion file is kept; its directory comes from
        // getExpansionFileDirectory.
        return new File(getExpansionFileDirectory(context).getAbsolutePath(),
                        getExpansionFileFilename(context).getName());
    }

    public static boolean isPathMounted(File path)
    {
        boolean mounted = true;

        // Before KitKat the storage state of an arbitrary path cannot be queried, so the path is
        // assumed to be mounted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            String state = Environment.getStorageState(path);
            // Read-only media counts as mounted as well.
            mounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }

        return mounted;
    }

    public static long getInternalAvailableMB()
    {
        // Measures the partition that holds the device's internal data directory.
        return getAvailableMB(Environment.getDataDirectory());
    }

    public static long getAvailableMB(File path)
    {
        long mb;
        try
        {
            StatFs stat = new StatFs(path.getPath());

            long blockSize, availableBlocks;
            // The long-returning StatFs methods exist from Jelly Bean MR2; older releases use the
            // int versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }
            else
            {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            }

            // Converts bytes to megabytes, truncated: 262,144 blocks of 4,096 bytes is
            // 1,073,741,824 bytes, giving 1024. The product is converted to float before dividing,
            // so very large values lose precision.
            mb = (long) (((float) (availableBlocks * blockSize)) / (1024.0f * 1024.0f));

        }
        catch (IllegalArgumentException e)
        {
            NuoLog.log("An error occurred while attempting to find how much storage a device has: " + e.getMessage());
            // -1 marks a path that StatFs could not read.
            mb = -1;
        }

        return mb;
    }

    public static void deleteFileRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory != null && fileOrDirectory.exists())
        {
            try
            {
                // Checked before anything else so a link is never followed into or deleted
                // through; the link and everything beneath it are left in place.
                if (isSymlink(fileOrDirectory))
                {
                    NuoLog.reportError("Detected symlink in directory:" + fileOrDirectory.getAbsolutePath(),null);
                    return; // Bail, we detected a symlink in this directory
                }
            }
            catch (IOException e)
            {
                NuoLog.reportError("Failed while trying to detect a symlink in directory:" + fileOrDirectory.getAbsolutePath(), e);
                return; // Bail
            }

            // Children go first because a directory can only be deleted once it is empty; if
            // listFiles returns null, the children are skipped and the delete below has no effect
            // on a non-empty directory.
            if (fileOrDirectory.isDirectory())
            {
                File[] files = fileOrDirectory.listFiles();
                if (files != null)
                {
                    for (File child : files)
                    {
                        deleteFileRecursive(child);
                    }
                }
            }

            // The result of delete is not checked, so an entry that cannot be removed simply
            // stays.
            fileOrDirectory.delete();
        }
    }

    /**
     * Only entries inside the given directory are candidates; this method never removes the
     * directory itself.
     */
    public static void deleteExpiredFilesRecursive(File fileOrDirectory)
    {
        if (fileOrDirectory != null)
        {
            File[] files = fileOrDirectory.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    if (file.isDirectory())
                    {
                        deleteExpiredFilesRecursive(file);
                        // Re-listed after the recursive pass so that a folder emptied by that pass
                        // is removed in the same run.
                        File[] children = file.listFiles();
                        if (children != null && children.length == 0)
                        {
                            file.delete();
                        }
                    }
                    else if (file.isFile() && ((new Date()).getTime() - file.lastModified()) > mTempFileExpirationMs)
                    {
                        // Example: a file last modified four days ago has an age of 345,600,000
                        // ms, which is over the 259,200,000 ms limit, so it is deleted; a
                        // two-day-old file stays.
                        file.delete();
                    }
                }
            }
        }
    }

    public static boolean isSymlink(File file) throws IOException
    {
        if (file == null)
        {
            throw new NullPointerException("File must not be null");
        }

        File fileInCanonicalDir = null;
        if (file.getParent() == null) // If this file is in the root directory, we have to get canonical dir via parent to avoid loop
        {
            fileInCanonicalDir = file;
        }
        else
        {
            // Canonicalizing only the parent resolves links in the directory chain, so any
            // remaining difference between the canonical and absolute forms below can come only
            // from the file itself being a link.
            File canonicalDir = file.getParentFile().getCanonicalFile();
            fileInCanonicalDir = new File(canonicalDir, file.getName());
        }

        boolean isCanonicalToAbsolute = fileInCanonicalDir.getCanonicalFile().equals(fileInCanonicalDir.getAbsoluteFile());
        // A mismatch means the last path element resolves elsewhere, which makes it a link. A
        // match can still be a link whose target is missing, and the broken-link check catches
        // that case.
        return isCanonicalToAbsolute ? isBrokenSymlink(file) : true;
    }

    private static boolean isBrokenSymlink(File file) throws IOException
    {
        // An existing link would already have resolved differently in isSymlink, so only missing
        // files need this test.
        if (file.exists() == false)
        {
            File canonicalFile = file.getCanonicalFile();
            File parentFile = canonicalFile.getParentFile();
            // With no existing parent there is no listing to search, so the file is treated as not
            // a link.
            if (parentFile == null || parentFile.exists() == false)
            {
                return false;
            }
            File[] fileInDir = parentFile.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    return file.equals(canonicalFile);
                }
            });

            // A name that appears in its parent's listing while exists() reports false is a link
            // that points at nothing.
            return fileInDir != null && fileInDir.length > 0;
        }

        return false;
    }
}
