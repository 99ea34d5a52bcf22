/*
 * Provides the abstract base that every channel adapter extends. A static newInstance loads a
 * properties asset into a shared ConfigStore, creates the subclass that the asset names, and binds
 * it to the host Activity. After that the game drives the lifecycle, role and payment methods.
 * Zone, role and account values collect in that shared store and are read back later to build
 * order requests. Order creation posts device, account and product fields to the payment domain
 * under a one-at-a-time pay lock, then hands the server order id to the subclass hook. Results
 * reach the game's ResponseListener as numbered messages delivered through a main-looper Handler.
 */
package com.quadania.sdk.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quadania.sdk.http.HttpCallback;
import com.quadania.sdk.http.HttpClient;
import com.quadania.sdk.http.RequestParams;

/**
 * SDK基类，实现该类即意味着对应的平台可以使用。
 */
public abstract class BaseSdk {

	/**
	 * Receives the zone id looked up by getZoneIdforServices. The Bundle always carries the key
	 * zoneid, which holds an empty string when the lookup does not succeed.
	 */
	public interface ZoneIdCallback{
		void onResult(Bundle bundle);
	}

	/**
	 * Shown only by the one-argument payQuadaNia while its order request is in flight.
	 * dismissProgress reads it from both HTTP callbacks.
	 */
	public  ProgressDialog mProgress;
	/**
	 * Single adapter shared by every static accessor. It is set once by newInstance and cleared by
	 * delInstance.
	 */
	private static BaseSdk instance = null;
	/**
	 * Shared key/value store for the properties asset and for game, zone, role and account values.
	 * Each newInstance call replaces it with a fresh store, so values put earlier are dropped.
	 */
	private static ConfigStore userInfo = null;
	/**
	 * Order of the latest payment attempt. It is static so the HTTP callbacks and the handler see
	 * the same object. Each pay or create-order call overwrites it, and the server order id is
	 * written back into it.
	 */
	private static OrderInfo payOrder = null;

	protected Activity activity;
	/**
	 * Assigned together with activity only in newInstance. setActivity changes activity and
	 * currentActivity later but leaves this field on the first Activity.
	 */
	protected Activity rootActivity;
	protected String appName;
	protected boolean landscape;
	/**
	 * Filled by isHasJoinQQGroup only when a config response carries a non-empty key. Until then
	 * it is null, and joinQQGroup uses whatever value it holds.
	 */
	private String qqGroupKey = null;
	private boolean debugMode = false;
	public void setTencentLoginType(int tencentLoginType) {
		this.tencentLoginType = tencentLoginType;
	}

	/**
	 * @return the sdk version
	 */
	public String getSDKVersion() {
		// The same version string is hard-coded into the URL built by requestNetworkConfig, so
		// both places must change together.
		return "4.5.7.1";
	}
	/**
	 * @return the sdk version code
	 */
	public long getSDKVersionCode() {
		return 457L;
	}
	/**
	 * @return the channel sdk version
	 */
	public  String getChannelSDKVersion() {
		return "";
	}
	/**
	 * @return the framework version
	 */
	public String getFrameworkVersion() {
		return "1.0";
	}

	/**
	 * Game callback. A message sent through sendMessage reaches it only when this field is
	 * non-null and the message object is a ParamsBuilder.
	 */
	protected ResponseListener listener = null;
	/**
	 * Guarded by tryLockPay and unlockPay so that at most one order request is pending. It is
	 * reset only inside the HTTP success and failure callbacks.
	 */
	private boolean payInProgress = false;
	/**
	 * Bound to the main looper, so onFinished runs on the UI thread whichever thread called
	 * sendMessage or posted a Runnable.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void dispatchMessage(Message msg) {
			// The default dispatch runs first, so Runnables posted with handler.post still
			// execute. They carry no ParamsBuilder, so the block below skips them.
			super.dispatchMessage(msg);
			if (listener != null && msg.obj instanceof ParamsBuilder) {
				ParamsBuilder params = (ParamsBuilder) msg.obj;
				// For a successful message 1, the device model (URL-encoded as UTF-8), IMEI, IP
				// and MAC are appended before the listener sees the params.
				if (params.code == 0 && 1 == msg.what) {
					try {
						params.put("mobile_type", URLEncoder.encode(DeviceInfo.getInstance().getModel(),
								"UTF-8"));
						params.put("imei", DeviceInfo.getInstance().getImei());
						params.put("ip", DeviceInfo.getInstance().getIp());
						params.put("mac", DeviceInfo.getInstance().getMac());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (params.code == 0 && 3 == msg.what) {
					try {
						params.put("order_id", payOrder.getAppId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.w("GameSdk", "dispatchMessage, what:" + msg.what + ", errcode: " + params.code);
				// Hands over the message number, the result code and the accumulated parameter
				// map, in that order.
				listener.onFinished(msg.what, params.code, params.getParams());
			}
		}
	};

	public void logoutQuadania() {
	}

	/**
	 * 初始化SDK
	 * @param gameId
	 *            游戏ID
	 * @param appName
	 *            应用名称
	 * @param landscape
	 *            是否横屏
	 */
	@SuppressLint("SimpleDateFormat")
	public void initQuadaNia(String gameId, String appName, boolean landscape, ResponseListener listener) {
		// Uses activity for preferences and device collection, so newInstance must already have
		// bound an Activity and created the store. Game and channel ids are kept both in memory
		// and in preferences because requestNetworkConfig rebuilds its URL from the preferences
		// copies.
		Log.d("GameSdk", "init gamesdk");
		Log.d("GameSdk", "The sdk version:"+getSDKVersion()+"----"+"channel SDK version:"+getChannelSDKVersion());

		this.appName = appName;
		this.landscape = landscape;

		this.listener = listener;
		getUserInfo().put("game_id", gameId);
		PrefsCache.putString(activity,"game_id",gameId);
		PrefsCache.putString(activity,"channel_id",String.valueOf(getPlatform()));
		DeviceInfoCollector.collect(activity);

		// 首次运行时LatestVersion为空，此时上报激活
		String localversion = DeviceInfo.getInstance().getVersionName();
		String lastversion = PrefsCache.getString(activity, "LatestVersion");
		if(lastversion != null && lastversion != ""){
			DialogUtil.Logger.logDebug("game latest version: "+lastversion);
		}
		// An empty stored LatestVersion marks a first run. A one-shot activation post is sent with
		// channel, IMEI, MAC and game id, and its response is ignored. firstrun becomes 1 in the
		// store, and the install time and current version are saved, so later launches take the
		// else branch.
		if (lastversion != null &&  lastversion.equals("")) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date(System.currentTimeMillis());
			RequestParams urlParams = new RequestParams();
			urlParams.put("channel", String.valueOf(getPlatform()));
			urlParams.put("imei", DeviceInfo.getInstance().getImei());
			urlParams.put("mac", DeviceInfo.getInstance().getMac());
			urlParams.put("game_id", gameId);
			HttpClient client = new HttpClient();
			DialogUtil.Logger.logDebug("http://stat.gamesdk.example/active?"+urlParams.toString());
			client.post("http://stat.gamesdk.example/active", urlParams, new HttpCallback(){
				@Override
				public void onSuccess(String result) {
					super.onSuccess(result);
				}
			});
			getUserInfo().put("firstrun", "1");
			PrefsCache.putString(activity, "firstInstallTime", sDateFormat.format(date));
			PrefsCache.putString(activity, "LatestVersion", localversion);
		}else{
			// On later runs the stored version is only rewritten when the app's version name
			// differs, for example 1.2 stored and 1.3 running. No activation is sent again.
			if(!PrefsCache.getString(activity, "LatestVersion").equals(localversion)){
				PrefsCache.putString(activity, "LatestVersion", localversion);
			}
		}
	}

	/**
	 * 在Activity的onDestroy中调用
	 */
	public void destroyQuadaNia() {
		Log.d("GameSdk", "onDestroy gamesdk");
	}
	/**
	 * 登陆服时调用，记录区ID和区名
	 * @param zoneId
	 *            区ID
	 * @param zoneName
	 *            区名
	 * @param isVipServer
	 */
	public void loginQuadaNia(String zoneId, String zoneName, boolean isVipServer) {
		// Overwrites any zone recorded earlier and stores the login moment as milliseconds since
		// the epoch in preferences.
		getUserInfo().put("zoneId", zoneId);
		getUserInfo().put("zoneName", zoneName);
		PrefsCache.putString(activity, "last_login_time", String.valueOf(System.currentTimeMillis()));
		Log.d("GameSdk", "login gamesdk");
	}

	/**
	 * 记录当前区ID。
	 * @param zoneId
	 */

	public void setZoneId(String zoneId) {
		// Only the in-memory zone changes. Unlike loginQuadaNia, no login time is written.
		getUserInfo().put("zoneId", zoneId);
		Log.d("GameSdk", "setZoneId gamesdk");

	}

	/**
	 * 设置uid和区ID，默认不做处理
	 * @param uid
	 * @param zoneId
	 */
	public void setUidAndRoleId(String uid, String zoneId) {

	}

	/**
	 * 在游戏角色登陆成功后调用
	 * @param charId
	 *            角色ID
	 * @param charLevel
	 *            角色等级
	 * @param zoneId
	 *            登陆服的ID
	 * @param zoneName
	 *            登陆服的名字
	 */
	public void loginOkQuadaNia(String charId, String charName, String charLevel,
							  String zoneId, String zoneName) {
		// The parameterless payQuadaNia and createOrderQuadaNia later read charname, zoneId and
		// zoneName from these entries as character, zone_id and server_name.
		getUserInfo().put("charid", charId);
		getUserInfo().put("charname", charName);
		getUserInfo().put("charlevel", charLevel);
		getUserInfo().put("zoneId", zoneId);
		getUserInfo().put("zoneName", zoneName);
		Log.d("GameSdk", "loginOK gamesdk");
		// Each successful role login fetches the network-measurement config, which may start a
		// measurement thread.
		requestNetworkConfig();
	}

	/**
	 * 在游戏角色创建成功后调用
	 * @param charId
	 *            角色ID
	 * @param charName
	 *            角色名字
	 * @param charLevel
	 *            角色等级
	 * @param zoneId
	 *            区或服ID
	 * @param zoneName
	 *            登录服务区名字
	 */
	public void createRoleQuadaNia(String charId, String charName,
								 String charLevel, String zoneId, String zoneName) {
		// Records the same keys as loginOkQuadaNia but does not fetch the network config.
		getUserInfo().put("charid", charId);
		getUserInfo().put("charname", charName);
		getUserInfo().put("charlevel", charLevel);
		getUserInfo().put("zoneId", zoneId);
		getUserInfo().put("zoneName", zoneName);
		Log.d("GameSdk", "create role gamesdk");
	}

	/**
	 * 在游戏角色升级时调用
	 * @param charId
	 *            角色ID
	 * @param charName
	 *            角色名字
	 * @param zoneId
	 *            区或服ID
	 * @param zoneName
	 *            登录服务区名字
	 * @param charLevel
	 *            角色等级
	 */
	public void roleLevelUpQuadaNia(String charId, String charName,
								  String zoneId, String zoneName, int charLevel) {
		getUserInfo().put("charname", charName);
		getUserInfo().put("charid", charId);
		getUserInfo().put("charname", charName);
		// The level arrives as an int and is stored as its decimal string, so 12 becomes "12", the
		// same string form the other role methods store.
		getUserInfo().put("charlevel", String.valueOf(charLevel));
		getUserInfo().put("zoneId", zoneId);
		getUserInfo().put("zoneName", zoneName);
		Log.d("GameSdk", "roleLevelUp gamesdk");
	}

	/**
	 * 论坛
	 * @param gameId
	 *            游戏ID
	 * @param accountName
	 *            用户帐号名字
	 */
	public void openBBSZTGame(final String gameId, final String accountName) {
		Log.d("GameSdk", "openBBS gamesdk");
		// The config path joins game id, app version name, account name and android.json with
		// hyphens. Game 7, version 1.2 and account abc give the tail 7-1.2-abc-android.json.
		HttpClient client = new HttpClient();
		String configUrl = "http://sdk.gamesdk.example/config/" + gameId + "-";
		configUrl += DeviceInfo.getInstance().getVersionName() + "-";
		configUrl += accountName + "-";
		configUrl += "android.json";
		Log.d("GameSdk", configUrl);
		client.get(configUrl, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);

				try {
					JSONObject responseObj = new JSONObject(result);

					// The extra field holds JSON encoded as a string, so it is parsed a second
					// time. A missing field or bad JSON falls into the catch and nothing is
					// opened.
					String extra = responseObj.getString("extra");

					JSONObject extraObj = new JSONObject(extra);
					if (extraObj.has("bbs_url")) {
						String bbsUrl = extraObj.getString("bbs_url");
						String url = "http://bbs.gamesdk.example/passport.php?action=auth&game_id=" + gameId;
						String authCode = "";

						// The stored auth code is sent only when accid is present in the store.
						// Otherwise the parameter is sent empty.
						if (isLogined()) {
							authCode = PrefsCache.getString(activity, "auth_code");
						}
						url += "&auth_code=" + authCode;
						url += "&url=" + bbsUrl;
						// 日志中不输出auth_code
						Log.d("GameSdk", "bbs url: " + bbsUrl);

						// Opens the assembled address with ACTION_VIEW and lets the system choose
						// the browser.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						activity.startActivity(intent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				if (!TextUtils.isEmpty(strMsg)) {
					Log.d("GameSdk", strMsg);
				}
			}
		});
	}

	/**
	 * 查询是否配置了QQ群key，结果通过消息20回调
	 */
	public void isHasJoinQQGroup() {
		// Uses the same config path as openBBSZTGame, keyed by channel id instead of account name.
		// game_id must already be in the store from initQuadaNia.
		String gameId = getUserInfo().get("game_id");
		int channelId = getPlatform();

		HttpClient client = new HttpClient();
		String configUrl = "http://sdk.gamesdk.example/config/" + gameId + "-";
		configUrl += DeviceInfo.getInstance().getVersionName() + "-";
		configUrl += channelId + "-";
		configUrl += "android.json";
		Log.d("GameSdk", configUrl);
		client.get(configUrl, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				Log.d("GameSdk", result);

				super.onSuccess(result);

				ParamsBuilder builder = new ParamsBuilder();
				// Starts as failure. Only a non-empty qq_group_key under channel_config changes it
				// to 0 and saves the key.
				builder.code = -1;
				try {
					JSONObject responseObj = new JSONObject(result);

					JSONObject channelConfig = null;
					if (responseObj.has("channel_config")){
						channelConfig = responseObj.getJSONObject("channel_config");
					}

					if(channelConfig != null){
						String qqgroup_key= "";
						if(channelConfig.has("qq_group_key")){
							qqgroup_key = channelConfig.getString("qq_group_key");
						}
						if(!TextUtils.isEmpty(qqgroup_key)){
							qqGroupKey = qqgroup_key;
							builder.code = 0;

						}else{
							Log.d("GameSdk", "gamesdk not config the key of QQ group");
						}
					}
				} catch (Exception e) {
					Log.d("GameSdk", "gamesdk get channel config error");
				}
				// Message 20 is sent once per request on the success path, the parse-error path
				// and the failure path, so the game can wait for it.
				BaseSdk.getInstance().sendMessage(20, builder);
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				Log.d("GameSdk", strMsg + "");

				ParamsBuilder builder = new ParamsBuilder();
				builder.code = -1;

				BaseSdk.getInstance().sendMessage(20, builder);
			}
		});
	}

	public void joinQQGroup() {
		Log.d("GameSdk", "joinQQGroup gamesdk"+ " qqGroupKey="+qqGroupKey);

		// Depends on an earlier isHasJoinQQGroup having reported code 0. Before that the stored
		// key is null.
		openQqGroup(qqGroupKey);
	}

	private void openQqGroup(String key){
		Intent intent = new Intent();
		// The key is appended as-is after an already percent-encoded link inside the app scheme.
		intent.setData(Uri
				.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
		try {
			// startActivity throws when no installed app handles the scheme. That case shows a
			// toast instead of propagating.
			activity.startActivity(intent);
		} catch (Exception e) {
			// 未安装手Q或安装的版本不支持
			DialogUtil.ToastHelper.showToast(activity, "未安装手Q或安装的版本不支持");
		}
	}


	/**
	 * 是否登陆
	 * @return true：已登陆 false：为登陆
	 */
	public boolean isLogined() {
		// Login state comes only from the presence of accid in the shared store. No method in this
		// class puts that key.
		return getUserInfo().get("accid") != null;
	}

	/**
	 * 切换帐号
	 */
	public void switchAccountQuadaNia() {
		Log.d("GameSdk", "switchAccount gamesdk");
	}

	private String getCreateOrderUrl(){
		// Joins the config.domain.pay value from the properties asset with the create path. A
		// domain D yields D/service/create.
		return getUserInfo().get("config.domain.pay") + "/service/create";
	}

	public OrderInfo convertPayOrder(){
		// Fills an order from platform and device data only. Subject carries the platform number
		// and orderId carries the adapter string, which are the values the six-argument
		// payQuadaNia sends as channel_id and adapter.
		OrderInfo orderInfo = new OrderInfo();
		orderInfo.setSubject(String.valueOf(getPlatform()));
		orderInfo.setOsType("android");
		orderInfo.setModel(DeviceInfo.getInstance().getModel());
		orderInfo.setImei(DeviceInfo.getInstance().getImei());
		orderInfo.setOsVersion(DeviceInfo.getInstance().getOsVersion());
		orderInfo.setOrderId(getAdapter());
		return orderInfo;
	}
	/**
	 * 支付订单，渠道支付时调用
	 */
	public void payOrderQuadaNia(OrderInfo payOrder){
		// Handles an order whose id was issued elsewhere. There is no server request and no pay
		// lock; the order simply becomes the static current order.
		BaseSdk.payOrder = payOrder;
		try {
			if(!(payOrder.getExtras()==null)) {
				this.payOrder.setExtras(payOrder.getExtras());
				DialogUtil.Logger.logDebug("ZTPayInfo-----extra" + payOrder.getExtras()+"order_id"+payOrder.getAppId());
			}
			final String orderId = payOrder.getAppId();
			// A non-empty app id counts as a created order, so message 19 and onOrderCreated run
			// on the main thread. A null or empty id shows an alert and sends failure message 3.
			if(orderId!=null&&orderId.length()!=0){
				this.payOrder.setAppId(orderId);
				handler.post(new Runnable() {
					@Override
					public void run() {
						ParamsBuilder params = new ParamsBuilder();
						params.code = 0;
						params.put("order_id", orderId);
						sendMessage(19, params);
						onOrderCreated();
					}
				});
			}
			else {
				DialogUtil.showAlert(activity, "错误", "创建订单失败");
				ParamsBuilder params = new ParamsBuilder();
				params.code = -1;
				sendMessage(3, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtil.showAlert(activity, "错误", "Json解析失败");
			// 回调通知下单失败
			ParamsBuilder params = new ParamsBuilder();
			params.code = -1;
			sendMessage(3, params);
		}
	}

	/**
	 * 客户端在拨打支付接口之前调用
	 * @param serverName
	 * 	   区名
	 * @param characterName
	 * 	   角色名
	 * @param zoneId
	 *     区Id
	 * @param openId
	 *     openId
	 * @param account
	 * 	   联运账号
	 */
	public boolean payQuadaNia(final OrderInfo payOrder, String openId, String zoneId,
							 String serverName, String account, String characterName) {
		// For callers that supply zone, account and role values themselves. Unlike the
		// one-argument form it does not check isLogined and shows no progress dialog.
		Log.d("GameSdk", "pay gamesdk");
		// tryLockPay returns true when another order is pending. The call then returns false
		// without replacing the current order.
		if (tryLockPay()) {
			return false;
		}

		this.payOrder = payOrder;

		RequestParams params = new RequestParams();
		params.put("adapter", this.payOrder.getOrderId());
		params.put("game_id", getUserInfo().get("game_id"));
		params.put("channel_id", this.payOrder.getSubject());
		params.put("zone_id", zoneId);
		params.put("openid", openId);
		// The amount is held in hundredths and sent as a float in whole units: 650 becomes 6.5 and
		// 1000 becomes 10.0.
		params.put("amount", String.valueOf(this.payOrder.getAmount() / 100.f));
		params.put("os_type","android");
		params.put("account", account);
		params.put("product_id", this.payOrder.getUserId());
		params.put("product_name", this.payOrder.getProductName());
		params.put("server_name", serverName);
		params.put("character", characterName);
		if(payOrder.getVendorAccessToken()!=null){
			params.put("vendor_access_token", payOrder.getVendorAccessToken());
		}
		params.put("uid", getUserInfo().get("accid"));// 这个uid是对应账号的uid
		params.put("extra", this.payOrder.getSign());
		params.put("ip", DeviceInfo.getInstance().getIp());
		params.put("mac", DeviceInfo.getInstance().getMac());
		params.put("imei", DeviceInfo.getInstance().getImei());

		// Optional hook. If the concrete adapter has a public PreOrder(RequestParams), it runs
		// here on the finished params before the post and can add or change fields. A missing
		// method is only printed and the post still goes out.
		Method method = null;
		try {
			method = getInstance().getClass().getMethod("PreOrder",RequestParams.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (method != null) {
			try {
				method.invoke(getInstance(),params);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		HttpClient client = new HttpClient();
		String createOrderUrl = getCreateOrderUrl();
		DialogUtil.Logger.logDebug(createOrderUrl+"?"+params.toString());
		client.post(createOrderUrl, params, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				DialogUtil.Logger.logDebug(result);
				// The lock is released before parsing, so an unreadable response still frees it
				// for the next payment.
				unlockPay();

				try {
					JSONObject json = new JSONObject(result);

					int resultCode = -1;
					if (json.has("code")) {
						resultCode = json.getInt("code");
					}

					// A missing code counts as -1, so any response without code 0 reports failure
					// as message 3.
					if (resultCode != 0) {
						// 回调通知下单失败
						ParamsBuilder params = new ParamsBuilder();
						params.code = -1;
						sendMessage(3, params);
						return;
					}
					if(json.has("extra")){
						// Server extras replace the order's extras before the id is stored, so
						// onOrderCreated sees both.
						BaseSdk.payOrder.setExtras(json.getJSONObject("extra"));
					}
					// getString throws when order_id is absent, which leads to the catch, an alert
					// and message 3.
					final String orderId = json.getString("order_id");
					if(orderId!=null&&orderId.length()!=0){
						BaseSdk.payOrder.setAppId(orderId);
						// Posting to the main-looper handler runs the success message and
						// onOrderCreated on the UI thread, where an adapter can open its payment
						// screen.
						handler.post(new Runnable() {
							@Override
							public void run() {
								ParamsBuilder params = new ParamsBuilder();
								params.code = 0;
								params.put("order_id", orderId);
								sendMessage(19, params);
								onOrderCreated();
							}
						});
					}else {
						DialogUtil.showAlert(activity, "错误", "创建订单失败");
						ParamsBuilder params = new ParamsBuilder();
						params.code = -1;
						sendMessage(3, params);
					}
				} catch (JSONException e) {
					e.printStackTrace();

					DialogUtil.showAlert(activity, "错误", "Json解析失败");

					// 回调通知下单失败
					ParamsBuilder params = new ParamsBuilder();
					params.code = -1;
					sendMessage(3, params);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				// A network failure also frees the lock and reports message 3, so every finished
				// request releases the lock.
				unlockPay();

				// 回调通知下单失败
				ParamsBuilder params = new ParamsBuilder();
				params.code = -1;
				sendMessage(3, params);
			}
		});

		return true;
	}
	/**
	 * 客户端在拨打支付接口之前调用
	 */
	public boolean payQuadaNia(final OrderInfo payOrder) {
		Log.d("GameSdk", "pay gamesdk");
		// Needs a login (accid present) and a free lock. When isLogined is false the OR stops
		// early and the lock is never taken.
		if (!isLogined() || tryLockPay()) {
			return false;
		}

		this.payOrder = payOrder;

		RequestParams params = new RequestParams();
		params.put("adapter", getAdapter());
		params.put("game_id", getUserInfo().get("game_id"));
		params.put("channel_id", String.valueOf(getPlatform()));
		params.put("zone_id", getUserInfo().get("zoneId"));
		params.put("openid", getUserInfo().get("accid"));
		// Same hundredths-to-units conversion as the other order builders: 199 is sent as 1.99.
		params.put("amount", String.valueOf(this.payOrder.getAmount() / 100.f));
		params.put("os_type", "android");
		PromoterManager.getInstance();
		// Promoter data is refreshed before it is read. A null or empty promoter id leaves
		// promoter_id out of the request.
		PromoterManager.refresh();
		String promoterId = PromoterManager.getPromoterId();
		if( promoterId!=null && !"".equals(promoterId)){//判断是否有联盟promoterId
			params.put("promoter_id", promoterId);
		}
		// ad_id is sent only when the properties asset defined config.ad_id.
		String adId = getUserInfo().get("config.ad_id");
		if (adId != null) {
			params.put("ad_id", adId);
		}
		// 上次为network登录时使用networkaccount，否则使用保存的account
		if(PrefsCache.getString(activity, "lastlogintype").equals("network")){
			params.put("account", PrefsCache.getString(activity, "networkaccount"));
		}else{
			String account = PrefsCache.getString(activity, "account");
			if(!"".equals(account)) {
				params.put("account", account);
			}
		}
		params.put("product_id", payOrder.getUserId());
		params.put("product_name", this.payOrder.getProductName());
		params.put("server_name", getUserInfo().get("zoneName"));
		params.put("character", getUserInfo().get("charname"));
		if(payOrder.getVendorAccessToken()!=null){
			params.put("vendor_access_token", payOrder.getVendorAccessToken());
		}
		params.put("uid", getUserInfo().get("accid"));// 这个uid是对应账号的uid
		params.put("extra", this.payOrder.getSign());
		params.put("ip", DeviceInfo.getInstance().getIp());
		params.put("mac", DeviceInfo.getInstance().getMac());
		params.put("imei", DeviceInfo.getInstance().getImei());

		Method method = null;
		try {
			method = getInstance().getClass().getMethod("PreOrder",RequestParams.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (method != null) {
			try {
				method.invoke(getInstance(),params);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		HttpClient client = new HttpClient();
		String createOrderUrl = getCreateOrderUrl();
		DialogUtil.Logger.logDebug(createOrderUrl+"?"+params.toString());
		// The dialog is shown before the post and dismissed first in both callbacks, ahead of the
		// lock release.
		mProgress = ProgressDialogUtil.showProgress(activity, "", "前往充值,请稍等...");
		client.post(createOrderUrl, params, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				DialogUtil.Logger.logDebug(result);
				dismissProgress();
				unlockPay();
				try {
					JSONObject json = new JSONObject(result);

					int resultCode = -1;
					if (json.has("code")) {
						resultCode = json.getInt("code");
					}

					if (resultCode != 0) {
						// 回调通知下单失败
						ParamsBuilder params = new ParamsBuilder();
						params.code = -1;
						sendMessage(3, params);
						return;
					}
					if(json.has("extra")){
						BaseSdk.payOrder.setExtras(json.getJSONObject("extra"));
					}
					final String orderId = json.getString("order_id");
					// A non-empty id is stored on the static order and announced through message
					// 19 before onOrderCreated. An empty id instead gives an alert and message 3.
					if(orderId!=null&&orderId.length()!=0){
						BaseSdk.payOrder.setAppId(orderId);
						handler.post(new Runnable() {
							@Override
							public void run() {
								ParamsBuilder params = new ParamsBuilder();
								params.code = 0;
								params.put("order_id", orderId);
								sendMessage(19, params);
								onOrderCreated();
							}
						});
					} else {
						DialogUtil.showAlert(activity, "错误", "创建订单失败");
						ParamsBuilder params = new ParamsBuilder();
						params.code = -1;
						sendMessage(3, params);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DialogUtil.showAlert(activity, "错误", "Json解析失败");
					ParamsBuilder params = new ParamsBuilder();
					params.code = -1;
					sendMessage(3, params);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				dismissProgress();
				unlockPay();
				// 回调通知下单失败
				ParamsBuilder params = new ParamsBuilder();
				params.code = -1;
				sendMessage(3, params);
			}
		});

		return true;
	}
	private void dismissProgress(){
		// Dismissal is skipped when no Activity is bound or it is finishing, which avoids touching
		// the window of an Activity being torn down.
		if(activity != null  && !activity.isFinishing()) {
			if(mProgress.isShowing()){
				mProgress.dismiss();
			}
		}
	}
	/**
	 * 显示SDK工具条浮标/单机游戏的SDK的工具条浮标
	 */
	public void toolBarQuadaNia() {
		Log.d("GameSdk", "show toolbar gamesdk");
	}

	/**
	 * 隐藏工具条
	 */
	public void hideToolBar() {
		Log.d("GameSdk", "hide toolbar gamesdk");
	}

	/**
	 * 在Activity的onConfigurationChanged()中调用
	 */
	public void onConfigurationChangedQuadaNia(Configuration newConfig) {
		Log.d("GameSdk", "onConfigurationChanged gamesdk");
	}

	/**
	 * 协助sdk实现自己的退出游戏对话框
	 * @return true：实现 false：不实现
	 */
	public boolean isHasQuitDialog() {
		// The false default tells the game that the channel has no quit dialog of its own. An
		// adapter that has one overrides this to return true.
		return false;
	}

	/**
	 * 协助sdk实现自己的切换帐号对话框
	 * @return true：实现 false：不实现
	 */
	public boolean isHasSwitchAccountQuadaNia() {
		return false;
	}

	/**
	 * 协助sdk实现平台中心对话框
	 * @return true：实现 false：不实现
	 */
	public boolean isHasCenterQuadaNia() {
		return false;
	}

	/**
	 * 进入平台中心对话框
	 */
	public void enterCenterQuadaNia() {
		Log.d("GameSdk", "enter center gamesdk");
	}

	/**
	 * 在Activity的onPause中调用
	 */
	public void onPauseQuadaNia() {
		Log.d("GameSdk", "onPause gamesdk");
	}

	/**
	 * 在Activity的onStop中调用
	 */
	public void onStopQuadaNia() {
		Log.d("GameSdk", "onStop gamesdk");
	}

	/**
	 * 在Activity的onStart中调用
	 */
	public void onStartQuadaNia() {
		Log.d("GameSdk", "onStart gamesdk");
	}

	/**
	 * 在Activity的onRestart中调用
	 */
	public void onRestartQuadaNia() {
		Log.d("GameSdk", "onRestart gamesdk");
	}

	/**
	 * 在Activity的onResume中调用
	 */
	public void onResumeQuadaNia() {

		Log.d("GameSdk", "onResume gamesdk");
	}

	/**
	 * 在Activity的onSaveInstanceState(Bundle outState)中调用
	 * @param outState
	 */
	public void onSaveInstanceState(Bundle outState) {
		Log.d("GameSdk", "onSaveInstanceState gamesdk");
	}

	/***
	 * 调用SDK的方法
	 * @param methodName 方法名字
	 * @param data 参数
	 * 切勿混淆
	 */
	public void callMethodByName(String methodName,JSONObject data) {
		try {
			Class [] paramTypes = { JSONObject.class };
			// Looks up a public method of the concrete adapter that takes one JSONObject. A wrong
			// name, a wrong signature or an exception thrown by the target is printed and
			// swallowed, so the caller gets no failure signal.
			Method method = getInstance().getClass().getMethod(methodName, paramTypes);
			Object [] parameters = {data};
			method.invoke(getInstance(),parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 在Activity的onActivityResult(int requestCode, int resultCode, Intent
	 * data)方法中调用
	 * @param aRequestCode
	 * @param aResultCode
	 * @param aData
	 */
	public void onActivityResultQuadaNia(int aRequestCode, int aResultCode,
									   Intent aData) {
		Log.d("GameSdk", "onActivityResult gamesdk");
	}

	/**
	 * 在Activity的onNewIntent(Intent intent)方法中调用
	 * @param intent
	 */
	public void onNewIntentQuadaNia(Intent intent) {
		Log.d("GameSdk", "onNewIntent gamesdk");
	}

	/**
	 * 定义退出SDK时的提示对话框 方法逻辑：
	 * 1、若SDK要实现自定义对话框的 只需要实现此函数方法，就可以屏蔽掉公用对话框提示。
	 * 2、退出时通过sendMessage(4, params)回调。
	 */
	public void quitQuadaNia() {
		Log.d("GameSdk", "quit gamesdk");
		// The default quit path reports success at once as message 4 with code 0.
		ParamsBuilder params = new ParamsBuilder();
		params.code = 0;
		sendMessage(4, params);
	}

	/**
	 * 启动调试模式
	 */
	public final void enableDebugMode() {
		debugMode = true;
	}

	/**
	 * @return 返回调试模式，默认为false
	 */
	public final boolean getDebugMode() {
		return debugMode;
	}

	/**
	 * 产生新实例
	 * @param activity
	 * @return true：表示文件加载成功产生了实例，false：表示实例没有产生...
	 */
	public synchronized static boolean newInstance(final Activity activity) {
		// Each call starts from a fresh store, reloads the properties asset, and only then looks
		// at the adapter. The class name is therefore read from the newly loaded values.
		initUserInfo();
		try {
			Properties p = new Properties();
			// A missing or unreadable asset is only printed, and the store then stays empty.
			InputStream in = activity.getAssets().open("ztsdk_config.properties");
			p.load(in);
			in.close();
			userInfo.putAll(p);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The adapter is created once per process. Later calls keep the existing instance and only
		// rebind it to the new Activity.
		if (instance == null) {
			String instanceClass = userInfo.get("config.sdk.class");
			try {
				// The named class needs a no-argument constructor, and setAccessible lets that
				// constructor be private. A reflection failure, or a class that is not a BaseSdk,
				// leaves instance null, so the method returns false.
				Constructor<?> constructor = Class.forName(instanceClass).getDeclaredConstructor();
				constructor.setAccessible(true);
				Object obj = constructor.newInstance();
				if (obj instanceof BaseSdk) {
					instance = (BaseSdk) obj;
				}
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (instance != null) {
			instance.activity = activity;
			instance.rootActivity = activity;
		}

		return instance != null;
	}

	private static void initUserInfo() {
		try {
			// Created reflectively so that a non-public no-argument constructor can be used. On
			// failure userInfo keeps its previous value, which is null after delInstance.
			Constructor<?> constructor = ConfigStore.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object obj = constructor.newInstance();
			if (obj instanceof ConfigStore) {
				userInfo = (ConfigStore) obj;
			}
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除实例
	 */
	public synchronized static void delInstance() {
		// Clears all three statics. getInstance and getUserInfo return null until newInstance
		// succeeds again.
		instance = null;
		userInfo = null;
		payOrder = null;
	}

	/**
	 * 返回当前实例，instance可能为null，需要在newInstance成功以后调用才能确保不为null。
	 * @return
	 */
	public static BaseSdk getInstance() {
		return instance;
	}

	/**
	 * 返回当前配置信息，内部中会放置userinfo，config等配置信息。
	 * @return userInfo。
	 */
	public static ConfigStore getUserInfo() {
		return userInfo;
	}

	/**
	 * Lets adapters read the order of the latest pay call. It is null before any pay or
	 * create-order call.
	 */
	protected static OrderInfo getPayOrder(){
		return payOrder;
	}

	/**
	 * @return 返回不同平台对应的adapter
	 */
	protected abstract String getAdapter();

	/**
	 * @return sdk支持的平台定义
	 */
	public abstract int getPlatform();

	/**
	 * 订单产生后需要执行的操作，比如：
	 * 调起支付界面，调用支付接口等这些耗时的工作。
	 */
	protected abstract void onOrderCreated();

	/**
	 * 获得sdk的activity，用于想得到activity的操作。
	 * @param activity
	 */
	public void setActivity(Activity activity) {
		// Changes the Activity used for dialogs, preferences and intents. rootActivity keeps the
		// one from newInstance.
		this.activity = activity;
		this.currentActivity = activity;
	}

	public boolean isLandscape() {
		return landscape;
	}

	public final Context getContext() {
		return activity;
	}

	public final String getAppName() {
		return appName;
	}

	public final void sendMessage(int what, ParamsBuilder params) {
		// Callable from any thread: the message is queued on the main-looper handler and the
		// listener runs there.
		Message message = handler.obtainMessage();
		message.what = what;
		message.obj = params;
		handler.sendMessage(message);
	}

	private synchronized boolean tryLockPay() {
		// Test-and-set under the instance monitor that returns the previous state. False means the
		// caller now holds the lock; true means an order is already pending. Two overlapping calls
		// see false and then true.
		boolean result = payInProgress;
		if (payInProgress == false) {
			payInProgress = true;
		}
		return result;
	}

	private synchronized void unlockPay() {
		payInProgress = false;
	}

	public boolean isDebugMode(){
		return debugMode;
	}

	public void queryTencentGamePoint(){

	}

	/**
	 * Assigned only by setActivity, alongside activity.
	 */
	protected  Activity currentActivity ;
	protected int tencentLoginType;

	public void noticeQuadaNiaService(){

	}

	public boolean createOrderQuadaNia(final OrderInfo payOrder){
		Log.d("GameSdk", "pay gamesdk");
		if (!isLogined() || tryLockPay()) {
			return false;
		}

		// Uses the same login and lock gate and the same request fields as the one-argument
		// payQuadaNia, but shows no progress dialog. On success it calls noticeQuadaNiaService
		// instead of onOrderCreated.
		this.payOrder = payOrder;

		RequestParams params = new RequestParams();
		params.put("adapter", getAdapter());
		params.put("game_id", getUserInfo().get("game_id"));
		params.put("channel_id", String.valueOf(getPlatform()));
		params.put("zone_id", getUserInfo().get("zoneId"));
		params.put("openid", getUserInfo().get("accid"));
		params.put("amount", String.valueOf(this.payOrder.getAmount() / 100.f));
		params.put("os_type", "android");

		PromoterManager.getInstance();
		PromoterManager.refresh();
		String promoterId = PromoterManager.getPromoterId();
		if( promoterId!=null && !"".equals(promoterId)){//判断是否有联盟promoterId
			params.put("promoter_id", promoterId);
		}
		String adId = getUserInfo().get("config.ad_id");
		if (adId != null) {
			params.put("ad_id", adId);
		}
		// 上次为network登录时使用networkaccount，否则使用保存的account
		if(PrefsCache.getString(activity, "lastlogintype").equals("network")){
			params.put("account", PrefsCache.getString(activity, "networkaccount"));
		}else{
			String account = PrefsCache.getString(activity, "account");
			if(!"".equals(account)) {
				params.put("account", account);
			}
		}
		params.put("product_id", payOrder.getUserId());
		params.put("product_name", this.payOrder.getProductName());
		params.put("server_name", getUserInfo().get("zoneName"));
		params.put("character", getUserInfo().get("charname"));
		if(payOrder.getVendorAccessToken()!=null){
			params.put("vendor_access_token", payOrder.getVendorAccessToken());
		}
		params.put("uid", getUserInfo().get("accid"));// 这个uid是对应账号的uid
		params.put("extra", this.payOrder.getSign());
		params.put("ip", DeviceInfo.getInstance().getIp());
		params.put("mac", DeviceInfo.getInstance().getMac());
		params.put("imei", DeviceInfo.getInstance().getImei());
		Method method = null;
		try {
			method = getInstance().getClass().getMethod("PreOrder",RequestParams.class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		if (method != null) {
			try {
				method.invoke(getInstance(),params);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		HttpClient client = new HttpClient();
		String createOrderUrl = getCreateOrderUrl();
		DialogUtil.Logger.logDebug(createOrderUrl+"?"+params.toString());
		client.post(createOrderUrl, params, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				DialogUtil.Logger.logDebug(result);
				unlockPay();
				try {
					JSONObject json = new JSONObject(result);
					int resultCode = -1;
					if (json.has("code")) {
						resultCode = json.getInt("code");
					}

					if (resultCode == 0) {
						if(json.has("extra")){
							BaseSdk.payOrder.setExtras(json.getJSONObject("extra"));
						}
						final String orderId = json.getString("order_id");
						if(orderId!=null&&orderId.length()!=0){
							BaseSdk.payOrder.setAppId(orderId);
							handler.post(new Runnable() {
								@Override
								public void run() {
									ParamsBuilder params = new ParamsBuilder();
									params.code = 0;
									params.put("order_id", orderId);
									sendMessage(19, params);
									noticeQuadaNiaService();
								}
							});
						} else {
							// An empty order id here, or an unparseable body in the catch below,
							// is only logged and no message 3 is sent. The lock has already been
							// released above.
							Log.d("GameSdk", "createOrderQuadaNia 创建订单失败");
						}
					} else {
						// 回调通知下单失败
						ParamsBuilder params = new ParamsBuilder();
						params.code = -1;
						sendMessage(3, params);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("GameSdk", "createOrderQuadaNia Json解析失败");
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				unlockPay();
				// 回调通知下单失败
				ParamsBuilder params = new ParamsBuilder();
				params.code = -1;
				sendMessage(3, params);
			}
		});

		return true;
	}

	public boolean isDisplayGameDialog(){
		return  false;
	}

	/**
	 * 清理内存
	 */
	public void reclaimMemory(){
		// Kills background processes of each package whose importance value is above
		// IMPORTANCE_SERVICE, meaning ranked less important than a service.
		// killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission.
		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : infos) {
			if(info.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE){
				for (String pkgName : info.pkgList) {
					am.killBackgroundProcesses(pkgName);
				}
			}
		}

	}

	private void requestNetworkConfig(){
		HttpClient client = new HttpClient();
		// Built from the preferences copies saved by initQuadaNia and the fixed SDK version
		// string, so it works only after initQuadaNia has run.
		String finalUrl = "http://sdk.gamesdk.example"
				+ "/config/"
				+ PrefsCache.getString(activity,"game_id")+"-"
				+ "4.5.7.1"+"-"+PrefsCache.getString(activity,"channel_id")+"-"
				+ "android.json";

		Log.v("GameSdk", "requestAddressList, finalUrl: " + finalUrl);
		client.fetch(finalUrl, new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				try {
					JSONObject config = new JSONObject(result);
					JSONObject netConfig = config.getJSONObject("net_detect_config");
					Log.v("GameSdk", "requestAddressList: " + netConfig);

					// r holds the sampling ratio as a string. "0" turns measurement off. Missing
					// r, p or d throws and ends in the catch.
					String ratio = netConfig.getString("r");
					Log.v("GameSdk", "network new ratio: " + ratio);
					if(ratio.equals("0")){
						return;
					}else {
						JSONArray pingHosts = netConfig.getJSONArray("p");
						JSONArray downloadUrls = netConfig.getJSONArray("d");
						if(pingHosts == null && downloadUrls == null){
							return;
						}
						String localRatio = PrefsCache.getString(activity, "network_speed_collect_ratio");
						// An unset stored ratio is treated as "1".
						if(localRatio.equals("")){
							localRatio = "1";
						}
						// With an unchanged ratio, the stored run count is incremented, and
						// measurement starts on every frequency-th login, where frequency is the
						// whole part of 1/ratio. Ratio 0.25 gives frequency 4, so counts 4, 8 and
						// 12 measure. The count is read from SharedPreferences named after the
						// package and written back through PrefsCache.
						if(ratio.equals(localRatio)){
							SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(),
									Context.MODE_PRIVATE);
							int last_run = prefs.getInt("network_speed_collect_count", 0);
							int frequency = (int) (1.0 / Float.valueOf(ratio));
							Log.d("GameSdk", "frequency: " + frequency + ", Receive the same ratio: " + ratio + ", increate to runCount: " + (++last_run));
							PrefsCache.putInt(activity,"network_speed_collect_count", last_run);
							if (last_run % frequency == 0) {
								new NetworkMeasureThread(activity, toStringArray(pingHosts), toStringArray(downloadUrls)).start();
							}
						}else {
							// A changed ratio is stored, the count resets to 1, and a measurement
							// starts at once.
							PrefsCache.putString(activity, "network_speed_collect_ratio", ratio);
							PrefsCache.putInt(activity,"network_speed_collect_count", 1);
							Log.d("GameSdk", "Receive a new ratio: " + ratio + ", reset the run count to 1.");
							new NetworkMeasureThread(activity, toStringArray(pingHosts), toStringArray(downloadUrls)).start();
						}
					}
				} catch (JSONException e) {
					Log.v("GameSdk", "read JSONObject exception.");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				Log.v("GameSdk", "measureNetworkRate, Failed to get url lists." + strMsg);
			}
		});
	}

	private String[] toStringArray(JSONArray jsonArray){
		// Each element is cast to String. An element that cannot be read leaves null in its slot.
		int length = jsonArray.length();
		String[] result = new String[length];
		for (int i = 0; i < length; i++) {
			try {
				result[i] = (String)jsonArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Stored by setmICallBack. getZoneIdforServices takes its callback as a parameter and does not
	 * use this field.
	 */
	public ZoneIdCallback mICallBack;

	/**
	 * 记录区ID
	 * @param openId
	 * @param gameId
	 */
	public void saveZoneId(String openId,String gameId,String zoneId){
		// Fire-and-forget: the response is ignored and no result reaches the caller.
		RequestParams params = new RequestParams();
		params.put("openid", openId);
		params.put("game_id",gameId);
		params.put("zone_id",zoneId);
		HttpClient client = new HttpClient();
		client.submit(activity,"http://passport.gameportal.example/game/area-log",params, new HttpCallback() {
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
			}
		});
	}

	/**
	 * 获取区Id
	 * @param gameId
	 * @param openId
	 */
	public void getZoneIdforServices(String openId,String gameId,final ZoneIdCallback callback){
		RequestParams params = new RequestParams();
		params.put("openid", openId);
		params.put("game_id",gameId);
		HttpClient client = new HttpClient();
		client.request(activity,"http://passport.gameportal.example/game/area-log",params, new HttpCallback() {
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(String result) {
				super.onSuccess(result);
				try{
					JSONObject json = new JSONObject(result);
					// A missing code counts as failure. Code 0 passes zone_id; any other outcome,
					// including parse errors and network failure, passes an empty zoneid. A
					// non-null callback therefore runs once per request.
					int code = -1;
					if(json.has("code")) {
						code = json.getInt("code");
					}
					if(code == 0){
						if(callback!=null){
							Bundle bundle = new Bundle();
							bundle.putString("zoneid", json.getString("zone_id"));
							callback.onResult(bundle);
						}
					}else{
						if(callback != null){
							Bundle bundle = new Bundle();
							bundle.putString("zoneid", "");
							callback.onResult(bundle);
						}
					}
				}catch (Exception e){
					if(callback != null){
						Bundle bundle = new Bundle();
						bundle.putString("zoneid", "");
						callback.onResult(bundle);
					}
				}

			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				if (callback != null) {
					Bundle bundle = new Bundle();
					bundle.putString("zoneid", "");
					callback.onResult(bundle);
				}
			}
		});
	}
	/**
	 * 绑定手机号
	 */
	public void bindMobileQuadaNia() {
		Log.d("GameSdk", "bind mobile gamesdk");
	}

	public void setmICallBack(ZoneIdCallback mICallBack) {
		this.mICallBack = mICallBack;
	}

}
