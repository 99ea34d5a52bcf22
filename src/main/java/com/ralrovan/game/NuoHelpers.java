/*
 * Gathers device, locale, display, account and advertising-ID details for the game and its native
 * library, and wraps toasts, error reports, logging and forced restarts. onCreate must run first:
 * it builds the single instance holding the current Activity, and the static getters read context
 * through it. Most getters catch the NullPointerException raised when that instance or its
 * Activity is missing and return a fixed fallback. Building the instance also starts a background
 * fetch of the advertising ID, which is stored for getAdvertisingID and passed to native code once
 * it arrives.
 */
package com.ralrovan.game;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one instance in mSingleton, so the Activity and the progress dialog kept here are shared
 * by every static call.
 */
public class NuoHelpers {

    /// Constants
    private static final boolean ENABLE_INFO = true;
    /**
     * Smallest-width cut-off in dp: screens narrower than this count as phones in getDeviceType.
     */
    private static final int SMALLEST_TABLET_DP = 605;
    /**
     * With this false, log writes nothing, whatever ENABLE_INFO is.
     */
    private static final boolean LOG_ENABLED = false;
    private static final boolean DEVICE_TYPE_BASED_ON_DP = true;

    /**
     * Unlike most getters here, a call before onCreate is not caught and throws a
     * NullPointerException.
     */
    public static Context getApplicationContext() {
        return mSingleton.getContext().getApplicationContext();
    }

    // Unlike getApplicationcontext this returns the activity context. UIs need this!
    private Activity getContext() {
        return mActivity;
    }

    public static float getDPI(){
        return getDPIIMPL();
    }

    // ADD ID
    public static String getAdvertisingID() {
        // Until the background fetch stores adIdInfo, getId is called on null, the exception is
        // caught and this placeholder is returned.
        String result = "UNKNOWN_ADVERTISING_ID";
        try{
            result = adIdInfo.getId();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        return result;
    }

    public static int getApkVersion(Context context) {
        int versionCode = 0;
        try{
            // Falls back to 0 when the package manager cannot find this app's own package name.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch(PackageManager.NameNotFoundException ex){
            reportError("Unable to retrieve APK version", ex);
        }
        return versionCode;
    }

    public static String getDeviceHardwareID() {
        return getDeviceHardwareIDIMPL();
    }

    public static String getDeviceGpuID(){
        // Null until something assigns mDeviceGpuRenderer.
        return mDeviceGpuRenderer;
    }

    public static String getHardwareName() {
        return getHardwareNameIMPL();
    }

    public static String getOsVersionName() {
        return getOsVersionNameIMPL();
    }

    public static String getOsVersionNumber() {
        return getOsVersionNumberIMPL();
    }

    public static float getScreenDiagonal() {
        return getScreenDiagonalIMPL();
    }

    public static int getSmallestScreenWidthDp() {
        return getSmallestScreenWidthDpIMPL();
    }

    public static String getUserInfo(Context context, boolean asStorageString, boolean hideEmail){
        // With asStorageString the result is a colon-separated string, otherwise a JSON object;
        // hideEmail puts "empty" in place of the account email.
        return getUserInfoIMPL(context, asStorageString, hideEmail);
    }

    public static void toast(String message) {
        toastIMPL(message);
    }

    public static void reportErrorNative(String title){
        // Sends the title alone, with no exception message appended.
        reportErrorIMPL(title, null);
    }
    public static void reportError(String title, Exception ex){
        reportErrorIMPL(title, ex);
    }

    public static void forceClose(Context context, boolean shouldRestart) {
        // The process is always ended; shouldRestart only adds a relaunch scheduled beforehand.
        forceCloseIMPL(context, shouldRestart);
    }

    public static boolean getIsDebuggerRunning() {
        return Debug.isDebuggerConnected();
    }

    public static boolean hasTelephony(){
        return hasTelephonyIMPL();
    }

    public static String getGoogleEmail(Context context){
        return getGoogleEmailIMPL(context);
    }

    public static void onCreate(Activity activity) {
        // The first call builds the instance, which also starts the advertising-ID fetch; later
        // calls keep that instance and fetch nothing again.
        if(mSingleton == null){
            mSingleton = new NuoHelpers(activity);
        }
        else{
            // A later or recreated activity replaces the one kept before, and the dialog made on it.
            mSingleton.mActivity = activity;
            // The dialog is built on an Activity, so a new one is needed whenever the Activity
            // changes.
            mSingleton.mProgressBar = new ProgressDialog(activity);
            mSingleton.mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }

    public static String getCountryCode() {
        // Kept as the result when no instance or Activity exists yet; the caught exception is
        // reported with an empty title.
        String countryCode = "US";
        try{
            final Locale deviceLocale = mSingleton.getContext().getResources().getConfiguration().locale;
            countryCode = deviceLocale.getCountry();
        }catch(NullPointerException ex){ reportError("", ex); }

        return countryCode;
    }

    // Converts the device language into the code used by the game, adding a region suffix where needed.
    public static String getLanguageCode() {
        String languageCode = "en";
        try{
            final Locale deviceLocale = mSingleton.getContext().getResources().getConfiguration().locale;
            // Falls back to "en" when the locale cannot be read.
            languageCode = deviceLocale.getLanguage();
        }catch(NullPointerException ex){ reportError("", ex); }
        String countryCode = getCountryCode();
        // Locale can report Indonesian under the older code "in", so it is mapped to "id".
        if(languageCode.equals("in")){
            languageCode = "id";
        }
        else if(languageCode.equals("zh")){
            // Chinese in Taiwan or Hong Kong gives "zh-HK", in mainland China "zh-Hans", and any
            // other region leaves plain "zh".
            if(countryCode.equals("TW") || countryCode.equals("HK")){
                languageCode = languageCode + "-HK";
            }
            else
            if(countryCode.equals("CN")){
                languageCode = languageCode + "-Hans";
            }
        }
        else
        if(languageCode.equals("pt")){
            // Portuguese in Portugal gives "pt-PT"; Brazil appends an empty string, so it stays
            // "pt", as does any other region.
            if(countryCode.equals("PT")){
                languageCode = languageCode + "-PT";
            }
            else
            if(countryCode.equals("BR")){
                languageCode = languageCode + "";
            }
        }
        return languageCode;
    }

    public static boolean isHighDPI(){
        return isHighDPIIMPL();
    }

    // 1 = phone, 2 = tablet
    public static int getDeviceType(){
        // For example, 600 dp gives 1 and 800 dp gives 2; the 320 dp fallback of
        // getSmallestScreenWidthDpIMPL also gives 1.
        return getSmallestScreenWidthDp() < SMALLEST_TABLET_DP ? 1 : 2;
    }

    /**
     * Implemented in the GameKindred native library, which receives the advertising ID string once
     * the background fetch succeeds.
     */
    private static native void callbackGoogleAdvertisementID(String id);

    public static void logFunctionName(String message){
        // The returned trace starts with the frames of the stack-trace calls and of this method,
        // so a short array means there is no caller frame to report.
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        if (stElements.length < 4) {
            log("logFunctionName(" + message + "): Incorrect stacktrace size!");
        }
        else {
            // The fourth frame is taken as the method that called logFunctionName, and its class,
            // method and line number are logged.
            StackTraceElement e = stElements[3];
            log("logFunctionName(" + message + "): " + e.getClassName() + "::" + e.getMethodName() + ":" + Integer.toString(e.getLineNumber()));
        }
    }

    public static void log(String text){
        // Both flags are compile-time constants, so as set every call returns here.
        if(!LOG_ENABLED || !ENABLE_INFO)return;
        Log.v("NUO", text + '\n');
    }

    /**
     * Set only by onCreate; read by the static getters for context.
     */
    static NuoHelpers mSingleton = null;
    /**
     * Written from the background fetch thread and read by getAdvertisingID; null until a fetch
     * succeeds.
     */
    private static AdvertisingIdClient.Info adIdInfo = null;
    private Activity mActivity = null;
    private ProgressDialog mProgressBar = null;
    static public String mDeviceGpuRenderer = null;

    // Native libraries
    static {
        // Runs once when the class is first initialised, so both libraries are in place before the
        // native methods here can be called.
        System.loadLibrary("fmod");
        System.loadLibrary("GameKindred");
    }

    /**
     * Reached only from the first onCreate call.
     */
    private NuoHelpers(Activity context) {
        mActivity = context;
        forwardGoogleAdvertisingID();
        mProgressBar = new ProgressDialog(mActivity);
        mProgressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    private void forwardGoogleAdvertisingID() {
        // getAdvertisingIdInfo blocks on Google Play services and must not be called on the main
        // thread, hence a separate thread.
        new Thread(new Runnable() {
            public void run() {
                try{
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(NuoHelpers.this.mActivity.getApplicationContext());
                    // The info is stored before the native callback, so getAdvertisingID already
                    // returns the real ID by the time native code hears of it.
                    advertisingIdCallbackFinished(adInfo);
                    callbackGoogleAdvertisementID(adInfo.getId());
                }catch(NullPointerException ex){
                    reportError("Unable to fetch ADD-ID", ex);
                }catch(IllegalStateException ex){
                    reportError("Unable to fetch ADD-ID", ex);
                }catch(GooglePlayServicesRepairableException ex){
                    reportError("Unable to fetch ADD-ID", ex);
                }catch(IOException ex){
                    reportError("Unable to fetch ADD-ID", ex);
                }catch(GooglePlayServicesNotAvailableException ex){
                    reportError("Unable to fetch ADD-ID", ex);
                }catch(SecurityException ex){
                    reportError("Unable to fetch ADD-ID", ex);
                }
            }
        }).start();
    }

    // Stores the advertising ID info returned by getAdvertisingID.
    private static void advertisingIdCallbackFinished(AdvertisingIdClient.Info info) {
        adIdInfo = info;
    }

    private static float getDPIIMPL() {
        float dpi = 0;
        try{
            // From Android N on, the stable device density is used, which does not change with the
            // user's display-size setting; earlier versions read the current metrics. A missing
            // Activity returns 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                DisplayMetrics metrics = mSingleton.getContext().getResources().getDisplayMetrics();
                dpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                Log.v("NUO", "Using stable DPI:" + dpi);
            }
            else{
                DisplayMetrics metrics = mSingleton.getContext().getResources().getDisplayMetrics();
                dpi = metrics.densityDpi;
                Log.v("NUO", "Using dynamic DPI:" + dpi);
            }
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
        return dpi;
    }

    private static String getHardwareNameIMPL() {
        return Build.MODEL;
    }

    private static String getDeviceHardwareIDIMPL() {
        String hardwareID = "ERROR_DEVICE_ID";
        try{
            // Reads the Android ID from secure settings; the placeholder is kept only if getting
            // the context fails.
            hardwareID = Settings.Secure.getString(mSingleton.getContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
        return hardwareID;
    }

    private static String getOsVersionNameIMPL() {
        // Finds the name of the VERSION_CODES constant equal to the running SDK level, so SDK
        // level 23, for example, returns "M".
        Field[] fields = Build.VERSION_CODES.class.getFields();
        for (int i = 0; i < fields.length; ++i) {
            Field field = fields[i];
            String fieldName = field.getName();
            int fieldValue = -1;

            try {
                // The fields are static, so the object passed to getInt is ignored.
                fieldValue = field.getInt(new Object());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return "UNKNOWN_OS_VERSION";
            }

            // Returns the first match in field order; with no match the placeholder below is
            // returned.
            if (fieldValue == Build.VERSION.SDK_INT) {
                return fieldName;
            }
        }
        return "UNKNOWN_OS_VERSION";
    }

    private static String getOsVersionNumberIMPL() {
        return Build.VERSION.RELEASE;
    }

    private static float getScreenDiagonalIMPL() {
        float result = 0.0f;
        DisplayMetrics metrics = null;
        try{
            metrics = mSingleton.getContext().getResources().getDisplayMetrics();
        }catch(NullPointerException ex){
            ex.printStackTrace();
            return result;
        }
        float widthPixels = metrics.widthPixels;
        float heightPixels = metrics.heightPixels;
        // Pixels divided by dots per inch on each axis give inches: 1080 by 1920 pixels at 440 dpi
        // gives about 2.45 by 4.36 inches and a diagonal of about 5.0.
        float widthInches = widthPixels / metrics.xdpi;
        float heightInches = heightPixels / metrics.ydpi;
        result = (float)Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        return result;
    }

    private static int getSmallestScreenWidthDpIMPL()	{
        int result = 320;
        try{
            // 320 is kept if the configuration cannot be read.
            result = mSingleton.getContext().getResources().getConfiguration().smallestScreenWidthDp;
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
        return result;
    }

    private static String getUserInfoIMPL(Context context, boolean asStorageString, boolean hideEmail) {
        String outputJSON = "empty";
        try{
            if (asStorageString) {
                outputJSON = String.format("%s:%s:%s-%s:%s",
                        hideEmail ? "empty" : getGoogleEmail(context),
                        getHardwareName(),
                        getOsVersionName(),
                        getOsVersionNumber(),
                        getDeviceHardwareID());
            }
            else {
                JSONObject userInfoJSON = new JSONObject();
                // A JSONException from any put leaves the result as "empty" after reporting the
                // error.
                userInfoJSON.put("email", hideEmail ? "empty" : getGoogleEmail(context));
                userInfoJSON.put("deviceID", getDeviceHardwareID());
                userInfoJSON.put("deviceName", getHardwareName());
                userInfoJSON.put("osVersion", getOsVersionNumber());
                userInfoJSON.put("osName", getOsVersionName());

                outputJSON  = userInfoJSON.toString();
            }
        } catch (JSONException ex) {
            reportError("Error gathering user data.", ex);
        }
        return outputJSON;
    }

    private static void toastIMPL(String message) {
        try{
            final Activity activity = mSingleton.getContext();
            // Toasts must be shown on the UI thread, so the work is posted there; the message is
            // also sent to Crittercism as a handled exception and logged at error level.
            activity.runOnUiThread(new Runnable() {
                public void run(){
                    Crittercism.logHandledException(new Exception(message));
                    Context context = activity.getApplicationContext();
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(context, message, duration);
                    toast.show();
                    Log.e("NUO",message);
                }
            });
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    private static void reportErrorIMPL(String title, Exception ex) {
        // A non-null exception appends its message: "Unable to retrieve APK version" with message
        // "x" becomes "Unable to retrieve APK version ExceptionMsg:'x'".
        title += ex == null ? "" : String.format(" ExceptionMsg:'%s'", ex.getMessage());

        Crittercism.logHandledException(new Exception(title));
    }

    private static void forceCloseIMPL(Context context, boolean shouldRestart) {
        if (shouldRestart) {
            log("Forcing a full restart.");

            PackageManager packageManager = context.getPackageManager();
            // Rebuilds the launcher intent for this package with a new, cleared task so the
            // relaunch starts fresh.
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            final int PENDING_INTENT_ID = 324564;
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code
            // before this one is made.
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, PENDING_INTENT_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            int RESTART_DELAY = 500;//ms
            // The alarm fires 500 ms after now, by which time System.exit below has ended the
            // process.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY, mPendingIntent);
            // Context must be an Activity here, or the cast throws; it reports RESULT_CLOSED to
            // its caller and finishes.
            Activity activity = (Activity)context;
            activity.setResult(NuoActivityGame.RESULT_CLOSED, new Intent());
            activity.finish();
        }
        System.exit(0);
    }

    private static boolean hasTelephonyIMPL(){
        boolean hasTelephony = false;
        try{
            TelephonyManager tm = (TelephonyManager)mSingleton.getContext().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            // True for any phone type other than none; false also when the context or service
            // cannot be obtained.
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
        return hasTelephony;
    }

    private static boolean isHighDPIIMPL() {
        boolean isHighDPI = false;
        DisplayMetrics metrics = null;
        try{
            metrics = mSingleton.getContext().getResources().getDisplayMetrics();
        }catch(NullPointerException ex){
            ex.printStackTrace();
            return isHighDPI;
        }
        float dpi = metrics.densityDpi;

        // DENSITY_HIGH is 240 dpi, so 160 dpi gives false and 320 dpi gives true.
        return dpi >= DisplayMetrics.DENSITY_HIGH;
    }

    private static String getGoogleEmailIMPL(Context context){
        Account[] accounts = AccountManager.get(context).getAccounts();
        String possibleEmail = "";
        final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Needs at least one character before "@gmail.com", matched against the whole account
        // name.
        final Pattern GMAIL_PATTERN = Pattern.compile("(.)+\\@gmail\\.com");
        final String GOOGLE_ACCOUNT_TYPE = "com.google";

        //Look for gmail
        for (Account account : accounts) {
            // First pass: the first account whose name is both a valid email and a gmail address.
            if (emailPattern.matcher(account.name).matches())
            {
                if(GMAIL_PATTERN.matcher(account.name).matches()){
                    possibleEmail = account.name;
                    break;
                }
            }
        }

        //Backup
        //Look for any google account
        if(possibleEmail.isEmpty())
        for (Account account : accounts) {
            // Second pass: the first valid-email name on an account of type "com.google".
            if (emailPattern.matcher(account.name).matches())
            {
                if(GOOGLE_ACCOUNT_TYPE.equals(account.type)){
                    possibleEmail = account.name;
                    break;
                }
            }
        }

        //Backup
        //Take the first email we get
        if(possibleEmail.isEmpty())
        for (Account account : accounts) {
            // Last pass: the first account name that is any valid email.
            if (emailPattern.matcher(account.name).matches())
            {
                possibleEmail = account.name;
                break;
            }
        }

        // "empty" is returned when no account name passes any of the three checks.
        if(possibleEmail.isEmpty()){
            possibleEmail = "empty";
        }

        return possibleEmail;
    }

    /**
     * Implemented in native code and returns a number supplied by the native library.
     */
    public static native int getRevisionNumber();
}
