// Stand-in for the merchant's server: a small real HTTP server on 127.0.0.1. It prints a random single-use pairing
// code, pairs a device for it (POST /api/devices/pair), takes SMS from paired devices (POST /api/sms: "accepted",
// or "duplicate" for an id it has), and revokes a device as the dashboard would (DELETE /api/devices/<id>).
// Run: java stubs/PayServer.java 3000
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayServer {
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Set<String> smsIds = ConcurrentHashMap.newKeySet();
    public final HttpServer http;
    public volatile String code;

    public PayServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/devices/pair", this::pair);
        http.createContext("/api/sms", this::sms);
        http.createContext("/api/devices/", ex -> reply(ex, ex.getRequestMethod().equals("DELETE") && devices.remove(ex.getRequestURI().getPath().substring(13)) != null ? 200 : 404, "{}"));
        http.start();
        newCode();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("PayServer on http://127.0.0.1:" + new PayServer(Integer.parseInt(args.length > 0 ? args[0] : "3000")).http.getAddress().getPort());
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private void newCode() { code = hex(8); System.out.println("Pairing code: " + code); }

    private synchronized void pair(HttpExchange ex) throws IOException {
        if (!code.equalsIgnoreCase(field(body(ex), "code"))) { reply(ex, 401, "{}"); return; }
        String id = UUID.randomUUID().toString(), secret = hex(32);
        devices.put(id, secret);
        newCode();
        reply(ex, 200, "{\"deviceId\":\"" + id + "\",\"deviceSecret\":\"" + secret + "\"}");
    }

    private void sms(HttpExchange ex) throws IOException {
        String secret = devices.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Device-Id"))), body = body(ex);
        if (secret == null || !("Bearer " + secret).equals(ex.getRequestHeaders().getFirst("Authorization"))) { reply(ex, 401, "{}"); return; }
        boolean fresh = smsIds.add(String.valueOf(field(body, "id")));
        if (fresh) System.out.println("SMS " + body);
        reply(ex, 200, "{\"status\":\"" + (fresh ? "accepted" : "duplicate") + "\"}");
    }

    private static String body(HttpExchange ex) throws IOException { return new String(ex.getRequestBody().readAllBytes(), "UTF-8"); }

    /** A string member of a flat JSON object, its escapes left as sent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
