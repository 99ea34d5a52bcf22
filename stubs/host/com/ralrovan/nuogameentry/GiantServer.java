// Stand-in for the game's servers that the payment SDK calls (orders, cashier page, config, zone log, statistics), on loopback; the host starts it.
package com.ralrovan.nuogameentry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part of the Giant billing area: a stand-in for the game's servers that the payment SDK
 * calls (order creation, the cashier page, the config file, the zone log, statistics), on this
 * machine's loopback.
 * start() points plain-HTTP requests to any named host at it, as their proxy; the named hosts also
 * resolve to loopback through the hosts file that -Djdk.net.hosts.file=src/test/hosts names.
 */
public final class GiantServer {
    /** Every request, as "METHOD host/path body-or-query", for tests to read. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private static final Map<String, String> zones = new ConcurrentHashMap<String, String>();
    private static final AtomicInteger orderCount = new AtomicInteger();
    private static final byte[] PROBE_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==");
    private static HttpServer server;

    private GiantServer() {
    }

    /** Starts the server once and routes plain-HTTP requests to named hosts through it. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", GiantServer::handle);
            server.start();
        }
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Runs the main looper (where the SDK's answers arrive) until done holds; fails after 10 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; requests so far: " + requests);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The last request whose line starts with prefix, or null. */
    public static String lastRequest(String prefix) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).startsWith(prefix)) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        String path = exchange.getRequestURI().getPath();
        String query = "GET".equals(method) ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + host + path + " " + (query == null ? "" : query));
        Map<String, String> params = parseForm(query);

        if (path.equals("/service/create")) {
            reply(exchange, 200, "application/json", createOrder(params));
        } else if (path.equals("/service/cashier")) {
            reply(exchange, 200, "text/html; charset=utf-8", cashier(params));
        } else if (path.startsWith("/config/") && path.endsWith("-android.json")) {
            reply(exchange, 200, "application/json", config(path.substring("/config/".length()).split("-")[0]));
        } else if (path.equals("/game/area-log")) {
            String player = params.get("openid") + "/" + params.get("game_id");
            if ("POST".equals(method)) {
                zones.put(player, String.valueOf(params.get("zone_id")));
                reply(exchange, 200, "application/json", "{\"code\":0}");
            } else {
                String zone = zones.get(player);
                reply(exchange, 200, "application/json",
                        zone == null ? "{\"code\":1}" : "{\"code\":0,\"zone_id\":\"" + zone + "\"}");
            }
        } else if (path.equals("/active") || path.equals("/sdk/net-detect")) {
            reply(exchange, 200, "application/json", "{\"code\":0}");
        } else if (path.equals("/net/probe.png")) {
            reply(exchange, 200, "image/png", PROBE_PNG);
        } else {
            reply(exchange, 404, "text/plain", "not found: " + path);
        }
    }

    /** Refuses an order without product or amount; otherwise makes its id and the cashier's fields. */
    private static String createOrder(Map<String, String> params) {
        String product = params.get("product_id");
        String fee = params.get("amount");
        if (product == null || product.isEmpty() || fee == null || fee.isEmpty()) {
            return "{\"code\":1,\"msg\":\"product and amount are required\"}";
        }
        String orderId = "GT" + params.get("game_id") + "-" + orderCount.incrementAndGet();
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String uid = String.valueOf(params.get("openid"));
        String sign = md5("appid=" + params.get("game_id") + "&fee=" + fee + "&order3rd=" + orderId
                + "&pid=" + product + "&timestamp=" + timestamp + "&uid=" + uid);
        return "{\"code\":0,\"order_id\":\"" + orderId + "\",\"extra\":{"
                + "\"appid\":\"" + params.get("game_id") + "\",\"pid\":\"" + product + "\","
                + "\"timestamp\":\"" + timestamp + "\",\"notify\":\"http://pay.gamesdk.example/service/notify\","
                + "\"uid\":\"" + uid + "\",\"fee\":\"" + fee + "\",\"order3rd\":\"" + orderId + "\","
                + "\"viewtype\":2,\"v\":\"1.0\",\"sign\":\"" + sign + "\",\"subject\":\"" + product + "\"}}";
    }

    /**
     * The cashier page for the order in the query: Alipay and WeChat links in the form that
     * WebPayView parses (Base64 of "schemename=...&...str=" and the Base64 pay-app order), and the
     * close link.
     */
    private static String cashier(Map<String, String> params) {
        String order = params.get("order3rd");
        String fee = String.format(Locale.ROOT, "%.2f", Double.parseDouble(params.get("fee")));
        String alipay = "partner=\"2088000000000000\"&seller_id=\"cashier@gamesdk.example\"&out_trade_no=\"" + order
                + "\"&subject=\"" + params.get("subject") + "\"&total_fee=\"" + fee + "\"&service=\"mobile.securitypay.pay\"";
        String weChat = "appid=\"wx0000000000000000\"&partnerid=\"1900000109\"&prepayid=\"wx" + order
                + "\"&noncestr=\"" + md5(order).substring(0, 16) + "\"&timestamp=\"" + params.get("timestamp")
                + "\"&package=\"Sign=WXPay\"&sign=\"" + md5(order + fee).toUpperCase(Locale.ROOT) + "\"";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Cashier</title></head><body>"
                + "<h1>" + fee + "</h1>"
                + "<a id=\"alipay\" href=\"" + payLink("alipay.dut&alipaystr=", alipay) + "\">Alipay</a>"
                + "<a id=\"wxpay\" href=\"" + payLink("wxpay&wxstr=", weChat) + "\">WeChat Pay</a>"
                + "<a id=\"close\" href=\"pay://close.checkout.example/\">Close</a></body></html>";
    }

    private static String payLink(String scheme, String payOrder) {
        Base64.Encoder base64 = Base64.getEncoder();
        String arg = "schemename=" + scheme + base64.encodeToString(payOrder.getBytes(StandardCharsets.UTF_8));
        return "pay://plugin.checkout.example/?arg=" + base64.encodeToString(arg.getBytes(StandardCharsets.UTF_8));
    }

    /** The game's config file: forum link, QQ group key and the network measure's targets. */
    private static String config(String gameId) {
        return "{\"extra\":\"{\\\"bbs_url\\\":\\\"http://bbs.gamesdk.example/forum/" + gameId + "\\\"}\","
                + "\"channel_config\":{\"qq_group_key\":\"" + md5("qq-" + gameId).substring(0, 16) + "\"},"
                + "\"net_detect_config\":{\"r\":\"1\",\"p\":[\"sdk.gamesdk.example\"],"
                + "\"d\":[\"http://sdk.gamesdk.example/net/probe.png\"]}}";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        reply(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
