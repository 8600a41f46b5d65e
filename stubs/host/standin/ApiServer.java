// Stand-in for the product's API server (its backend, not rebuilt): HTTPS on 127.0.0.1:443 for
// primary.service.example and secondary.service.example (a hosts-file setting of the JVM points
// both here), answering the routes panel, connect and comment from a data file, with the relay
// stand-ins behind it. Its key pair is the test JVM's trust store, made at build time.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    public static final String DATA = "stubs/api.json";
    // The data in force, which a run may change; with "reason" the panel answers succ:false.
    public static JSONObject data;
    // While set, every request fails with 503.
    public static volatile boolean down;
    // Each request's form fields, with its route, host and ver header.
    public static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    public static String key;
    public static String iv;
    public static Relay[] relays;
    private static HttpsServer server;

    public static synchronized void start(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        down = false;
        requests.clear();
        if (server != null) {
            return;
        }
        key = randomHex();
        iv = randomHex();
        JSONArray weights = data.getJSONArray("relay_weights");
        relays = new Relay[weights.length()];
        for (int i = 0; i < relays.length; i++) {
            relays[i] = new Relay();
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
        store.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    private static String randomHex() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        String route = exchange.getRequestURI().getPath().substring(1);
        form.put("route", route);
        form.put("host", exchange.getRequestHeaders().getFirst("Host"));
        form.put("ver", exchange.getRequestHeaders().getFirst("ver"));
        requests.add(form);
        byte[] answer = new byte[0];
        if (!down) {
            try {
                answer = answer(route, form).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.length > 0 ? 200 : 503, answer.length > 0 ? answer.length : -1);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static JSONObject answer(String route, Map<String, String> form) throws Exception {
        if (route.equals("panel")) {
            if (data.has("reason")) {
                return new JSONObject().put("succ", false).put("reason", data.getString("reason"));
            }
            return new JSONObject(data, new String[]{"update_checker", "show_comment_tip",
                    "download_url", "vpn_list", "tips"})
                    .put("succ", true).put("is_vip", false).put("deadtime", 0).put("is_show_ad", false);
        }
        if (route.equals("connect")) {
            JSONArray servers = data.getJSONArray("vpn_list");
            for (int i = 0; i < servers.length(); i++) {
                if (String.valueOf(servers.getJSONObject(i).getInt("vpn_id")).equals(form.get("vpn_id"))) {
                    JSONArray info = new JSONArray();
                    for (int r = 0; r < relays.length; r++) {
                        info.put(new JSONObject().put("address", "127.0.0.1")
                                .put("port", relays[r].socket.getLocalPort())
                                .put("prob", data.getJSONArray("relay_weights").getInt(r)));
                    }
                    return new JSONObject().put("succ", true).put("tun_config", data.getString("tun_config"))
                            .put("aes_crypto_key", key).put("aes_crypto_iv", iv).put("vpn_server_info", info);
                }
            }
            return new JSONObject().put("succ", false).put("reason", "Unknown server");
        }
        return new JSONObject().put("succ", route.equals("comment"));
    }
}
