/*
 * Stand-in for the app's gateway API and options API, servers that can't be had here.
 *
 *   java stubs/GatewayServer.java PORT [PAYMENT_SERVICE]
 *
 * Run from the project's root: it reads stubs/data. It answers plain and proxy-form requests
 * alike, so with the JVM's http.proxyHost/http.proxyPort at 127.0.0.1:PORT (and http.nonProxyHosts
 * empty, so that loopback gateways go through it too) every gateway URL the app builds reaches it;
 * "server_base" http://127.0.0.1:PORT/ in the "mainconfig" preferences points the options API at
 * it. Accounts and device registrations are kept in memory; each request it takes is printed.
 * PAYMENT_SERVICE, when given, is the payment service that every account it issues needs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Answers the app's gateway and options endpoints from one loopback HTTP handler, using canned
 * answers loaded from stubs/data at startup. Accounts from vpnAcquire.json and renewals from
 * extend.json share the in-memory accounts and passwords maps. /node keeps only the latest form
 * sent for each device id.
 */
public class GatewayServer {
    static final Path DATA = Path.of("stubs", "data");
    static final Properties data = new Properties();
    static final Map<String, Long> accounts = new ConcurrentHashMap<>();
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    static final Map<String, Map<String, String>> nodes = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static String cert;
    static long certTime;
    static String paymentService = "";

    public static void main(String[] args) throws Exception {
        data.load(Files.newBufferedReader(DATA.resolve("server.properties")));
        cert = Files.readString(DATA.resolve("gateway.pem"));
        X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(cert.getBytes(StandardCharsets.US_ASCII)));
        certTime = x509.getNotBefore().getTime() / 1000;
        if (args.length > 1) {
            paymentService = args[1];
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 50);
        server.createContext("/", GatewayServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println(exchange.getRequestMethod() + " " + path + " " + form);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/m/vpnAcquire.json")) {
                acquire(exchange, form, base);
            } else if (path.equals("/m/extend.json")) {
                reply(exchange, 200, extend(form));
            } else if (path.equals("/m/error.json")) {
                reply(exchange, 200, "{\"status\":0}");
            } else if (path.equals("/node")) {
                nodes.put(form.getOrDefault("device_id", ""), form);
                reply(exchange, 200, "{\"status\":0,\"nodes\":" + nodes.size() + "}");
            } else if (path.equals("/getOptions")) {
                reply(exchange, 200, Files.readString(DATA.resolve("options.json")).replace("\"/apk/", "\"" + base + "/apk/"));
            } else if (path.startsWith("/apk/") && data.containsKey("apk." + path.substring(5))) {
                byte[] apk = new byte[Integer.parseInt(data.getProperty("apk." + path.substring(5)))];
                // The package is pseudo-random filler of the configured size, seeded from the path
                // so repeat downloads give the same bytes, rather than an installable package.
                new Random(path.hashCode()).nextBytes(apk);
                exchange.sendResponseHeaders(200, apk.length);
                exchange.getResponseBody().write(apk);
            } else {
                reply(exchange, 404, "{\"status\":-1,\"msg\":\"not found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    static void acquire(HttpExchange exchange, Map<String, String> form, String base) throws IOException {
        String location = form.getOrDefault("location", "0");
        String[] answer = data.getProperty("location." + location, data.getProperty("location.0")).split(" ", 4);
        if (answer[0].equals("http")) {
            exchange.sendResponseHeaders(Integer.parseInt(answer[1]), -1);
        } else if (answer[0].equals("text")) {
            reply(exchange, 200, String.join(" ", answer).substring(5));
        } else if (answer[0].equals("status")) {
            String url = answer[2].equals("-") ? "" : base + answer[2];
            reply(exchange, 200, json(map("status", Integer.parseInt(answer[1]), "msg", answer[3],
                    "data", map("upgradeUrl", url, "apk", url, "migrateAction", "", "migrateMessage", ""))));
        } else {
            List<Object> gateways = new ArrayList<>();
            for (String gateway : String.join(" ", answer).substring(9).split(" ")) {
                if (!gateway.equals(form.get("excludeGateway"))) {
                    Map<String, Object> entry = map("gateway", gateway, "port", 500, "location",
                            Integer.parseInt(location), "cert", cert, "certTime", certTime);
                    gateways.add(gateway.equals(form.get("preferGateway")) ? 0 : gateways.size(), entry);
                }
            }
            if (gateways.isEmpty()) {
                reply(exchange, 200, json(map("status", -5, "msg", "No gateway is free in this location")));
                return;
            }
            String username = "vpn" + (accounts.size() + 1) + "-" + Integer.toHexString(random.nextInt());
            String password = Long.toHexString(random.nextLong());
            long expire = Long.parseLong(data.getProperty("expire"));
            accounts.put(username, System.currentTimeMillis() + expire * 1000);
            passwords.put(username, password);
            Map<String, Object> account = map("username", username, "password", password, "expire", expire,
                    "accountType", 1, "paymentService", paymentService, "gatewayList", gateways,
                    "info", map("en", "Account " + username + " for " + form.get("username") + ", valid for "
                            + expire / 60 + " minutes"));
            reply(exchange, 200, json(map("status", 0, "data", account)));
        }
    }

    static String extend(Map<String, String> form) {
        String username = form.get("username");
        if (!accounts.containsKey(username)) {
            return json(map("status", -1, "msg", "unknown account " + username));
        }
        long expire = Long.parseLong(data.getProperty("expire"));
        long expireAt = accounts.merge(username, expire * 1000, (old, more) -> Math.max(old, System.currentTimeMillis()) + more);
        return json(map("status", 0, "data", map("username", username, "password", passwords.get(username),
                "expire", (expireAt - System.currentTimeMillis()) / 1000, "accountType", 1)));
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    static String json(Object value) {
        if (value instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(entry.getKey())).append(':').append(json(entry.getValue()));
            }
            return sb.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                sb.append(sb.length() > 1 ? "," : "").append(json(item));
            }
            return sb.append(']').toString();
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
        return String.valueOf(value);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
