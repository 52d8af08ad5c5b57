/*
 * Stand-in for the API gateway that the SDK calls, which can't be had here: a small local server,
 * JDK only, that checks each request's signature and body digest and echoes what arrived.
 * Start: java stubs/GbopGatewayStub.java PORT APP_KEY APP_SECRET   (listens on 127.0.0.1)
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GbopGatewayStub {

    public static void main(String[] args) throws Exception {
        String appKey = args[1];
        byte[] secret = args[2].getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, appKey, secret);
            } catch (Exception e) {
                reply(exchange, 500, e.toString());
            }
        });
        server.start();
        System.out.println("gateway stub listening on http://127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange, String appKey, byte[] secret) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String bodyText = new String(body, StandardCharsets.UTF_8);
        Map<String, List<String>> params = new TreeMap<>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        if (String.valueOf(headers.getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
            addParams(params, bodyText);
        }

        String accessKey = headers.getFirst("X-Gapi-Ca-Access-Key");
        if (!appKey.equals(accessKey)) {
            reply(exchange, 401, "unknown access key: " + accessKey);
            return;
        }
        String algorithm = headers.getFirst("X-Gapi-Ca-Algorithm");
        String macName = "hmac-sha256".equals(algorithm) ? "HmacSHA256" : "hmac-sha512".equals(algorithm) ? "HmacSHA512" : null;
        if (macName == null) {
            reply(exchange, 401, "unknown algorithm: " + algorithm);
            return;
        }

        StringJoiner query = new StringJoiner("&");
        params.forEach((key, values) -> {
            Collections.sort(values);
            values.forEach(value -> query.add(key + "=" + value));
        });
        StringBuilder toSign = new StringBuilder()
                .append(exchange.getRequestMethod().toUpperCase()).append('\n')
                .append(exchange.getRequestURI().getPath()).append('\n')
                .append(query).append('\n')
                .append(accessKey).append('\n')
                .append(headers.getFirst("Date")).append('\n');
        for (String name : String.valueOf(headers.getFirst("X-Gapi-Ca-Signed-Headers")).split(";")) {
            String value = headers.getFirst(name);
            toSign.append(name).append(':').append(value == null ? "" : value).append('\n');
        }
        Mac mac = Mac.getInstance(macName);
        mac.init(new SecretKeySpec(secret, macName));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
        if (!signature.equals(headers.getFirst("X-Gapi-Ca-Signature"))) {
            reply(exchange, 401, "signature mismatch");
            return;
        }
        String digest = headers.getFirst("X-Gapi-Body-Digest");
        if (digest != null && !digest.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)))) {
            reply(exchange, 400, "body digest mismatch");
            return;
        }
        reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + "\nparams: " + params
                + "\nroute: " + headers.getFirst("X-Gapi-Route-Flag")
                + "\nbody: " + bodyText);
    }

    private static void addParams(Map<String, List<String>> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
