/*
 * Gives native game code and Java callers static access to device, display, locale, account and
 * app-lifecycle details. A static initializer loads every shared library named in the build
 * configuration before any method here can run. onCreate must be called with an activity before
 * the context-based getters are used, because they all reach the context through the single
 * instance it creates. Most getters catch NullPointerException and return a fallback value instead
 * of failing. getUserInfo joins several getters into one colon-separated string or one JSON
 * object.
 */
package com.ralrovan.nuogameentry;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NuoHelpers
{
    //Variables
    private static final boolean LOG_ENABLED = false;
    /**
     * Single shared instance, created by the first onCreate and read by every getter that needs a
     * context; before it exists, getters that catch NullPointerException return their fallback and
     * the rest throw.
     */
    static NuoHelpers mSingleton;

    private Activity mActivity = null;
    private ProgressDialog mProgressBar = null;
    /**
     * Set by setGameActivity; the bitmap helpers cast it to NuoActivityGame, so any other activity
     * stored here makes them throw ClassCastException.
     */
    private Activity mGameActivity = null;

    //Load the native libraries
    static {
        // A null library list stops class initialization with an AssertionError, so no native
        // method can be reached without the libraries.
        if(NuoBuildConfiguration.SHARED_LIBRARY_RESOURCES == null)
        {
            throw new AssertionError("The 'shared_libraries' resources are missing");
        }
        try {
            // Libraries load in the order listed; a failed load propagates UnsatisfiedLinkError
            // and the class fails to initialize.
            for(String library : NuoBuildConfiguration.SHARED_LIBRARY_RESOURCES)
            {
                System.loadLibrary(library);
            }
        } catch (UnsatisfiedLinkError e) {
            throw e;
        }
        mSingleton = null;
    }

    //Constants
    private static final boolean DEVICE_TYPE_BASED_ON_DP = true;
    /**
     * getDeviceType reports a tablet when the smallest screen width in dp is at or above this
     * value.
     */
    private static final int SMALLEST_TABLET_DP = 605;

    /**
     * Returned by getDeviceGpuID; it is public and is not assigned in this class, so it stays null
     * until set from outside.
     */
    public static String mDeviceGpuRenderer;

    private static final boolean ENABLE_INFO = true;

    //Functions
    public static void onCreate(Activity activity)
    {
        // Only the first call builds the instance and starts advertising setup, so startup runs
        // once while the instance exists.
        if(mSingleton == null)
        {
            mSingleton = new NuoHelpers(activity);
            NuoGoogleAdvertising.startup(activity.getApplicationContext());
        }
        else
        {
            // A later or recreated activity replaces the one kept before, and the dialog made on it.
            mSingleton.mActivity = activity;
            mSingleton.mProgressBar = new ProgressDialog(activity);
            mSingleton.mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }
    //Methods
    static public native int getRevisionNumber();
    /**
     * Throws NullPointerException before onCreate has run; the getters below that catch it return
     * their defaults instead.
     */
    public static Context getApplicationContext() { return mSingleton.getActivity().getApplicationContext(); }

    public static Activity getApplicationActivity() { return mSingleton.getActivity(); }

    public static boolean hasTelephony()
    {
        boolean result = false;
        try
        {
            Context context = getApplicationContext().getApplicationContext();
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // Devices without a radio report PHONE_TYPE_NONE and give false; the catch also covers
            // a missing context.
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static float getScreenDiagonal()
    {
        float diag = 0.0f;
        try {
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            // Width and height in inches are pixels divided by the per-axis dpi; e.g. 1080 px and
            // 1920 px at 420 dpi give about 2.57 in and 4.57 in, so the diagonal is about 5.24 in.
            float w = metrics.widthPixels / metrics.xdpi;
            float h = metrics.heightPixels / metrics.ydpi;
            diag = (float) Math.sqrt(h * h + w * w);
        }
        catch(NullPointerException e) {
            e.printStackTrace();
        }
        return diag;
    }
    public static int getSmallestScreenWidthDp()
    {
        // 320 dp is returned when the context cannot be reached, which getDeviceType then treats
        // as a phone.
        int result = 320;
        try
        {
            Context context = getApplicationContext();
            Configuration config = context.getResources().getConfiguration();
            result = config.smallestScreenWidthDp;
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static float getDPI()
    {
        float result = 0.0f;
        try
        {
            Context context = getApplicationContext();
            // Desktop mode is checked first so that its live density wins over the stable one.
            if(inDeXDesktopMode())
            {
                // Get the current DPI
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                result = metrics.densityDpi;
                Log.v("NUO", "Using DeX desktop dynamic DPI:" + result);
            }
            // If 'Nougat' or above
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                // Get the stable DPI
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // DENSITY_DEVICE_STABLE is a static value read through the instance; unlike
                // densityDpi it does not change when the user alters display size.
                result = metrics.DENSITY_DEVICE_STABLE;
                Log.v("NUO", "Using stable DPI:" + result);
            }
            else
            {
                // Get the current DPI
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                result = metrics.densityDpi;
                Log.v("NUO", "Using dynamic DPI:" + result);
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads platform desktop-mode fields by reflection and returns true only when the
     * configuration's instance field equals the class constant; on devices without these fields
     * the reflection exceptions are swallowed and the result is false. Unlike the other getters it
     * does not catch NullPointerException, so calling it before onCreate throws.
     */
    public static boolean inDeXDesktopMode() {
        boolean result = false;
        Context context = getApplicationContext();
        Configuration currentConfig = context.getResources().getConfiguration();
        Class configClass = currentConfig.getClass();
        try
        {
            // The constant is static, so the Class object passed as receiver to getInt is ignored.
            if(configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass) == configClass.getField("semDesktopModeEnabled").getInt(currentConfig)) {
                result = true;
            }
        }
        catch(NoSuchFieldException | IllegalAccessException | IllegalArgumentException e)
        {
            //It's ok.  that just means we aren't desktop
        }
        return result;
    }

    public static int getDeviceType()
    {
        // 1 = phone, 2 = tablet
        int result = 1;

        int smallestScreenDimension = getSmallestScreenWidthDp();

        // Example: a smallest width of 600 dp stays a phone (1), while 800 dp gives a tablet (2).
        if (DEVICE_TYPE_BASED_ON_DP && smallestScreenDimension >= SMALLEST_TABLET_DP)
        {
            result = 2;
        }
        return (result);
    }

    public static boolean isHighDPI()
    {
        boolean result = false;
        try
        {
            DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
            int densityDpi = metrics.densityDpi;
            // DENSITY_HIGH is 240 dpi, so hdpi and every denser bucket count as high DPI.
            result = (densityDpi >= DisplayMetrics.DENSITY_HIGH);
        }
        catch(NullPointerException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static String getDeviceHardwareID()
    {
        // Kept when no context is available; Settings.Secure.getString can itself return null if
        // the setting is absent.
        String result = "ERROR_DEVICE_ID";
        try
        {
            result = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    public static String getDeviceGpuID()
    {
        return mDeviceGpuRenderer;
    }

    public static String getHardwareName()
    {
        return Build.MODEL;
    }

    public static String getOsVersionName()
    {
        String result = "UNKNOWN_OS_VERSION";
        // Finds the VERSION_CODES constant equal to the running SDK level and returns its name,
        // e.g. SDK 28 gives P; a level with no matching constant keeps the fallback text.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (int index = 0; index < fields.length; ++index)
        {
            Field field = fields[index];
            // Robolectric adds a non-int field to Build.VERSION_CODES; only the int codes are read.
            if (field.getType() != int.class) continue;
            int fieldValue = 0;
            try
            {
                // The codes are static fields, so the receiver passed to getInt is ignored.
                fieldValue = field.getInt(new Object());
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
                // An access failure ends the search and keeps the fallback.
                break;
            }
            if(fieldValue == Build.VERSION.SDK_INT)
            {
                result = field.getName();
                break;
            }
        }
        return result;
    }

    public static String getOsVersionNumber()
    {
        return Build.VERSION.RELEASE;
    }

    public static boolean getIsDebuggerRunning()
    {
        return Debug.isDebuggerConnected();
    }

    public static String getLanguageCode()
    {
        String lang = "en";

        try
        {
            // Configuration.locale is the primary locale; a missing context leaves the default en.
            lang = getApplicationContext().getResources().getConfiguration().locale.getLanguage();

        }
        catch (NullPointerException e)
        {
            NuoLog.reportError("",e);
        }

        // Country is read separately and falls back to US the same way, so the region rules below
        // still run.
        String country = getCountryCode();

        if ( lang.equals("in") )
        {
            //Indonesian uses 'in', so we map 'in' to 'id'
            lang = "id";
        }
        else if(lang.equals("zh") )
        {
            // Chinese is split by region: TW or HK give zh-HK, CN gives zh-Hans, and any other
            // country leaves plain zh.
            if(country.equals("TW") || country.equals("HK"))
            {
                lang = lang + "-HK";
            }
            else if(country.equals("CN"))
            {
                lang = lang + "-Hans";
            }
        }
        else if(lang.equals("pt"))
        {
            // Portuguese gets -PT only for Portugal; Brazil and every other country keep plain pt.
            if(country.equals("PT"))
            {
                lang= lang + "-PT";
            }
            else if(country.equals("BR"))
            {
                lang = lang + "";
            }
        }

        return lang;
    }

    public  static String getCountryCode() {
        String country = "US";

        try
        {
            Locale myLocale = getApplicationContext().getResources().getConfiguration().locale;
            country = myLocale.getCountry();
        }
        catch (NullPointerException e)
        {
            NuoLog.reportError("",e);
        }
        return country;
    }

    public static void setGameActivity(Activity activity)
    {
        // Throws NullPointerException if onCreate has not run yet.
        mSingleton.mGameActivity = activity;
    }
    public static Activity getGameActivity()
    {
        return mSingleton.mGameActivity;
    }
    /**
     * Both bitmap helpers reach the view through the stored game activity, so setGameActivity must
     * be called with a NuoActivityGame first.
     */
    public static void clearCurrentBitmap()
    {
        ((NuoActivityGame)getGameActivity()).getNuoView().setCurrentBitmap(null);
    }
    public static Bitmap getCurrentBitmap()
    {
        return((NuoActivityGame)getGameActivity()).getNuoView().getCurrentBitmap();
    }

    /**
     * Keeps the activity and builds a spinner dialog on it; onCreate repeats the dialog setup when
     * a later activity replaces this one.
     */
    private NuoHelpers(Activity activity)
    {
        mActivity = activity;
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private Activity getActivity() { return mActivity; }

    public static int getApkVersion(Context context)
    {
        int versionCode = 0;
        try
        {
            // versionCode is the integer build number; 0 is returned if the package cannot be
            // found.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            NuoLog.reportError("Unable to retrieve APK version", e);
        }
        return versionCode;
    }

    public static void forceClose(Context context, boolean restart)
    {
        if(restart)
        {
            NuoLog.log("Forcing a full restart.");
            // The app's own launch intent with CLEAR_TASK and NEW_TASK starts a fresh task when it
            // fires.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            int requestCode = 324564;
            PendingIntent restartIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // The alarm fires about 500 ms later in wall-clock time, after the process has exited
            // below.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent);
            // When restart is true the context must be an Activity, or this cast throws
            // ClassCastException.
            Activity currentActivity = (Activity)context;
            currentActivity.setResult(NuoActivityGame.RESULT_CLOSED, new Intent());
            currentActivity.finish();
        }
        // The process exits in both cases; without restart no relaunch is scheduled.
        System.exit(0);
    }

    public static String getGoogleEmail(Context context)
    {
        AccountManager accountManager = AccountManager.get(context);
        // Accounts are tried in three passes, each taking the first match: a gmail.com address,
        // then any email-shaped name on a com.google account, then any email-shaped name; if none
        // match, the literal empty is returned.
        Account[] allAccounts = accountManager.getAccounts();
        String result = "";
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        // matches() checks the whole name, so at least one character must come before @gmail.com.
        Pattern gmailPattern = Pattern.compile("(.)+\\@gmail\\.com");
        for (Account account : allAccounts)
        {
            if(pattern.matcher(account.name).matches() && gmailPattern.matcher(account.name).matches())
            {
                result = account.name;
                break;
            }
        }
        if(result.isEmpty())
        {
            // try again this time getting any email match, we will use the first one with a google type
            for (Account account : allAccounts)
            {
                if(pattern.matcher(account.name).matches() && "com.google".equals(account.type))
                {
                    result = account.name;
                    break;
                }
            }
        }
        if(result.isEmpty())
        {
            for (Account account : allAccounts)
            {
                if(pattern.matcher(account.name).matches())
                {
                    result = account.name;
                    break;
                }
            }
        }
        if(result.isEmpty())
        {
            result = "empty";
        }
        return result;
    }

    public static String getUserInfo(Context context, boolean returnAsString, boolean returnEmpty)
    {
        String result = "empty";
        try
        {
            // returnEmpty puts empty in place of the account email in both forms and skips the
            // account lookup.
            if(returnAsString)
            {
                // Produces email:model:osName-osNumber:deviceId, e.g. empty:<model>:P-9:<id> for
                // returnEmpty on SDK 28.
                result = String.format("%s:%s:%s-%s:%s", returnEmpty ? "empty" : getGoogleEmail(context), getHardwareName(), getOsVersionName(), getOsVersionNumber(), getDeviceHardwareID());
            }
            else
            {
                JSONObject task = new JSONObject();
                task.put("email", returnEmpty ? "empty" : getGoogleEmail(context));
                task.put("deviceID", getDeviceHardwareID());
                task.put("deviceName", getHardwareName());
                task.put("osVersion", getOsVersionNumber());
                task.put("osName", getOsVersionName());
                result = task.toString();
            }
        }
        catch (JSONException e)
        {
            // Only the JSON branch can throw here; on failure the empty default is returned.
            NuoLog.reportError("Error gathering user data.", e);
        }
        return result;
    }
}
