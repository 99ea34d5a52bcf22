/*
 * Starts a web payment. The fee is checked first, and the callback is kept in a static field. The
 * order is copied into the shared PaySession params, with an MD5 sign built when none is given,
 * and the orientation is set from viewtype. WebPayActivity is then launched from the stored
 * activity. Results come back later through the static notifyResult, which the payment components
 * call; PaySession.finishAll drops the callback afterwards.
 */
package com.quadania.websdk.payment.model;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.quadania.websdk.payment.ui.WebPayActivity;
import com.quadania.websdk.payment.util.Md5Util;
import com.quadania.websdk.payment.util.PaySession;

public class PaymentManager {

	private static PaymentManager instance = new PaymentManager();
	private Activity activity;
	
	
	
	private PaymentManager() {
		
	}
	
	public static PaymentManager getInstance(){       
        if(instance==null) return new PaymentManager();
        return instance;
     }
	
	public void setActivity(Activity activity){
		this.activity = activity;
	}

	/**
	 * Only the most recent pay call's callback is kept, so a second pay replaces the first.
	 */
	public static PayCallback callback;
	
	

	public void pay(PayOrder payOrder, PayCallback payCallBack){
		// An empty, blank or non-numeric fee reports 20 synchronously and returns before the
		// session is touched. For example, "12.5" passes, while "abc" fails Float.valueOf.
		if (payOrder.getFee() == null || payOrder.getFee().trim().equals("")){
			payCallBack.onResult(20, new PayResult());
			return;
		}
		try{
			Float.valueOf(payOrder.getFee());
		}catch (Exception e) {
			payCallBack.onResult(20, new PayResult());
			return;
		}
		callback = payCallBack;
		
		PaySession session = PaySession.getInstance();
		// Clearing first stops optional keys from an earlier order, such as subject, from carrying
		// over into this one.
		session.clearParams();
		session.putParam("appid", payOrder.getAppId());
		session.putParam("fee", payOrder.getFee());
		if (!TextUtils.isEmpty(payOrder.getNotify())) {
			session.putParam("notify", payOrder.getNotify());
		}
		session.putParam("order3rd", payOrder.getOrder3rd());
		session.putParam("pid", payOrder.getPid());
		session.putParam("timestamp", payOrder.getTimestamp());
		// Without a given sign, the MD5 input is a query string with keys in alphabetical order.
		// subject and paypeople are added only if non-empty. For example, with an empty extra and
		// no optional fields it reads
		// "appid=a&fee=1&notify=n&order3rd=o&pid=p&ter=android&timestamp=t&uid=u&v=1&viewtype=2".
		if(TextUtils.isEmpty(payOrder.getSign())){
			String subject = "";
			if(!TextUtils.isEmpty(payOrder.getSubject())){
				subject = "&subject="+payOrder.getSubject();
			}
			String paypeople = "";
			if(!TextUtils.isEmpty(payOrder.getPaypeople())){
				paypeople = "&paypeople="+payOrder.getPaypeople();
			}
			String sign = "appid="+payOrder.getAppId()+"&fee="+payOrder.getFee()+"&notify="+payOrder.getNotify()
							+"&order3rd="+payOrder.getOrder3rd()+paypeople+"&pid="+payOrder.getPid()+subject
							+"&ter=android&timestamp="+payOrder.getTimestamp()+"&uid="+payOrder.getUid()+"&v="+payOrder.getVersion()
							+"&viewtype="+payOrder.getViewType()+payOrder.getExtra();
			session.putParam("sign", Md5Util.md5(sign));
		}else{
			session.putParam("sign", payOrder.getSign());
		}
		if(!TextUtils.isEmpty(payOrder.getSubject())){
			session.putParam("subject", payOrder.getSubject());
		}
		if(!TextUtils.isEmpty(payOrder.getPaypeople())){
			session.putParam("paypeople", payOrder.getPaypeople());
		}
		if(!TextUtils.isEmpty(payOrder.getUid())){
			session.putParam("uid", payOrder.getUid());
		}
		session.putParam("ter", "android");
		session.putParam("v", payOrder.getVersion());
		// "1" sets portrait and "2" sets landscape. Any other value leaves the earlier setting
		// unchanged.
		if("1".equals(payOrder.getViewType())){
			PaySession.getInstance().setLandscape(false);
		}
		if("2".equals(payOrder.getViewType())){
			PaySession.getInstance().setLandscape(true);
		}
		session.putParam("viewtype", payOrder.getViewType());
		callback = payCallBack;
		Intent intent = new Intent(activity, WebPayActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
	
	/**
	 * This is static, so screens and helpers can report without a manager reference. It does
	 * nothing once finishAll has cleared the callback.
	 */
	public static void notifyResult(int code, PayResult payResult){
		if (callback != null) {
			callback.onResult(code, payResult);
		}
	}
}
