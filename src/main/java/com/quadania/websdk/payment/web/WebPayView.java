package com.quadania.websdk.payment.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.quadania.websdk.payment.model.PayResult;
import com.quadania.websdk.payment.model.PaymentManager;
import com.quadania.websdk.payment.util.Logger;
import com.quadania.websdk.payment.util.NetworkUtils;
import com.quadania.websdk.payment.util.PaySession;
import com.quadania.websdk.payment.util.ResourceUtils;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class WebPayView {
	private Activity activity;
	private WebView webView;
	private LinearLayout loadingLayout;
	private PayParamsListener resultListener;
	/**
	 * Latched to true once the jdpay page starts loading; after that, a start of the paylist page
	 * ends the flow with code 50.
	 */
	private boolean jdPayStarted = false;
	/**
	 * Looks up its views by resource name, so the activity's content view must already be set.
	 */
	public WebPayView(Activity activity){
		this.activity = activity;
		webView = (WebView) activity
				.findViewById(ResourceUtils.getViewId(activity,
				"webView"));
		this.loadingLayout = (LinearLayout) activity
				.findViewById(ResourceUtils.getViewId(activity,
						"ll_loading_dialog"));
		setupWebView();
	}
	
	private void setupWebView() {
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings settings = webView.getSettings();
		settings.setUserAgentString("User-Agent: MQQBrowser/26 Mozilla/5.0 (Linux; U; Android 2.3.7; zh-cn; MB200 Build/GRJ22; CyanogenMod-7) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
		settings.setRenderPriority(RenderPriority.HIGH);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Raises the WebView's current minimum font size by 8.
		settings.setMinimumFontSize(settings.getMinimumFontSize() + 8);
		settings.setAllowFileAccess(false);
		settings.setTextSize(TextSize.NORMAL);
		// Exposes this object to page scripts as window.giant; scripts can call only the
		// @JavascriptInterface methods.
		webView.addJavascriptInterface(this, "giant");
		
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress >= 100)
					Logger.getInstance().log("-----web load finish ------> " +newProgress);
				super.onProgressChanged(view, newProgress);
			}
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult jsResult) {
				// Shows the page's alert as a native dialog that is not cancelable and whose key
				// listener consumes every key, so back cannot dismiss it. Only the OK button
				// confirms jsResult, which releases the page's blocked alert call. Returning true
				// suppresses the default alert.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				builder.setMessage(message).setPositiveButton("确定",
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								jsResult.confirm();
							}
						});
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {

						return true;
					}

				});
				builder.setCancelable(false);
		
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient(){

			// Always returns true, so the WebView never navigates on its own; each URL is either
			// dispatched here or reloaded through loadUrlOrFallback.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.getInstance().log("-------------->" + url);
				// Alipay startapp links are consumed even when the client is missing; a startapp
				// link with any other scheme falls through to the checks below.
				if (url.contains("platformapi/startapp")) {
					if (url.startsWith("alipays")) {
						try {
							if (isAlipayInstalled(activity)) {
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
								activity.startActivity(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					} else if (url.startsWith("intent")) {
						if (isAlipayInstalled(activity)) {
							try {
								Intent intent = Intent.parseUri(url,
										Intent.URI_INTENT_SCHEME);
								// Adding BROWSABLE and clearing the component and selector makes
								// the parsed intent resolve only by its action, data and
								// categories.
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setComponent(null);
								intent.setSelector(null);
								// A request code of -1 asks for no result.
								activity.startActivityIfNeeded(intent, -1);
							} catch (URISyntaxException e) {
								e.printStackTrace();
							}
							return true;
						}
						return true;
					}
				}
				if (url.contains("pay://plugin.checkout.example/?arg=")) {
					loadingLayout.setVisibility(View.GONE);
					// The Base64 argument is the text after the first '=' of the URL, up to any
					// later '='; it decodes to an &-joined key=value list.
					String params = url.split("=")[1];
					String data = new String(Base64.decode(params, Base64.DEFAULT));
					Logger.getInstance().log("------------> " + data);
					Map<String, String> map = parseParams(data);
					if (resultListener != null)
						resultListener.onPayParams(map);
				} else if (url != null && url.startsWith("pay://close.checkout.example")) {
					PayResult payResult = new PayResult();
					payResult.setOrder3rd(PaySession.getInstance().getParam("order3rd"));
					if (url.contains("result=success") || url.contains("respCode=0000")) {
						payResult.setMessage("支付成功");
						PaymentManager.notifyResult(10, payResult);
					} else if (url.trim().equals("pay://close.checkout.example") || url.trim().equals("pay://close.checkout.example/")){
						payResult.setMessage("退出支付");
						PaymentManager.notifyResult(50, payResult);
					} else {
						payResult.setMessage("支付失败");
						PaymentManager.notifyResult(20, payResult);
					}
					PaySession.getInstance().finishAll();
				} else {
					loadUrlOrFallback(view, url);
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hidden when each page finishes; onPageStarted shows it again for the next page.
				loadingLayout.setVisibility(View.GONE);
				Logger.getInstance().log("onPageFinished------------> " +url);
				super.onPageFinished(view, url);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				loadingLayout.setVisibility(View.VISIBLE);
				Logger.getInstance().log("onPageStarted------------> " +url);
				
				if ("https://m.jdpay.com/wepay/web/pay".equals(url.trim()) && !jdPayStarted) {
					jdPayStarted = true;
				}
				
				if (jdPayStarted && "http://store.checkout.example/app/paylist".equals(url.trim())) {
					PaymentManager.notifyResult(50, new PayResult());
					PaySession.getInstance().finishAll();
				}
				super.onPageStarted(view, url, favicon);
			}
		}
		);	
	}

	public void loadUrl(String url) {
		loadUrlOrFallback(webView, url);
	}

	private void loadUrlOrFallback(WebView view, String url) {
		// When offline, the bundled asset default.html is shown instead of the requested URL.
		if (NetworkUtils.isNetworkAvailable(activity)) {
			view.loadUrl(url);
		} else {
			Logger.getInstance().log("-------------------> no web ");
			view.loadUrl("file:///android_asset/default.html");
		}
	}
	
	public void setResultListener(PayParamsListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Splits on '&', then on the first '=' only, so "a=1&b=x=y" gives {a=1, b=x=y}. A repeated key
	 * keeps its last value. A pair with no '=' throws ArrayIndexOutOfBoundsException to the
	 * caller.
	 */
	public Map<String, String> parseParams(String data){
		Map<String, String> map = new HashMap<String, String>();
		String[] array = data.split("&");
		for (String s: array) {
			String[] t = s.split("=", 2);
			map.put(t[0], t[1]);
		}
		return map;
	}
	
	/**
	 * Same package check as WebPayActivity.isAlipayInstalled; NameNotFoundException leaves the
	 * result false.
	 */
	public boolean isAlipayInstalled(Context context){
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
	
	public interface PayParamsListener {
		public void onPayParams(Map<String, String> map);
	}
	
	/**
	 * JavaScript interface calls arrive off the UI thread, so both loading methods post their
	 * visibility change with runOnUiThread.
	 */
	@JavascriptInterface
	public void showLoading() {
		try {
			activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.VISIBLE);
					}
				});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void closeLoading() {
		try {
			activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingLayout.setVisibility(View.GONE);
					}
				});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called by page scripts; reports code 70 and closes the session activities.
	 */
	@JavascriptInterface
	public void reRecharge() {
		PaymentManager.notifyResult(70, new PayResult());
		PaySession.getInstance().finishAll();
	}
}
