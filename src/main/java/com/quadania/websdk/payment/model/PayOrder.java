/*
 * Holds one order's values as strings for PaymentManager.pay. The constructor sets eleven fields.
 * subject and paypeople are the only fields with setters, so every other field stays as
 * constructed.
 */
package com.quadania.websdk.payment.model;

public class PayOrder {
	private String appId;
	private String pid;
	private String timestamp;
	private String extra;
	private String notify;
	private String uid;
	private String fee;
	private String order3rd;
	private String viewType;
	private String version;
	private String sign;
	private String subject;
	private String paypeople;
	
	public String getPaypeople() {
		return paypeople;
	}
	public void setPaypeople(String paypeople) {
		this.paypeople = paypeople;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getVersion() {
		return version;
	}
	public String getViewType() {
		return viewType;
	}
	/**
	 * extra is the fourth parameter, between timestamp and notify, even though it is assigned near
	 * the end.
	 */
	public PayOrder(String appId, String pid, String timestamp, String extra,
			String notify, String uid, String fee, String order3rd,
			String viewType, String version, String sign) {
		this.appId = appId;
		this.pid = pid;
		this.timestamp = timestamp;
		this.notify = notify;
		this.uid = uid;
		this.fee = fee;
		this.order3rd = order3rd;
		this.viewType = viewType;
		this.version = version;
		this.extra = extra;
		this.sign = sign;
	}
	/**
	 * Leaves every field null. pay would then report 20 at once, because fee is null.
	 */
	public PayOrder(){}
	public String getAppId() {
		return appId;
	}
	public String getPid() {
		return pid;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public String getExtra() {
		return extra;
	}
	public String getNotify() {
		return notify;
	}
	public String getUid() {
		return uid;
	}
	public String getFee() {
		return fee;
	}
	public String getOrder3rd() {
		return order3rd;
	}
	public String getSign() {
		return sign;
	}

}
