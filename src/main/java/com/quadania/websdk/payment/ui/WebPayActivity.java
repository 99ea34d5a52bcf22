/*
 * Hosts the web checkout in a full-screen activity whose orientation comes from PaySession. It
 * builds a URL-encoded query from the session parameters plus an is_client flag and loads it into
 * a WebPayView. Parameters the page sends back arrive in PayParamsHandler, which either hands a
 * decoded order string to AlipayPayer or sends a WXAPI pay request through startWeixinPay,
 * offering an APK download when com.tencent.mm is missing. The download dialog, onResume and the
 * double-press back handler report through PaymentManager and close the session activities with
 * finishAll. WebPayView must be created after setContentView because it looks up its views in this
 * layout.
 */
package com.quadania.websdk.payment.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.quadania.websdk.payment.alipay.AlipayPayer;
import com.quadania.websdk.payment.web.WebPayView;
import com.quadania.websdk.payment.model.PayResult;
import com.quadania.websdk.payment.model.PaymentManager;
import com.quadania.websdk.payment.util.ApkDownloader;
import com.quadania.websdk.payment.util.Logger;
import com.quadania.websdk.payment.util.OrderParser;
import com.quadania.websdk.payment.util.PaySession;
import com.quadania.websdk.payment.util.ResourceUtils;

import java.net.URLEncoder;
import java.util.Map;

public class WebPayActivity extends Activity {

	private WebPayView payView;
	private long lastBackTime = 0;
	private Map<String, String> params;
	/**
	 * Set just before the WXAPI request is sent, so the next onResume, on coming back from the
	 * other app, reports code 50 and closes the session.
	 */
	private boolean weixinPaying = false;
	private IWXAPI wxApi;
	/**
	 * Read once in onCreate; onPayParams also uses it to decide whether session state 10 is set
	 * before the wxpay request.
	 */
	private boolean landscape;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {
			landscape = PaySession.getInstance().getLandscape();
			if (landscape)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(ResourceUtils.getLayoutId(this,
				"gsdkweb_web"));
			// Registered so that PaySession.finishAll can close this activity together with the
			// rest of the flow.
			PaySession.getInstance().addActivity(this);
			payView = new WebPayView(this);
			payView.setResultListener(new PayParamsHandler());
			Map<String, String> map = PaySession.getInstance().getParams();
			try {
				if (isAlipayInstalled(this)) {
					map.put("is_client", "1");
				} else {
					map.put("is_client", "0");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in the package check counts as not installed.
				map.put("is_client", "0");
			}
			// Each pair is appended as key=value& with the value URL-encoded in UTF-8, and the
			// last character is then cut. For example, {amount:"1 2"} gives "?amount=1+2&", which
			// becomes "?amount=1+2". An empty map leaves "?", which becomes an empty string. A
			// null value throws, and the outer catch then skips loading the page.
			String query = "?";
			for (String key: map.keySet()) {
				query += key + "=" + URLEncoder.encode(map.get(key), "UTF-8") + "&";
			}
			query = query.substring(0, query.length() - 1);
			Logger.getInstance().log(landscape + "----------> " + query);
			// State 10 is set by the landscape wxpay path; when the session is already in that
			// state, no page is loaded.
			if (PaySession.getInstance().getState() != 10) {
				String url = getString(ResourceUtils.getStringId(
					this, "base_url"));
				payView.loadUrl(url + query);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * NameNotFoundException is the only sign of absence, so in that case the flag stays false.
	 */
	private boolean isPackageInstalled(String pkg) {
		boolean installed = false;
		try {
			getPackageManager().getPackageInfo(pkg,
					PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	private void showDownloadDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
									 int which) {
						dialog.dismiss();
						ApkDownloader apkDownloader = new ApkDownloader(WebPayActivity.this);
						// params is the map last received by onPayParams; only the %3A and %2F
						// escapes are turned back into ':' and '/' before ApkDownloader gets the
						// URL.
						String url = params.get("download").replaceAll("%3A", ":").replaceAll("%2F", "/");
						apkDownloader.startDownload(url);
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
							 int which) {
				// Declining the install reports code 50 with the session's order3rd, then closes
				// every session activity.
				PayResult payResult = new PayResult();
				payResult.setOrder3rd(PaySession.getInstance().getParam("order3rd"));
				payResult.setMessage("取消安装插件");
				PaymentManager.notifyResult(50, payResult);
				dialog.dismiss();
				PaySession.getInstance().finishAll();
			}
		});
		builder.show();
	}

	public class PayParamsHandler implements WebPayView.PayParamsListener {

		@Override
		public void onPayParams(Map<String, String> map) {
			try {
				// Kept in the field so that startWeixinPay and the download dialog later read the
				// same map.
				params = map;
				if ("alipay.dut"
						.equals(params.get("schemename"))) {
					String orderInfo = params.get("alipaystr");
					if (orderInfo != null && orderInfo.length() > 0) {
						// alipaystr is Base64; its decoded bytes, read in the platform charset,
						// form the order string given to AlipayPayer.
						AlipayPayer alipayPayer = new AlipayPayer(WebPayActivity.this, new String(Base64.decode(orderInfo, Base64.DEFAULT)));
						alipayPayer.pay();
					} else {
						Toast.makeText(WebPayActivity.this, "请重新尝试", Toast.LENGTH_LONG).show();
					}
				} else if ("wxpay".equals(params
						.get("schemename"))) {
					Logger.getInstance().log(
							"------------weixin start");
					if (isPackageInstalled("com.tencent.mm")) {
						if (landscape) {
							// onCreate checks this state before loading the page.
							PaySession.getInstance().setState(10);
						}
						startWeixinPay();
					} else {
						showDownloadDialog("没有微信客户端,请先下载安装");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void handleBackPress() {
		try {
			// lastBackTime starts at 0, so the first press always shows the toast. For example,
			// presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms show the toast
			// twice.
			if (System.currentTimeMillis() - lastBackTime > 2000) {
				Toast.makeText(WebPayActivity.this, "再按一次  退出支付", Toast.LENGTH_LONG).show();
				lastBackTime = System.currentTimeMillis();
			} else {
				PayResult payResult = new PayResult();
				payResult.setOrder3rd(PaySession.getInstance().getParam("order3rd"));
				payResult.setMessage("中途退出");
				PaymentManager.notifyResult(50, payResult);
				PaySession.getInstance().finishAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, and only its first ACTION_DOWN counts, not auto-repeats; other
		// keys get the default handling.
		boolean result = true;
		int keyAction = event.getAction();
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (keyAction == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				handleBackPress();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		// onResume also runs at first start, while the flag is still false, so only a return after
		// sendReq reports code 50 and ends the flow.
		if (weixinPaying) {
			Logger.getInstance().log(
					"---------onResume---weixin package");
			PaymentManager.notifyResult(
					50, new PayResult());
			PaySession.getInstance().finishAll();
		}
		super.onResume();
	}

	private void startWeixinPay() {
		String orderInfo = params.get("wxstr");
		Logger.getInstance().log(
				"------------weixin package");
		if (orderInfo != null && orderInfo.length() > 0) {
			String wxStr = new String(Base64.decode(orderInfo,
					Base64.DEFAULT));
			// wxstr decodes to text that OrderParser splits into the fields copied into PayReq.
			Map<String, String> map = OrderParser.parse(wxStr);
			wxApi = WXAPIFactory.createWXAPI(WebPayActivity.this, null);
			wxApi.registerApp(map.get("appid"));
			PayReq req = new PayReq();
			req.appId = map.get("appid");
			req.partnerId = map.get("partnerid");
			req.prepayId = map.get("prepayid");
			req.nonceStr = map.get("noncestr");
			req.timeStamp = map.get("timestamp");
			req.packageValue = map.get("package");
			req.sign = map.get("sign");
			// Set before sendReq so that onResume treats the next resume as the end of the
			// payment.
			weixinPaying = true;
			PaySession.getInstance().setAppId(map.get("appid"));
			wxApi.sendReq(req);

		} else {
			Toast.makeText(WebPayActivity.this, "订单失效，请退出重新尝试",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same check as isPackageInstalled, for the Alipay client package; onCreate uses it to set
	 * is_client.
	 */
	public boolean isAlipayInstalled(Context context) {
		boolean installed = false;
		try {
			PackageInfo pk = context.getPackageManager().getPackageInfo(
					"com.eg.android.AlipayGphone", PackageManager.GET_META_DATA); // 判断支付宝是否安装
			if (pk != null) {
				installed = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}
}
