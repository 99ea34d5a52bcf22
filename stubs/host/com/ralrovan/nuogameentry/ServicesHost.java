// Stand-in for the analytics servers (Amplitude, Leanplum) and Adjust's sender: records what the SDKs send, on loopback; the host installs it.
package com.ralrovan.nuogameentry;

import android.Manifest;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.IRequestHandler;
import com.adjust.sdk.ISdkClickHandler;
import com.amplitude.api.Amplitude;
import com.leanplum.Leanplum;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host side of the services area, for the tests and the start: points the analytics SDKs at this
 * machine. Amplitude and Leanplum post to a recording HTTP server on loopback; Adjust's packages
 * are kept by a recording request handler.
 */
public final class ServicesHost {
    /** "METHOD path body" of each request the loopback server got. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Adjust's packages ("/session", "/event", "/sdk_click") in the order they were sent. */
    public static final List<ActivityPackage> adjustPackages = Collections.synchronizedList(new ArrayList<ActivityPackage>());

    private static ServerSocket server;

    public static synchronized void install() throws Exception {
        if (server == null) {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread t = new Thread(ServicesHost::serve, "services-host");
            t.setDaemon(true);
            t.start();
        }
        String host = "127.0.0.1:" + server.getLocalPort();
        // Adjust checks the permission, which Robolectric grants only when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Buffered events leave with the foreground timer: soon here, not after a minute.
        AdjustFactory.setTimerStart(100);
        AdjustFactory.setTimerInterval(200);
        AdjustFactory.setRequestHandler(new IRequestHandler() {
            IPackageHandler packageHandler;
            public void init(IPackageHandler h) { packageHandler = h; }
            public void sendPackage(ActivityPackage p, int queueSize) {
                adjustPackages.add(p);
                packageHandler.sendNextPackage(null);
            }
            public void teardown() { }
        });
        AdjustFactory.setSdkClickHandler(new ISdkClickHandler() {
            public void init(IActivityHandler h, boolean startsSending) { }
            public void pauseSending() { }
            public void resumeSending() { }
            public void sendSdkClick(ActivityPackage p) { adjustPackages.add(p); }
            public void teardown() { }
        });
        Amplitude.getInstance().setServerUrl("http://" + host + "/amplitude").setEventUploadThreshold(1);
        Leanplum.setApiConnectionSettings(host, "api", false);
        Leanplum.setSocketConnectionSettings("127.0.0.1", server.getLocalPort());
    }

    /** Leanplum posts data={"data":[requests]}; each gets a success carrying its reqId. */
    private static String leanplumAnswer(String form) throws Exception {
        JSONArray answers = new JSONArray();
        int start = form.indexOf("data=");
        if (start >= 0) {
            String data = form.substring(start + 5).split("&", 2)[0];
            JSONArray sent = new JSONObject(data).getJSONArray("data");
            for (int i = 0; i < sent.length(); i++) {
                answers.put(new JSONObject().put("success", true).put("vars", new JSONObject()).put("reqId", sent.getJSONObject(i).optString("reqId")));
            }
        }
        return new JSONObject().put("response", answers).toString();
    }

    private static void serve() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> answer(s), "services-host-request");
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // closed
            }
        }
    }

    private static void answer(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            int length = 0;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            }
            char[] body = new char[length];
            for (int n = 0; n < length; ) n += Math.max(0, in.read(body, n, length - n));
            String text = URLDecoder.decode(new String(body), "UTF-8");
            requests.add(requestLine.replaceFirst(" HTTP/.*", "") + " " + text);
            String answer = requestLine.contains("/amplitude") ? "success" : leanplumAnswer(text);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            // a client that sent nothing in time, or hung up
        }
    }
}
