/*
 * Stand-in for the app's backend: a small HTTP server on this machine. It keeps its users in memory
 * and reads its location list, newest version and products from a data file (stubs/data/backend.json).
 * Every answer is JSON with "code" 0, or a refusal with "code" 1 and a "message".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BackendServer {
    private static final long DAY = 24L * 3600 * 1000;

    private final HttpServer server;
    private final JSONObject data;
    /** Device users by username, and Google accounts by signInUsername. */
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Set<String> usedTokens = new HashSet<>();

    public BackendServer(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
    }

    public static JSONObject loadData(String name) throws IOException, JSONException {
        String dir = System.getProperty("standin.data", "stubs/data");
        return new JSONObject(new String(Files.readAllBytes(Paths.get(dir, name)), StandardCharsets.UTF_8));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void close() {
        server.stop(0);
    }

    /** The gateway's login check: a device user with this password. */
    public synchronized boolean checkUser(String username, String password) {
        JSONObject user = users.get(username);
        return user != null && user.optString("password").equals(password);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> p = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath(), p);
        } catch (Exception e) {
            answer = refuse(String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/api/register.json")) {
            String username = p.get("username");
            if (username == null || username.isEmpty()) {
                return refuse("no device id");
            }
            if (!users.containsKey(username)) {
                users.put(username, new JSONObject().put("username", username)
                        .put("password", UUID.randomUUID().toString()).put("vipLevel", 0).put("vipExpireTime", 0));
            }
            return ok(users.get(username), null);
        }
        if (!checkUser(p.get("username"), p.get("password"))) {
            return refuse("unknown user or wrong password");
        }
        JSONObject user = users.get(p.get("username"));
        JSONObject account = accounts.get(String.valueOf(p.get("signInUsername")));
        if (account != null && !account.optString("signInPassword").equals(p.get("signInPassword"))) {
            return refuse("wrong sign-in password");
        }
        switch (path) {
            case "/api/location.json":
                return ok(user, account).put("locations", data.getJSONArray("locations"))
                        .put("version", data.getJSONObject("version"));
            case "/api/googleSignIn.json":
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder()
                        .decode(p.get("idToken").split("\\.")[1]), StandardCharsets.UTF_8));
                String signInUsername = "google:" + claims.getString("sub");
                if (!accounts.containsKey(signInUsername)) {
                    accounts.put(signInUsername, new JSONObject().put("signInUsername", signInUsername)
                            .put("signInPassword", UUID.randomUUID().toString()).put("vipLevel", 0)
                            .put("vipExpireTime", 0));
                }
                account = accounts.get(signInUsername);
                account.put("displayName", claims.optString("name", claims.optString("email")));
                return ok(user, account);
            case "/api/payment/applyGooglePayment.json":
                String token = p.get("token");
                long days = data.getJSONObject("products").optLong(String.valueOf(p.get("productId")));
                if (token == null || days == 0 || p.get("orderId") == null || !usedTokens.add(token)) {
                    return refuse("purchase refused");
                }
                JSONObject owner = account != null ? account : user;
                long from = Math.max(System.currentTimeMillis(), owner.optLong("vipExpireTime"));
                owner.put("vipLevel", 1).put("vipExpireTime", from + days * DAY);
                return ok(user, account);
            default:
                return refuse("unknown path " + path);
        }
    }

    /** The user as the app keeps it: the device user, the account's sign-in and the account's level. */
    private static JSONObject ok(JSONObject user, JSONObject account) throws JSONException {
        JSONObject level = account != null ? account : user;
        if (level.optLong("vipExpireTime") < System.currentTimeMillis()) {
            level.put("vipLevel", 0);
        }
        JSONObject answer = new JSONObject().put("username", user.get("username")).put("password", user.get("password"))
                .put("vipLevel", level.getInt("vipLevel")).put("vipExpireTime", level.getLong("vipExpireTime"));
        if (account != null) {
            answer.put("signInUsername", account.get("signInUsername")).put("signInPassword", account.get("signInPassword"))
                    .put("displayName", account.get("displayName")).put("loginType", 1);
        }
        return new JSONObject().put("code", 0).put("user", answer);
    }

    private static JSONObject refuse(String message) {
        try {
            return new JSONObject().put("code", 1).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
