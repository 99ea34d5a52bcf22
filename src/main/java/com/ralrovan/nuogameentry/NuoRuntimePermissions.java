/*
 * Checks and requests Android runtime permissions, sorted into three kinds: required ones from
 * NuoBuildConfiguration.REQUIRED_PERMISSIONS, optional ones (every other permission the manifest
 * requests), and WRITE_SETTINGS, which goes through a Settings screen. onCreate builds the single
 * instance, which reads the manifest. Each static entry point forwards to it, or returns an empty
 * list, false or "" when onCreate has not run. Results come back to the activity under the request
 * code constants and can be read with getDeniedPermissions or checkPermissionsResult.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.Context;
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
    // Constants
    public static final int PERMISSIONS_REQUEST_CODE            = 1;
    /**
     * The two permission codes go with runtime permission dialogs; WRITE_SETTINGS_REQUEST_CODE
     * goes with the settings screen opened by requestSpecialCasePermissions.
     */
    public static final int OPTIONAL_PERMISSIONS_REQUEST_CODE   = 2;
    public static final int WRITE_SETTINGS_REQUEST_CODE         = 3;
    public static final int APP_SETTINGS_REQUEST_CODE           = 4;
    
    /**
     * Ordinals index specialCasePermissions, so this enum's order and that array must stay in
     * step; NUM_TYPES has no array entry.
     */
    enum SpecialCasePermission
    {
        WRITE,
        
        NUM_TYPES,
    }
    
    // Static variables
    private static NuoRuntimePermissions singleton = null;
    
    // Static methods
    
    public static void onCreate(Activity activity)
    {
        // Replaces any earlier instance; the constructor throws RuntimeException if this package's
        // info cannot be read.
        singleton = new NuoRuntimePermissions(activity);
    }
    
    public static ArrayList<String> checkMissingRequiredPermissions()
    {
        return singleton == null ? new ArrayList<String>() : singleton.internalCheckMissingRequiredPermissions();
    }
    
    public static ArrayList<String> checkMissingOptionalPermissions()
    {
        return singleton == null ? new ArrayList<String>() : singleton.internalCheckMissingOptionalPermissions();
    }
    
    public static ArrayList<String> checkMissingSpecialCasePermissions()
    {
        return singleton == null ? new ArrayList<String>() : singleton.internalCheckMissingSpecialCasePermissions();
    }
    
    /**
     * Reads the flag that cacheOptionalPermission writes; it persists in shared preferences across
     * launches.
     */
    public static boolean hasRequestedOptionalPermissions(String optionalPermission)
    {
        return singleton == null ? false : singleton.internalHasRequestedOptionalPermissions(optionalPermission);
    }
    
    public static String getPermissionsRequestMessage(String permissionMessageTemplate, ArrayList<String> permissionStrings)
    {
        return singleton == null ? "" : singleton.internalGetPermissionsRequestMessage(permissionMessageTemplate, permissionStrings);
    }
    
    public static void cacheOptionalPermission(String permission)
    {
        if (singleton != null)
            singleton.internalOptionalCachePermission(permission);
    }
    
    public static void requestRequiredPermissions(ArrayList<String> missingPermissions)
    {
        if (singleton != null)
            singleton.internalRequestRequiredPermissions(missingPermissions);
    }
    
    public static void requestOptionalPermissions(ArrayList<String> missingPermissions)
    {
        if (singleton != null)
            singleton.internalRequestOptionalPermissions(missingPermissions);
    }
    
    public static void requestSpecialCasePermissions(String optionalSpecialCasePermission)
    {
        if (singleton != null)
        	singleton.internalRequestSpecialCasePermission(optionalSpecialCasePermission);
    }
    
    public static ArrayList<String> getDeniedPermissions(String[] permissions, int[] grantResults)
    {
        return singleton == null ? new ArrayList<String>() : singleton.internalGetDeniedPermissions(permissions, grantResults);
    }
    
    public static boolean isPermissionRequired(String permission)
    {
        return singleton == null ? false : singleton.internalIsPermissionRequired(permission);
    }
    
    public static boolean checkPermissionsResult(String[] permissions, int[] grantResults)
    {
        return singleton == null ? false : singleton.internalCheckPermissionsResult(permissions, grantResults);
    }
    
    public static void showAppPermissionsSettings(int requestCode)
    {
        if (singleton != null)
            singleton.internalShowAppPermissionsSettings(requestCode);
    }
    
    // Private
    private             Activity            activity;
    private             String[]            optionalPermissions;
    /**
     * Indexed by SpecialCasePermission ordinal; WRITE is entry 0.
     */
    private final       String[]            specialCasePermissions      = {"android.permission.WRITE_SETTINGS"};
    /**
     * May be null; readManifestPermissions then treats every manifest permission as optional.
     */
    private final       String[]            requiredPermissions         = NuoBuildConfiguration.REQUIRED_PERMISSIONS;
    
    private NuoRuntimePermissions(Activity mainActivity)
    {
        activity = mainActivity;
        readManifestPermissions();
    }
    
    private void readManifestPermissions()
    {
        PackageInfo packageInfo;
        
        try
        {
            // GET_PERMISSIONS fills requestedPermissions with the manifest's uses-permission
            // names.
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        }
        catch (PackageManager.NameNotFoundException exception)
        {
            exception.printStackTrace();
            // Turns the checked exception into an unchecked one, so onCreate fails instead of
            // going on without a permission list.
            throw new RuntimeException("Could not get PackageInfo for " + activity.getPackageName());
        }
        
        ArrayList<String> optionalPermissionsArray = new ArrayList<String>();
        
        if (packageInfo.requestedPermissions != null && packageInfo.requestedPermissions.length > 0)
        {
            // Anything not listed as required becomes optional, e.g. a manifest with CAMERA and
            // INTERNET and required CAMERA gives optional INTERNET; WRITE_SETTINGS is not excluded
            // and lands here too.
            for (String permission: packageInfo.requestedPermissions)
            {
                boolean isOptional = true;
                
                if (this.requiredPermissions != null)
                {
                    for (String requiredPermission: requiredPermissions)
                    {
                        if (permission.equals(requiredPermission))
                        {
                            isOptional = false;
                            break;
                        }
                    }
                }
                
                if (isOptional)
                    optionalPermissionsArray.add(permission);
            }
        }
        
        // Always a non-null array, empty when the manifest requests nothing.
        optionalPermissions = optionalPermissionsArray.toArray(new String[optionalPermissionsArray.size()]);
    }
    
    private ArrayList<String> internalCheckMissingRequiredPermissions()
    {
        ArrayList<String> missingPermissions = new ArrayList<String>();
        
        // Below API 23, permissions are granted at install, so nothing is reported missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requiredPermissions != null)
        {
            for (String permission: requiredPermissions)
            {
                // Only names starting with "android" are checked; names with other prefixes are
                // skipped.
                if (permission.startsWith("android") && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                    missingPermissions.add(permission);
            }
        }
        
        return missingPermissions;
    }
    
    private ArrayList<String> internalCheckMissingOptionalPermissions()
    {
        ArrayList<String> missingPermissions = new ArrayList<String>();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            for (String permission: optionalPermissions)
            {
                if (permission.startsWith("android") && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                    missingPermissions.add(permission);
            }
        }
        
        return missingPermissions;
    }
    
    private ArrayList<String> internalCheckMissingSpecialCasePermissions()
    {
        ArrayList<String> missingPermissions = new ArrayList<String>();
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Visits every enum value, including NUM_TYPES, which falls to default.
            for (SpecialCasePermission posibility: SpecialCasePermission.values())
            {
                switch (posibility)
                {
                    case WRITE:
                    {
                        if (!internalHasSystemWriteSettings())
                            missingPermissions.add(specialCasePermissions[posibility.ordinal()]);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                NuoLog.log("RuntimePermissions: Unknown permission - " + posibility);
            }
            
        }
        
        return missingPermissions;
    }
    
    private boolean internalHasSystemWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23, so older versions report true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(activity);
    }
    
    private String internalGetPermissionsRequestMessage(String permissionMessageTemplate, ArrayList<String> permissionStrings)
    {
        PackageManager packageManager = activity.getPackageManager();
        // Starts from the template and appends one block per permission group, so several
        // permissions in one group produce a single entry.
        StringBuilder permissionMessage = new StringBuilder(permissionMessageTemplate);
        
        ArrayList<String> groupNames = new ArrayList<String>();
        
        for (String permission: permissionStrings)
        {
            // Special cases have no group to look up, so they append a fixed string resource.
            if (internalIsPermissionSpecialCase(permission))
            {
                if (permission.equals(specialCasePermissions[SpecialCasePermission.WRITE.ordinal()]))
                {
                    permissionMessage.append(activity.getString(R.string.launcher_write_settings_explanation));
                }
            }
            else
            {
                PermissionInfo permissionInfo;
                String permissionGroupLabel;
                
                try
                {
                    permissionInfo = packageManager.getPermissionInfo(permission, 0);
                    
                    // A group already appended hits continue before any text is added.
                    if (!groupNames.contains(permissionInfo.group))
                        permissionGroupLabel = packageManager.getPermissionGroupInfo(permissionInfo.group, 0).loadLabel(packageManager).toString();
                    else
                        continue;
                }
                catch (PackageManager.NameNotFoundException exception)
                {
                    exception.printStackTrace();
                    // One unknown permission name aborts the whole message with an unchecked
                    // exception.
                    throw new RuntimeException("Could not get permission information for " + permission);
                }
                
                // The resource key comes from the last dot-separated part of the group,
                // lowercased, e.g. android.permission-group.CAMERA gives permission_reason_camera.
                String group = permissionInfo.group.substring(permissionInfo.group.lastIndexOf('.') + 1).toLowerCase();
                int resourceId = activity.getResources().getIdentifier("permission_reason_" + group, "string", activity.getApplicationInfo().packageName);
                
                permissionMessage.append("\n\n");
                permissionMessage.append(permissionGroupLabel);
                
                // getIdentifier returns 0 when no such string exists, and then the group label
                // appears alone.
                if (resourceId != 0)
                {
                    permissionMessage.append(": ");
                    permissionMessage.append(activity.getString(resourceId));
                }
                
                groupNames.add(permissionInfo.group);
            }
        }
        
        return permissionMessage.toString();
    }
    
    private void internalOptionalCachePermission(String optionalPermission)
    {
        // Keyed by permission name in the "NuoRuntimePermissions" preferences file; apply() writes
        // asynchronously.
        activity.getSharedPreferences("NuoRuntimePermissions", Context.MODE_PRIVATE).edit().putBoolean(optionalPermission, true).apply();
    }
    
    private void internalRequestRequiredPermissions(ArrayList<String> missingPermissions)
    {
        String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
        // Results return to the activity under PERMISSIONS_REQUEST_CODE.
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
    }
    
    private void internalRequestSpecialCasePermission(String optionalSpecialCasePermission)
    {
        // WRITE_SETTINGS opens the system screen for this package instead of the runtime dialog;
        // any other name does nothing.
        if (optionalSpecialCasePermission.equals(specialCasePermissions[SpecialCasePermission.WRITE.ordinal()]))
        {
            Intent manageWriteSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            manageWriteSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(manageWriteSettingsIntent, WRITE_SETTINGS_REQUEST_CODE);
        }
    }
    
    private void internalRequestOptionalPermissions(ArrayList<String> missingPermissions)
    {
        String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
        ActivityCompat.requestPermissions(activity, permissions, OPTIONAL_PERMISSIONS_REQUEST_CODE);
    }
    
    private boolean internalHasRequestedOptionalPermissions(String optionalPermission)
    {
        return activity.getSharedPreferences("NuoRuntimePermissions", Context.MODE_PRIVATE).getBoolean(optionalPermission, false);
    }
    
    private ArrayList<String> internalGetDeniedPermissions(String[] permissions, int[] grantResults)
    {
        ArrayList<String> deniedPermissions = new ArrayList<String>();
        
        // Loops over permissions.length and reads grantResults at the same index, so grantResults
        // must be at least as long.
        for (int i = 0; i < permissions.length; i++)
        {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(permissions[i]);
        }
        
        return deniedPermissions;
    }
    
    /**
     * True only if every entry is granted. An empty grantResults, such as a cancelled request,
     * counts as failure.
     */
    private boolean internalCheckPermissionsResult(String[] permissions, int[] grantResults)
    {
        boolean succeeded = grantResults.length > 0;
        
        for (int grantResult: grantResults)
        {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
            {
                succeeded = false;
                break;
            }
        }
        
        return succeeded;
    }
    
    private boolean internalIsPermissionRequired(String permission)
    {
        boolean isRequired = false;
        
        for(String requiredPermission: requiredPermissions)
        {
            if(requiredPermission.equals(permission))
            {
                isRequired = true;
                break;
            }
        }
        
        return isRequired;
    }
    
    private boolean internalIsPermissionOptional(String permission)
    {
        boolean isOptional = false;
        
        for(String optionalPermission: optionalPermissions)
        {
            if(optionalPermission.equals(permission))
            {
                isOptional = true;
                break;
            }
        }
        
        return isOptional;
    }
    
    private boolean internalIsPermissionSpecialCase(String permission)
    {
        boolean isSpecialCase = false;
        
        for(String specialCasePermission: specialCasePermissions)
        {
            if(specialCasePermission.equals(permission))
            {
                isSpecialCase = true;
                break;
            }
        }
        
        return isSpecialCase;
    }
    
    private void internalShowAppPermissionsSettings(int requestCode)
    {
        // Opens this app's details screen in Settings; the result returns under the requestCode
        // the caller passed.
        Intent permissionsSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        permissionsSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(permissionsSettingsIntent, requestCode);
    }
}
