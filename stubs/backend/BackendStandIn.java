// Stand-in for the SDK's backend (the real push server can't be had here): a small HTTPS server
// doing the work of each endpoint the SDK calls, with its state in memory. Prints one line per
// request (method, path, form fields, cookie, status). Started by start.sh beside this file:
//   java BackendStandIn.java KEYSTORE.p12 PASSWORD [PORT]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {
    private static final Pattern COOKIE = Pattern.compile("ralterel_token=([^;\\s]+)");
    private static final Path IMAGES = Paths.get(System.getProperty("images", "images"));

    /** device token -> subscriber token, and subscriber token -> what the SDK told about it */
    private final Map<String, String> subscribers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Map<String, Integer> locationChecks = new ConcurrentHashMap<>();
    private final Map<String, Integer> clicks = new ConcurrentHashMap<>();
    private final Map<String, String> consents = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        BackendStandIn backend = new BackendStandIn();
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher m = COOKIE.matcher(cookieHeader == null ? "" : cookieHeader);
        String cookie = m.find() ? m.group(1) : null;
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status;
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/images/")) {
                status = serveImage(exchange, path.substring("/images/".length()));
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                status = send(exchange, 404, "{\"error\":\"not found\"}");
            } else {
                status = post(exchange, path, form, cookie);
            }
        } finally {
            exchange.close();
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " fields=" + form + " cookie=" + cookie + " -> " + status);
    }

    private int post(HttpExchange exchange, String path, Map<String, String> form, String cookie) throws IOException {
        boolean known = cookie != null && subscribers.containsValue(cookie);
        switch (path) {
            case "/api/v1/add/": {
                String token = form.get("token_id");
                if (isBlank(token) || isBlank(form.get("api_key")) || isBlank(form.get("website_id"))) {
                    return send(exchange, 400, "{\"error\":\"token_id, api_key and website_id are required\"}");
                }
                String subscriber = subscribers.computeIfAbsent(token, t -> UUID.randomUUID().toString());
                exchange.getResponseHeaders().add("Set-Cookie", "ralterel_token=" + subscriber + "; Path=/");
                return send(exchange, 200, "{\"cookie_token\":\"" + subscriber + "\"}");
            }
            case "/api/v1/device/create/":
                if (!known) return send(exchange, 403, "{\"error\":\"unknown subscriber\"}");
                devices.put(cookie, form);
                return send(exchange, 200, "{\"status\":\"created\"}");
            case "/api/v1/location/": {
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                if (known) locationChecks.merge(cookie, 1, Integer::sum);
                return send(exchange, 200, "{\"status\":\"ok\",\"address\":\"" + address + "\"}");
            }
            case "/api/v1/click/": {
                String subscriber = form.get("ralterel_token");
                if (subscriber == null || !subscribers.containsValue(subscriber) || isBlank(form.get("notification_id"))) {
                    return send(exchange, 403, "{\"error\":\"unknown subscriber\"}");
                }
                clicks.merge(subscriber + "/" + form.get("notification_id"), 1, Integer::sum);
                return send(exchange, 200, "{\"status\":\"ok\"}");
            }
            case "/api/v1/advertisement/consent/":
                if (!known) return send(exchange, 403, "{\"error\":\"unknown subscriber\"}");
                if (!"yes".equals(form.get("consent")) && !"no".equals(form.get("consent"))) {
                    return send(exchange, 400, "{\"error\":\"consent is yes or no\"}");
                }
                consents.put(cookie, form.get("consent"));
                return send(exchange, 200, "{\"status\":\"ok\"}");
            default:
                return send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private static int serveImage(HttpExchange exchange, String name) throws IOException {
        Path file = IMAGES.resolve(name).normalize();
        if (!file.startsWith(IMAGES) || !Files.isRegularFile(file)) {
            return send(exchange, 404, "{\"error\":\"not found\"}");
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return 200;
    }

    private static int send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }
}
