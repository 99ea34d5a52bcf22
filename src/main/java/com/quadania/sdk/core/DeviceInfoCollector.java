/*
 * Fills the DeviceInfo singleton from the package manager, the locale configuration, build
 * constants, the telephony and Wi-Fi services, display metrics, the last known location and the
 * network interfaces. Each step writes a field only when it gets a usable value, so the other
 * fields keep their placeholders. Inner try blocks let later steps run after one of them fails,
 * while the outer catch stops collection at the first failure in an unguarded step. The location
 * step checks permissions through hasPermission before asking each provider.
 */
package com.quadania.sdk.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.Enumeration;

/**
 * 设备信息收集类
 */
public final class DeviceInfoCollector {
    /**
     * 收集设备信息
     *
     * @param ctx ctx
     */
    public static void collect(Context ctx) {

        DeviceInfo deviceInfo = DeviceInfo.getInstance();

        // An exception in an unguarded step, such as reading the configuration or Build constants,
        // skips every step after it, and the skipped fields keep their earlier values.
        try {
            // packageName
            deviceInfo.setPackageName(ctx.getPackageName());

            // versionCode、versionName
            try {
                // If this lookup fails, versionCode and versionName keep their previous values.
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                deviceInfo.setVersionCode(pi.versionCode);
                deviceInfo.setVersionName(pi.versionName);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // language、timeZone
            Configuration cf = ctx.getResources().getConfiguration();
            // With no configuration or locale, language and timeZone keep their placeholders.
            if (null != cf && null != cf.locale) {
                // locale
                String language = cf.locale.getLanguage();
                if (language == null || language.length() == 0) {
                    language = "en";
                }
                deviceInfo.setLanguage(language);

                // time zone
                Calendar cal = Calendar.getInstance(cf.locale);
                // The raw offset is in milliseconds, and integer division by 3,600,000 truncates
                // toward zero. For example, +5:30 is 19,800,000 ms, which gives "5", and -3:30
                // gives "-3". Daylight saving is not included because this uses the raw offset.
                String timeZone = Integer.toString(cal != null ? cal.getTimeZone().getRawOffset() / (60 * 60 * 1000) : 8);
                deviceInfo.setTimeZone(timeZone);
            }

            // osVersion、sdkVersion、model
            deviceInfo.setOsVersion(Build.VERSION.RELEASE);
            deviceInfo.setSdkVersion(Build.VERSION.SDK_INT);
            deviceInfo.setModel(Build.MODEL);

            // operator、imei、mac
            try {
                TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (null != telephonyManager) {
                    deviceInfo.setOperator(telephonyManager.getNetworkOperatorName());

                    // Without the phone-state permission this call throws, and the shared catch
                    // below then also skips the Wi-Fi MAC step.
                    String imei = telephonyManager.getDeviceId();
                    if (null != imei) {
                        deviceInfo.setImei(imei);
                    }
                }
                // A null Wi-Fi service or connection info throws here, is caught below, and leaves
                // mac unchanged.
                WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                String mac = wifi.getConnectionInfo().getMacAddress();
                if (null != mac && !mac.equals("")) {
                    deviceInfo.setMac(mac);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // screenResolution
            try {
                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                // For example, a display reporting width 1080 and height 1920 gives "1920*1080".
                String screenRes = String.valueOf(dm.heightPixels) + "*" + String.valueOf(dm.widthPixels);
                deviceInfo.setScreenResolution(screenRes);
            } catch (Exception e) {
                // Unlike the other steps, a failure here replaces the placeholder with "unknown".
                deviceInfo.setScreenResolution("unknown");
            }

            // latitude、longitude
            Location last = getLastLocation(ctx);
            if (last != null) {
                deviceInfo.setLatitude(Double.toString(last.getLatitude()));
                deviceInfo.setLongitude(Double.toString(last.getLongitude()));
            }

            // ip
            String ip = getLocalIp();
            if (ip != null && ip.length() > 0) {
                deviceInfo.setIp(ip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测指定权限
     */
    public static boolean hasPermission(Context ctx, String permission) {
        // Returns false when the PackageManager is null or the check throws; the check is made
        // against this app's own package.
        boolean ret = false;
        PackageManager pm = ctx.getPackageManager();
        if (pm != null) {
            try {
                ret = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, ctx.getPackageName()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Returns null when neither provider is permitted, neither has a fix, or the service lookup
     * fails.
     */
    private static Location getLastLocation(Context ctx) {
        Location last = null;
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried first, under the fine-location permission, and the network provider is
            // tried next, under the coarse permission.
            if (hasPermission(ctx, "android.permission.ACCESS_FINE_LOCATION")) {
                last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) {
                    return last;
                }
            }
            if (hasPermission(ctx, "android.permission.ACCESS_COARSE_LOCATION")) {
                last = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (last != null) {
                    return last;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return last;
    }

    /**
     * 获取IP
     */
    public static String getLocalIp() {
        // Returns the first non-loopback IPv4 address in the order the interfaces are listed, or
        // null when there is none or an exception occurs.
        String ip = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface
                    .getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    InetAddress ia = ias.nextElement();
                    if (!ia.isLoopbackAddress() && ia instanceof Inet4Address) {
                        return ia.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip;
    }
}
