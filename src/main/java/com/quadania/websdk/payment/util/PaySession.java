/*
 * Process-wide state for one payment, shared by PaymentManager and the payment components. It
 * holds the current order's params, the activities to close, a state value and the orientation.
 * finishAll ends the session: it finishes every registered activity, clears the params, resets
 * state to 0 and drops PaymentManager's callback.
 */
package com.quadania.websdk.payment.util;

import android.app.Activity;

import com.quadania.websdk.payment.model.PaymentManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PaySession {
	private static PaySession instance = new PaySession();
	private List<Activity> activities = new LinkedList<Activity>();
	private Map<String, String> params = new HashMap<String, String>();
	private int state;
	/**
	 * This is null until pay sees viewtype "1" (false) or "2" (true).
	 */
	private Boolean landscape;
	private String appId;
	
	private PaySession(){}
	
	public static PaySession getInstance(){
		return instance;
	}
	
	public void addActivity(Activity activity){
		this.activities.add(activity);
	}
	
	/**
	 * Call this only after the result has been reported, because it clears the params and the
	 * callback that reporting reads.
	 */
	public void finishAll(){
		for (Activity activity : this.activities) {
			activity.finish();
		}
		this.params.clear();
		this.state = 0;
		PaymentManager.callback = null;
	}
	
	public void clearParams(){
		this.params.clear();
	}
	
	public void putParam(String name, String value){
		this.params.put(name, value);
	}
	
	public String getParam(String name){
		return this.params.get(name);
	}
	
	/**
	 * Returns the live map, so a caller's changes alter the session's params.
	 */
	public Map<String, String> getParams(){
		return this.params;
	}
	
	
	public Boolean getLandscape() {
		return landscape;
	}

	public void setLandscape(Boolean landscape) {
		this.landscape = landscape;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
