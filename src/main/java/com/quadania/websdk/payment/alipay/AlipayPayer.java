/*
 * Runs an Alipay PayTask on a background thread and posts the raw result string to a Handler. The
 * Handler maps the status to a payment module code, reports it through PaymentManager.notifyResult
 * and then ends the pay session.
 */
package com.quadania.websdk.payment.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.quadania.websdk.payment.model.PayResult;
import com.quadania.websdk.payment.model.PaymentManager;
import com.quadania.websdk.payment.util.Logger;
import com.quadania.websdk.payment.util.PaySession;

public class AlipayPayer {
	private String orderInfo;
	private Activity activity;
	public AlipayPayer(Activity activity, String orderInfo) {
		this.activity = activity;
		this.orderInfo = orderInfo;
	}
	
	/**
	 * This uses the no-argument constructor, so the Handler binds to the looper of the thread that
	 * constructs this object. Build the payer on a thread with a looper, normally the UI thread.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					AlipayResult result = new AlipayResult((String) msg.obj);
					Logger.getInstance().log(result);
					
					String status = result.resultStatus;
					PayResult r = new PayResult();
					String order3rd = PaySession.getInstance().getParam("order3rd");
					r.setOrder3rd(order3rd);
					// Status 9000 maps to 10, 8000 to 60 and 6001 to 50; any other status maps to
					// 20. order3rd comes from the session, so the session must still hold the
					// params that pay stored.
					if (TextUtils.equals(status, "9000")) {
						PaymentManager.notifyResult(10, r);
					} else if (TextUtils.equals(status, "8000")) {
						PaymentManager.notifyResult(60, r);
					} else if (TextUtils.equals(status, "6001")) {
						PaymentManager.notifyResult(50, r);
					} else {
						PaymentManager.notifyResult(20, r);
					}
					// finishAll clears the params and the callback, so it has to run after
					// notifyResult.
					PaySession.getInstance().finishAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};
	
	public void pay() {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {

				PayTask alipay = new PayTask(activity);

				// PayTask.pay blocks until the Alipay flow ends. Its result goes back as message 1
				// for the handler.
				String result = alipay.pay(orderInfo, true);

				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				resultHandler.sendMessage(msg);
			}
		};

		// 必须异步调用
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}
}
