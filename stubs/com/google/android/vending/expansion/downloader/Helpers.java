// Stand-in for the file-name helpers of Google's expansion-file download library: where expansion files are kept and what they are called.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    // "main.<version>.<package>.obb" or "patch.<version>.<package>.obb"
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    // <external storage>/Android/obb/<package>
    public static String getSaveFilePath(Context c)
    {
        return Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "obb"
                + File.separator + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName)
    {
        return getSaveFilePath(c) + File.separator + fileName;
    }
}
