/*
 * Adapts the base SDK to the web payment module. Init and login call the base class and then
 * report code 0 through sendMessage at once. The role hooks only delegate and log. When an order
 * is created, the required fields are read from the order's JSON extras into a PayOrder, the
 * inherited activity is handed to the PaymentManager singleton, and payment starts. The callback
 * turns the payment module's result code into a code sent with message 3, and any failure while
 * building or starting the order also sends code -1 with message 3.
 */
package com.quadania.pay.sdk;

import android.util.Log;

import com.quadania.sdk.core.BaseSdk;
import com.quadania.sdk.core.DialogUtil;
import com.quadania.sdk.core.OrderInfo;
import com.quadania.sdk.core.ParamsBuilder;
import com.quadania.sdk.core.ResponseListener;
import com.quadania.websdk.payment.model.PayCallback;
import com.quadania.websdk.payment.model.PayOrder;
import com.quadania.websdk.payment.model.PayResult;
import com.quadania.websdk.payment.model.PaymentManager;

import org.json.JSONObject;

public class ZTLibPaySdk extends BaseSdk {

	@Override
	public int getPlatform() {
		return 1;
	}

	@Override
	protected String getAdapter() {
		return "mztgame";
	}

	@Override
	public void initQuadaNia(String gameid, String appName, boolean isLandScape,
			ResponseListener listener) {
		// The base class runs first. Success is then reported with message 8, and no other setup
		// happens here.
		super.initQuadaNia(gameid, appName, isLandScape, listener);
		DialogUtil.Logger.logDebug("initQuadaNia:gameId=" + gameid+ ",appName=" + appName+"isLandScape="+isLandScape);
		ParamsBuilder builder = new ParamsBuilder();
		builder.code = 0;
		sendMessage(8, builder);
	}

	@Override
	public void loginQuadaNia(String zoneId, String zoneName, boolean isVipServer) {		
		// As with init, login needs no round trip here: code 0 is sent with message 1 right after
		// the base call.
		super.loginQuadaNia(zoneId, zoneName, isVipServer);
		ParamsBuilder pb = new ParamsBuilder();
		pb.code = 0;
		sendMessage(1, pb);
	}

	@Override
	protected void onOrderCreated() {
		// This must run before pay, because pay builds its Intent from this activity and calls
		// startActivity on it.
		PaymentManager.getInstance().setActivity(activity);
		
		OrderInfo orderInfo = getPayOrder();
		try {
			// Every key read with getString or getInt below is required. A missing key throws
			// JSONException, which the catch reports as -1.
			JSONObject info = orderInfo.getExtras();
			String appId = info.getString("appid");
			Log.d("acme", "The apppid is" +appId);
			String pid = info.getString("pid");
			String timestamp = info.getString("timestamp");
			String notify = info.getString("notify");
			String uid = info.getString("uid");
			String fee = info.getString("fee");
			String order3rd = info.getString("order3rd");
			// viewtype is read as an int and turned into a string, so 2 becomes "2".
			// PaymentManager compares that string with "1" and "2" to choose the orientation.
			String viewType = info.getInt("viewtype")+"";
			String version = info.getString("v");
			String sign = info.getString("sign");

			// extra is passed as null. subject and paypeople are optional and are set only when
			// the extras hold them.
			PayOrder payOrder = new PayOrder(appId, pid, timestamp, null,notify, uid, fee, order3rd, viewType, version, sign);
			if(info.has("subject")){				
				payOrder.setSubject(info.getString("subject"));
			}
			if(info.has("paypeople")){				
				payOrder.setPaypeople(info.getString("paypeople"));
			}

			PaymentManager.getInstance().pay(payOrder, new PayCallback() {
				// Code 10 maps to 0, 60 to 1 and 70 to 2. Every other code maps to -1, including
				// 20 for a bad fee or failed download and 50 for a cancel.
				@Override
				public void onResult(int code, PayResult result) {
					// 支付结果码转换为回调结果码
					if (10 == code) {
						ParamsBuilder bd = new ParamsBuilder();
						bd.code = 0;
						sendMessage(3, bd);
					} else if (60 == code) {
						ParamsBuilder bd = new ParamsBuilder();
						bd.code = 1;
						sendMessage(3, bd);
					} else if (70 == code) {
						ParamsBuilder bd = new ParamsBuilder();
						bd.code = 2;
						sendMessage(3, bd);
					} else {
						ParamsBuilder bd = new ParamsBuilder();
						bd.code = -1;
						sendMessage(3, bd);
					}
				}
			});
		} catch (Exception e) {
			// A failure before or during the pay call is reported the same way as an unknown
			// payment result.
			e.printStackTrace();
			ParamsBuilder bd = new ParamsBuilder();
			bd.code = -1;
			sendMessage(3, bd);
		}
	}
	
	@Override
	public void loginOkQuadaNia(String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName) {
		// Role events only delegate and log; no message is sent.
		super.loginOkQuadaNia(roleId, roleName, roleLevel, zoneId, zoneName);
		DialogUtil.Logger.logDebug("roleLevelUpQuadaNia:roleId=" + roleId+ ",roleName=" + roleName+",roleLevel=" + roleLevel+",zoneId=" + zoneId+ ",zoneName=" + zoneName);
	}

	@Override
	public void createRoleQuadaNia(String roleId, String roleName,
			String roleLevel, String zoneId, String zoneName) {
		super.createRoleQuadaNia(roleId, roleName, roleLevel, zoneId, zoneName);
		DialogUtil.Logger.logDebug("roleLevelUpQuadaNia:roleId=" + roleId+ ",roleName=" + roleName+",roleLevel=" + roleLevel+",zoneId=" + zoneId+ ",zoneName=" + zoneName);
	}

	@Override
	public void roleLevelUpQuadaNia(String roleId, String roleName,
			String zoneId, String zoneName, int roleLevel) {
		super.roleLevelUpQuadaNia(roleId, roleName, zoneId, zoneName, roleLevel);
		DialogUtil.Logger.logDebug("roleLevelUpQuadaNia:roleId=" + roleId+ ",roleName=" + roleName+",roleLevel=" + roleLevel+",zoneId=" + zoneId+ ",zoneName=" + zoneName);
	}
}
