package com.ralrovan.nuogameentry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Makes the host behave like a device for the launcher and the asset installer: activities that
 * begin behind the licence check, the platform's permissions, and mounted storage volumes.
 */
public class LauncherHost
{
    // The dangerous platform permissions the app may request: name, group, group label.
    private static final String[][] DANGEROUS = {
        {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission-group.STORAGE", "Storage"},
        {"android.permission.READ_EXTERNAL_STORAGE", "android.permission-group.STORAGE", "Storage"},
        {"android.permission.RECORD_AUDIO", "android.permission-group.MICROPHONE", "Microphone"},
        {"android.permission.ACCESS_FINE_LOCATION", "android.permission-group.LOCATION", "Location"},
        {"android.permission.ACCESS_COARSE_LOCATION", "android.permission-group.LOCATION", "Location"},
        {"android.permission.READ_PHONE_STATE", "android.permission-group.PHONE", "Phone"},
        {"android.permission.GET_ACCOUNTS", "android.permission-group.CONTACTS", "Contacts"},
    };

    /**
     * Creates the activity and drops the licence service's answer, which is still queued, so that
     * the caller begins behind the check by calling onLicenseCheck(true) itself.
     */
    public static <T extends Activity> ActivityController<T> createBehindLicence(Class<T> activityClass, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        return controller;
    }

    /** Mounts the app's storage volumes, the n-th with availableMB[n] megabytes free. */
    public static void mountStorage(Context context, int... availableMB)
    {
        File[] volumes = context.getExternalFilesDirs(null);
        for (int i = 0; i < volumes.length; i++)
        {
            ShadowEnvironment.setExternalStorageState(volumes[i], Environment.MEDIA_MOUNTED);
            int blocks = availableMB[i] * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
            ShadowStatFs.registerStats(new File(volumes[i], "Data"), blocks, blocks, blocks);
        }
    }

    /**
     * Registers the platform's dangerous permissions and grants the app's other requested
     * permissions, as an install does; grantAll grants the dangerous ones too.
     */
    public static void installPermissions(Application app, boolean grantAll) throws PackageManager.NameNotFoundException
    {
        for (String[] entry : DANGEROUS)
        {
            PermissionInfo permission = new PermissionInfo();
            permission.name = entry[0];
            permission.group = entry[1];
            permission.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
            shadowOf(app.getPackageManager()).addPermissionInfo(permission);
            PermissionGroupInfo group = new PermissionGroupInfo();
            group.name = entry[1];
            group.nonLocalizedLabel = entry[2];
            shadowOf(app.getPackageManager()).addPermissionGroupInfo(group);
        }
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions == null) return;
        for (String requested : info.requestedPermissions)
        {
            if (grantAll || !isDangerous(requested)) shadowOf(app).grantPermissions(requested);
        }
    }

    private static boolean isDangerous(String permission)
    {
        for (String[] entry : DANGEROUS)
        {
            if (entry[0].equals(permission)) return true;
        }
        return false;
    }

    /** A device with a second storage volume, an SD card: apply with @Config(shadows = LauncherHost.SdCard.class). */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCard extends ShadowContextImpl
    {
        @Implementation
        protected File[] getExternalFilesDirs(String type)
        {
            File internal = getExternalFilesDir(type);
            File sdcard = new File(internal.getParentFile(), internal.getName() + "-sdcard");
            sdcard.mkdirs();
            return new File[] {internal, sdcard};
        }
    }

    /** A device whose only storage volume is unavailable, which the platform lists as null: apply with @Config(shadows = LauncherHost.NoVolume.class). */
    @Implements(className = "android.app.ContextImpl")
    public static class NoVolume extends ShadowContextImpl
    {
        @Implementation
        protected File[] getExternalFilesDirs(String type)
        {
            return new File[] {null};
        }
    }
}
