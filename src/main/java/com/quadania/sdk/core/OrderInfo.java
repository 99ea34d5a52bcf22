package com.quadania.sdk.core;

import org.json.JSONObject;

/**
 * 订单信息
 */
public final class OrderInfo {

    private String currencyName = "钻石";
    private int payType = 1;
    private String subject = "";
    private String callbackUrl = "";
    private String notifyUrl = "";
    private String remark = "";
    private String extraInfo = "";
    private String orderId = "";
    private int amount;
    private String appId;
    private String userId;
    private String sign;
    private String token;
    private String nonce = null;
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

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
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

    public String getToken() {
        return token;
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
        // Keeps the caller's object itself, so later changes to it show through getExtras.
        this.extras = extras;
    }

    public String getNonce() {
        return nonce;
    }
}
