/*
 * Handles Android runtime permissions for one activity. At construction it reads the permissions
 * that the app's manifest requests, setting WRITE_SETTINGS aside because that permission is
 * granted from a system settings screen. The static methods forward to a singleton created by
 * onCreate and return empty or false results before it exists. The methods fit together as:
 * checkMissingPermissions, then getPermissionsRequestMessage to explain them, then
 * requestPermissions, and finally checkPermissionsResult or getDeniedPermissions on the grant
 * arrays the activity receives back.
 */
package com.ralrovan.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class NuoRuntimePermissions
{
    /**
     * Passed with every requestPermissions call; the activity's result callback has to match on
     * this value to route results here.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Replaced on each onCreate, so it refers to the most recently created activity.
     */
    static private NuoRuntimePermissions singleton = null;

    private Activity activity;
    private String[] manifestPermissions;
    /**
     * True when the manifest requests WRITE_SETTINGS; only readManifestPermissions sets it.
     */
    private boolean needsWriteSettings;


    private NuoRuntimePermissions(Activity activity)
    {
        this.activity = activity;
        // Throws RuntimeException if the package cannot be looked up, which makes onCreate fail in
        // that case.
        readManifestPermissions();
    }


    public static ArrayList<String> checkMissingPermissions()
    {
        if (singleton == null)
            return new ArrayList<String>();
        return singleton.internalCheckMissingPermissions();
    }


    public static boolean hasSystemWriteSettings()
    {
        if (singleton == null)
            return false;
        return singleton.internalHasSystemWriteSettings();
    }


    public static void onCreate(Activity activity)
    {
        singleton = new NuoRuntimePermissions(activity);
    }


    public static boolean checkPermissionsResult(String[] permissions, int[] grantResults)
    {
        if (singleton == null)
            return false;
        return singleton.internalCheckPermissionsResult(permissions, grantResults);
    }


    public static ArrayList<String> getDeniedPermissions(String[] permissions, int[] grantResults)
    {
        if (singleton == null)
            return new ArrayList<String>();
        return singleton.internalGetDeniedPermissions(permissions, grantResults);
    }


    public static String getPermissionsRequestMessage(String message, ArrayList<String> permissions)
    {
        if (singleton == null)
            return "";
        return singleton.internalGetPermissionsRequestMessage(message, permissions);
    }


    public static void requestPermissions(ArrayList<String> permissions)
    {
        if (singleton != null)
            singleton.internalRequestPermissions(permissions);
    }


    public static void requestSystemWriteSettings(int requestCode)
    {
        if (singleton != null)
            singleton.internalRequestSystemWriteSettings(requestCode);
    }


    public static void showAppPermissionsSettings(int requestCode)
    {
        if (singleton != null)
            singleton.internalShowAppPermissionsSettings(requestCode);
    }


    //--- Private methods that are only used through the singleton. ------------


    private ArrayList<String> internalCheckMissingPermissions()
    {
        ArrayList<String> missingPermissions = new ArrayList<String>();
        // Before API 23, permissions are granted at install time, so the list stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for (String permission : manifestPermissions)
            {
                // Only platform permissions are checked.
                if (!permission.startsWith("android"))
                    continue;

                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    missingPermissions.add(permission);
                }
            }
        }

        return missingPermissions;
    }


    private boolean internalCheckPermissionsResult(String[] permissions, int[] grantResults)
    {
        // Only the grant codes are checked. An empty result, such as a cancelled request, counts
        // as not granted.
        if (grantResults.length == 0)
            return false;
        for (int i : grantResults)
        {
            if (i != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }


    private ArrayList<String> internalGetDeniedPermissions(String[] permissions, int[] grantResults)
    {
        ArrayList<String> result = new ArrayList<String>();
        // Pairs names and codes by index: [CAMERA, RECORD_AUDIO] with [GRANTED, DENIED] yields
        // [RECORD_AUDIO]. grantResults must be at least as long as permissions, or the loop throws
        // ArrayIndexOutOfBoundsException. An empty permissions array yields an empty list.
        for (int i = 0; i < permissions.length; ++i)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                result.add(permissions[i]);
        }

        return result;
    }


    private String internalGetPermissionsRequestMessage(String message, ArrayList<String> permissions)
    {
        PackageManager packageManager = activity.getPackageManager();

        StringBuilder builder = new StringBuilder();
        builder.append(message);

        // Collects the groups already written, so each permission group appears once no matter how
        // many of its permissions are listed.
        ArrayList<String> permissionGroups = new ArrayList<String>();
        for (String permission : permissions)
        {
            // Lookup the permission info.
            PermissionInfo permissionInfo;
            try
            {
                permissionInfo = packageManager.getPermissionInfo(permission, 0);
                if (permissionGroups.contains(permissionInfo.group))
                    continue; // Skip this permission, we've already seen it.


                // Add a line item to the message.
                String permissionGroupName = packageManager.getPermissionGroupInfo(permissionInfo.group, 0).loadLabel(packageManager).toString();
                // The lookup key is the group name after its last dot, lowercased:
                // android.permission-group.CAMERA gives camera, so the reason string looked up is
                // permission_reason_camera.
                String permissionGroupKey = permissionInfo.group.substring(permissionInfo.group.lastIndexOf('.') + 1).toLowerCase();
                // getIdentifier returns 0 when the app has no such string, and then only the group
                // label is written.
                int resource = activity.getResources().getIdentifier("permission_reason_" + permissionGroupKey, "string", activity.getApplicationInfo().packageName);

                // Each group starts after a blank line, so the result is the message, a blank
                // line, then the group label, followed by ": " and the reason when one exists.
                builder.append("\n\n");
                builder.append(permissionGroupName);
                if (resource != 0)
                {
                    builder.append(": ");
                    builder.append(activity.getString(resource));
                }
                permissionGroups.add(permissionInfo.group);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                // An unknown permission or group name aborts the whole message with an unchecked
                // exception instead of skipping that entry.
                throw new RuntimeException("Could not get permission information for " + permission);
            }
        }

        return builder.toString();
    }


    private boolean internalHasSystemWriteSettings()
    {
        // Returns true when the manifest does not ask for WRITE_SETTINGS or the device is below
        // API 23, where no separate grant is needed.
        if (needsWriteSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(activity);
        else
            return true;
    }


    private void internalRequestPermissions(ArrayList<String> permissions)
    {
        String[] permissionsArray = permissions.toArray(new String[permissions.size()]);
        // The result handler must match on PERMISSIONS_REQUEST_CODE.
        ActivityCompat.requestPermissions(activity, permissionsArray, PERMISSIONS_REQUEST_CODE);
    }


    private void internalRequestSystemWriteSettings(int requestCode)
    {
        // Opens the system write-settings screen for this package. The return comes through
        // onActivityResult with requestCode, and the grant itself is read back with
        // hasSystemWriteSettings.
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        Uri uri = android.net.Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }


    private void internalShowAppPermissionsSettings(int requestCode)
    {
        // Opens this app's details screen in system settings, where permissions can be changed by
        // hand. The return arrives through onActivityResult with requestCode.
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        settingsIntent.setData(uri);
        activity.startActivityForResult(settingsIntent, requestCode);
    }


    private void readManifestPermissions()
    {
        // Read the project manifest file to find the requested permissions.
        PackageInfo packageInfo;
        try
        {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Could not get PackageInfo for " + activity.getPackageName());
        }

        // Pull out the permissions from the manifest file and whether this application
        // requests the app-level settings permission.
        ArrayList<String> permissions = new ArrayList<String>();
        // requestedPermissions is null when the manifest declares no permissions, which leaves an
        // empty array.
        if (packageInfo.requestedPermissions != null)
        {
            for (String permission : packageInfo.requestedPermissions)
            {
                // WRITE_SETTINGS is kept out of manifestPermissions because the runtime dialog
                // cannot grant it; only the flag records it.
                if (permission.equals("android.permission.WRITE_SETTINGS"))
                    needsWriteSettings = true;
                else
                    permissions.add(permission);
            }
        }
        manifestPermissions = permissions.toArray(new String[permissions.size()]);
    }
}
