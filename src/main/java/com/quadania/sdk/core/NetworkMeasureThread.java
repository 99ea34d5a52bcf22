/*
 * Measures network quality on a background thread and uploads the results. run pings each host
 * with the system ping binary, one at a time, and then starts one timed HTTP download per URL.
 * When every download has ended, or at once if there are none, the upload handler builds form
 * parameters plus a JSON value holding the ping and download rows and posts them. The result
 * arrays are sized in the constructor to match the host and URL arrays and are filled by index.
 * endedDownloads and downloadStartTime are single fields shared by all download callbacks.
 */
package com.quadania.sdk.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quadania.sdk.http.DownloadCallback;
import com.quadania.sdk.http.HttpCallback;
import com.quadania.sdk.http.HttpClient;
import com.quadania.sdk.http.RequestParams;

public class NetworkMeasureThread extends Thread {

    /**
     * The application context is kept rather than the one passed in, so the thread holds no
     * reference to a shorter-lived context.
     */
    private Context appContext;
    private String[] pingHosts;
    private String[] downloadUrls;
    /**
     * Shared by every download callback to find the last one; reset to 0 when it reaches the URL
     * count.
     */
    private int endedDownloads = 0;
    private String[][] pingResults;// host, loss, min, avg, max
    private String[][] downloadResults;//url, downloadTime
    /**
     * Overwritten by each measureDownload call just before its request starts.
     */
    long downloadStartTime = 0;

    /**
     * A null host or URL array leaves the matching result array null, and the upload then omits
     * that part.
     */
    public NetworkMeasureThread(Context context, String[] pingHosts, String[] downloadUrls) {
        super("InternetMeasureThread");
        this.appContext = context.getApplicationContext();
        this.pingHosts = pingHosts;
        this.downloadUrls = downloadUrls;
        if (null != this.pingHosts) {
            pingResults = new String[this.pingHosts.length][5];
        }else {
            pingResults = null;
        }

        if (null != this.downloadUrls) {
            downloadResults = new String[this.downloadUrls.length][2];
        }else {
            downloadResults = null;
        }
    }

    @Override
    public void run() {

        if (null != pingHosts) {
            for (int i = 0; i < pingHosts.length; i++) {
                // pingHost returns an empty array when ping fails, so that host's row has no
                // elements.
                pingResults[i] = pingHost(this.pingHosts[i]);
            }
        }

        // With at least one URL, the upload is started from the download callback, after
        // downloadUrls.length downloads have ended, with any code or failure. A null or empty list
        // uploads at once.
        if (null != downloadUrls && downloadUrls.length != 0) {
            Log.d("NetworkRateMeasureThread","run2: " + (null == downloadUrls));
            int i=0;
            for(; i < downloadUrls.length; i++){
                measureDownload(i);
            };//下载成功后会发送消息；
        }else {
            Log.d("NetworkRateMeasureThread","run1: " + (null == downloadUrls));
            // Any upload message still queued is dropped first, so only one is pending.
            // sendMessage delivers it on the handler's looper thread, unlike the direct call in
            // the download callback.
            uploadHandler.removeMessages(NETWORK_UPLOAD_DATA);
            Message m = new Message();
            m.what = NETWORK_UPLOAD_DATA;
            uploadHandler.sendMessage(m);//无需下载时直接上传；
        }
    }

    private String[] pingHost(String host) {
        String[] pingResult = new String[5];
        try {
            // each argument is passed on its own, so the host cannot add options to the command
            Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "10", host});
            // The second waitFor below returns the same exit code immediately, because the process
            // has already ended.
            Log.w("NetworkRateMeasureThread", "ping callback: " + p.waitFor());
            StringBuilder str = new StringBuilder();
            // Output is parsed only for exit status 0; any other status falls through to the empty
            // result.
            if (0 == p.waitFor()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = "";
                while (true) {
                    line = in.readLine();
                    if (null == line) {
                        break;
                    }
                    // Lines are joined with no separator, which is why the pattern uses DOTALL and
                    // lazy gaps.
                    str.append(line);
                }
                in.close();
                // The pattern captures the loss percentage and the four slash-separated numbers
                // before " ms". For example, "...0% packet loss, time 9012msrtt min/avg/max/mdev =
                // 10.1/12.3/15.0/1.2 ms" gives group 1 "0%" and groups 2 to 5 "10.1", "12.3",
                // "15.0" and "1.2".
                Pattern p2 = Pattern.compile(".*?(\\d+%)\\spacket\\sloss.*?=\\s([^\\/]*)\\/([^\\/]*)\\/([^\\/]*)\\/(.*?)\\sms", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
                Matcher m = p2.matcher(str);

                while (m.find()) {
                    // The loop copies groups 0 to 4, so mdev in group 5 is not stored. Group 0,
                    // the whole match, is replaced by the host just after.
                    for (int k = 0; k < m.groupCount(); k++) {
                        pingResult[k] = m.group(k);
                    }
                }
                pingResult[0] = host;
                // The percent sign is stripped, so "0%" becomes "0". Continuing the example, the
                // row is host, "0", "10.1", "12.3", "15.0".
                pingResult[1] = pingResult[1].replace("%", "");
                p.destroy();
                return pingResult;
            }
            p.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return new String[0];
    }

    private void measureDownload(final int index) {
        HttpClient client = new HttpClient();
        String[] types = {"image/jpeg", "image/png", "text/plain"};
        // The start time is set before the request is issued.
        downloadStartTime = System.currentTimeMillis();
        client.download(downloadUrls[index], new DownloadCallback(types) {
            @Override
            public void onSuccess(int code, byte[] responseBody) {
                super.onSuccess(code, responseBody);
                long downloadEndTime = System.currentTimeMillis();
                // Only code 200 is stored, in the row of this callback's url; other codes and
                // failures leave that row empty. Every download advances endedDownloads, the count
                // of downloads ended so far.
                if (200 == code) {
                    // For example, a start of 1,000 ms and an end of 1,350 ms store "350".
                    long downloadTime = (downloadEndTime - downloadStartTime);
                    Log.v("NetworkRateMeasureThread", "executeDownload, downloadTime: " + downloadTime);

                    downloadResults[index] = new String[2];
                    downloadResults[index][0] = downloadUrls[index];
                    downloadResults[index][1] = String.valueOf(downloadTime);
                }
                endedDownloads = endedDownloads + 1;
                // After the last download the count resets, so a later run starts from 0.
                if (endedDownloads == downloadUrls.length) {
                    endedDownloads = 0;
                    //add to upload data
                    Message m = new Message();
                    m.what = NETWORK_UPLOAD_DATA;
                    // handleMessage is called directly, so the upload runs on whatever thread
                    // delivers this callback, not through the handler's queue.
                    uploadHandler.handleMessage(m);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Log.v("NetworkRateMeasureThread", "download failed.");
                // Counted as an ended download without a time, so the upload still follows.
                onSuccess(0, null);
            }
        });
    }

    // 0 none, 1 wifi, 2 2G, 3 3G, 4 4G, 5 other mobile
    private int getNetworkType() {
        // A connected network whose type name is neither WIFI nor MOBILE, such as Ethernet, also
        // gives 0.
        int type;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            String networkTypeName = info.getTypeName();
            if ("WIFI".equalsIgnoreCase(networkTypeName)) {
                type = 1;
            } else if ("MOBILE".equalsIgnoreCase(networkTypeName)) {
                TelephonyManager teleManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                // For mobile networks, the telephony type is mapped into the 2 to 5 range.
                type = mapNetworkType(teleManager.getNetworkType());
            } else {
                type = 0;
            }
        } else {
            type = 0;
        }

        return type;
    }

    /**
     * Any constant not listed here, including NETWORK_TYPE_UNKNOWN, maps to 5.
     */
    private int mapNetworkType(int type) {
        int networkType;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkType = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkType = 3;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = 4;
                break;
            default:
                networkType = 5;
                break;
        }
        return networkType;
    }

    private String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm.getDeviceId();
        } catch (SecurityException e) {
            // Without the phone-state permission there is no device id, and the upload leaves it out.
            return null;
        }
    }

    /**
     * what code that the upload handler switches on; other codes are ignored.
     */
    private static final int NETWORK_UPLOAD_DATA = 100;
    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that constructs
     * this object, so construction must happen on a thread that has one.
     */
    Handler uploadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NETWORK_UPLOAD_DATA: {
                    RequestParams params = new RequestParams();
                    // PrefsCache returns "" when no game id has been stored.
                    params.put("game_id",PrefsCache.getString(appContext,"game_id"));
                    params.put("udid",getDeviceId());
                    params.put("ntype",String.valueOf(getNetworkType()));
                    params.put("otype","1");

                    JSONObject object = new JSONObject();
                    try {
                        if (null != pingHosts) {
                            // Each ping row is a five-element array, or an empty array for a
                            // failed host.
                            JSONArray arrayPing = new JSONArray(JsonUtil.toJson(pingResults));
                            object.put("p", arrayPing);
                        }

                        if (null != downloadUrls) {
                            // Rows for downloads without a 200 response stay as allocated, with
                            // both entries null.
                            JSONArray arrayDownload = new JSONArray(JsonUtil.toJson(downloadResults));
                            object.put("d", arrayDownload);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    params.put("data",object.toString());
                    Log.d("NetworkRateMeasureThread", "NETWORK_UPLOAD_DATA: " + object.toString());
                    HttpClient client = new HttpClient();
                    // The server reply is only logged; nothing here is retried or stored.
                    client.post("http://stat.gamesdk.example/sdk/net-detect", params, new HttpCallback() {
                        @Override
                        public void onSuccess(int code, String responseStr) {
                            Log.v("NetworkRateMeasureThread", "onSuccess: " + code);
                            if (200 == code) {
                                Log.v("NetworkRateMeasureThread", "Success of Upload.");
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {

                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };
}
