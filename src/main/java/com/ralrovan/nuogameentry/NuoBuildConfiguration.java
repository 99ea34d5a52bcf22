package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.content.res.Resources;

/**
 * The build's configuration, read from the app's resources. startup fills every field, so it runs
 * before any field is read.
 */
public class NuoBuildConfiguration
{
    public static enum Storefront
    {
        GOOGLE,
        SAMSUNG,
        AMAZON,
        GIANT
    }

    /** The store whose billing the game uses. */
    public static Storefront STOREFRONT;

    /** The store the build is published on. */
    public static Storefront TRUE_STOREFRONT;

    public static boolean INSTALL_ASSETS;
    public static boolean IS_DISTRIBUTION;
    public static boolean ENABLE_GOOGLE_PLAY_LOGIN;
    public static boolean ENABLE_GOOGLE_PLAY_VERSION_CHECK;

    public static String[] REQUIRED_PERMISSIONS;
    public static String[] SHARED_LIBRARY_RESOURCES;

    public static String adjust_app_id;

    public static int splash_background;
    public static int app_icon;
    public static int system_icon;

    public static void startup(Activity activity)
    {
        Resources resources = activity.getResources();

        STOREFRONT = Storefront.valueOf(resources.getString(R.string.storefront));
        TRUE_STOREFRONT = Storefront.valueOf(resources.getString(R.string.true_storefront));
        INSTALL_ASSETS = resources.getBoolean(R.bool.install_assets);
        IS_DISTRIBUTION = resources.getBoolean(R.bool.is_distribution);
        ENABLE_GOOGLE_PLAY_LOGIN = resources.getBoolean(R.bool.enable_google_play_login);
        ENABLE_GOOGLE_PLAY_VERSION_CHECK = resources.getBoolean(R.bool.enable_google_play_version_check);
        REQUIRED_PERMISSIONS = resources.getStringArray(R.array.required_permissions);
        SHARED_LIBRARY_RESOURCES = resources.getStringArray(R.array.shared_libraries);
        adjust_app_id = resources.getString(R.string.adjust_app_id);
        splash_background = R.layout.splash_background;
        app_icon = R.drawable.app_icon;
        system_icon = R.drawable.system_icon;
    }

    /**
     * The fields hold plain values only, which the next activity's startup reads again, so there
     * is nothing to release.
     */
    public static void shutdown()
    {
    }
}
