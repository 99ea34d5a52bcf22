/*
 * Data holder for a payment order, written and read through plain accessors with no validation.
 * Some fields start with defaults: a currency label, pay type 1 and empty strings for the device
 * and order fields. The others stay null or 0 until set.
 */
package com.quadania.sdk.core;

import org.json.JSONObject;

/**
 * 订单信息
 */
public final class OrderInfo {

    /**
     * Default currency label, used unless changed by code outside the accessors shown.
     */
    private String currencyName = "钻石";
    private int payType = 1;
    private String subject = "";
    private String osType = "";
    private String model = "";
    private String imei = "";
    private String osVersion = "";
    private String orderId = "";
    /**
     * Starts at 0 until setAmount is called.
     */
    private int amount;
    private String appId;
    private String userId;
    private String sign;
    private String productName;
    private String vendorAccessToken = null;
    /**
     * Stored and returned by reference, so later changes to the caller's object show through
     * getExtras.
     */
    private JSONObject extras;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getProductName() {
        return productName;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public String getVendorAccessToken() {
        return vendorAccessToken;
    }
}
