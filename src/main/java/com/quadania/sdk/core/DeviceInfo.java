/*
 * Holds one process-wide record of app and device facts that the collector fills and other code
 * reads back through getters. Every field starts with a placeholder, and the placeholder remains
 * wherever collection cannot obtain a real value. Setters store whatever they are given without
 * checks, so a null from the platform replaces the placeholder.
 */
package com.quadania.sdk.core;

/**
 * 设备信息
 */
public final class DeviceInfo {

    /**
     * Created lazily by getInstance and then shared, so every caller reads and writes the same
     * fields.
     */
    private static DeviceInfo instance = null;

    private String packageName = "unknown";
    private int versionCode = 0;
    private String versionName = "unknown";
    private String language = "default";
    /**
     * Whole hours as a string, in the form the collector writes.
     */
    private String timeZone = "8";
    private String osVersion = "unknown";
    private int sdkVersion = 0;
    private String model = "unknown";
    private String operator = "unknown";
    /**
     * Kept when the telephony service returns no device id.
     */
    private String imei = "000000000000000";
    /**
     * Height first, then width, matching the collector's order; the collector writes "unknown" if
     * it cannot read the display.
     */
    private String screenResolution = "320*480";
    /**
     * Latitude and longitude hold Double.toString output once a location is found.
     */
    private String latitude = "0";
    private String longitude = "0";
    private String ip = "0.0.0.0";
    /**
     * Kept when the Wi-Fi MAC is null or empty.
     */
    private String mac = "00:00:00:00:00:00";
    private String reserved = "0";

    private DeviceInfo() {
    }

    /**
     * Synchronized, so two threads calling this for the first time still create only one instance.
     */
    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
