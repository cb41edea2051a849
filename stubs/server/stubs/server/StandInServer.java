/*
 * Stand-in for the maker's servers (events, openlog, gatekeeper, gid, sign-in),
 * which are not here. Started by a run or a test on 127.0.0.1 at a free port;
 * keeps what it receives so that a run can read it back.
 */
package stubs.server;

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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer implements AutoCloseable {
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, List<String>> bodies = new HashMap<>();
    private final Map<String, List<String>> headerValues = new HashMap<>();
    private final Map<String, String> gids = new HashMap<>();
    private final Map<String, String[]> codes = new HashMap<>();   // code -> {client_id, scope, user}
    private final Map<String, String[]> tokens = new HashMap<>();  // kid -> {mac_key, client_id, scope, user}
    private String gatekeeper = "{}";

    private StandInServer(HttpServer server) {
        this.server = server;
    }

    public static StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        StandInServer s = new StandInServer(http);
        http.createContext("/", s::handle);
        http.setExecutor(s.pool);
        http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setGatekeeper(String json) {
        gatekeeper = json == null ? "{}" : json;
    }

    public synchronized List<String> received(String path) {
        return new ArrayList<>(bodies.getOrDefault(path, List.of()));
    }

    public synchronized List<String> await(String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        long left;
        while (bodies.getOrDefault(path, List.of()).size() < count
                && (left = end - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        return received(path);
    }

    public synchronized List<String> headers(String name) {
        return new ArrayList<>(headerValues.getOrDefault(name.toLowerCase(Locale.ROOT), List.of()));
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            record(ex, path, "GET".equals(method) ? (query == null ? "" : query) : body);
            String key = method + " " + path;
            switch (key) {
                case "POST /events":
                case "POST /openlog/business":
                case "POST /openlog/technology":
                    reply(ex, 200, "{\"success\":true}");
                    break;
                case "GET /gatekeeper":
                    String gk;
                    synchronized (this) { gk = gatekeeper; }
                    reply(ex, 200, gk);
                    break;
                case "GET /gid":
                    gid(ex, form(query));
                    break;
                case "POST /oauth/authorize":
                    authorize(ex, form(body));
                    break;
                case "POST /oauth/token":
                    token(ex, form(body));
                    break;
                case "GET /account/profile":
                    profile(ex, method);
                    break;
                default:
                    reply(ex, 404, "{\"error\":\"not_found\"}");
            }
        } finally {
            ex.close();
        }
    }

    private synchronized void record(HttpExchange ex, String path, String data) {
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headerValues.computeIfAbsent(h.getKey().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                    .addAll(h.getValue());
        }
        bodies.computeIfAbsent(path, k -> new ArrayList<>()).add(data);
        notifyAll();
    }

    private void gid(HttpExchange ex, Map<String, String> q) throws IOException {
        String device = q.getOrDefault("device_id", "");
        if (device.isEmpty()) {
            reply(ex, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String id;
        synchronized (this) { id = gids.computeIfAbsent(device, k -> UUID.randomUUID().toString()); }
        reply(ex, 200, "{\"gid\":\"" + esc(id) + "\"}");
    }

    private void authorize(HttpExchange ex, Map<String, String> f) throws IOException {
        String client = f.getOrDefault("client_id", "");
        String scope = f.getOrDefault("scope", "");
        if (client.isEmpty() || scope.isEmpty()) {
            reply(ex, 400, "{\"error\":\"access_denied\"}");
            return;
        }
        String login = f.getOrDefault("login_token", "");
        String user = login.isEmpty() ? "web" : login;
        String code = UUID.randomUUID().toString();
        synchronized (this) { codes.put(code, new String[] {client, scope, user}); }
        reply(ex, 200, "{\"code\":\"" + esc(code) + "\"}");
    }

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        String client = f.getOrDefault("client_id", "");
        String[] grant = null;
        if ("authorization_code".equals(f.get("grant_type"))) {
            synchronized (this) {
                String[] c = codes.get(f.getOrDefault("code", ""));
                if (c != null && c[0].equals(client)) {
                    grant = codes.remove(f.get("code"));   // one use only
                }
            }
        }
        if (grant == null) {
            reply(ex, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String kid = UUID.randomUUID().toString().replace("-", "");
        String macKey = UUID.randomUUID().toString().replace("-", "");
        synchronized (this) { tokens.put(kid, new String[] {macKey, grant[0], grant[1], grant[2]}); }
        reply(ex, 200, "{\"kid\":\"" + esc(kid) + "\",\"mac_key\":\"" + esc(macKey)
                + "\",\"token_type\":\"mac\",\"mac_algorithm\":\"hmac-sha-1\",\"scope\":\""
                + esc(grant[1]) + "\"}");
    }

    private void profile(HttpExchange ex, String method) throws IOException {
        String[] tok = checkMac(ex, method);
        if (tok == null) {
            reply(ex, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        String openid = UUID.nameUUIDFromBytes((tok[1] + "|" + tok[3]).getBytes(StandardCharsets.UTF_8)).toString();
        String unionid = UUID.nameUUIDFromBytes(("union|" + tok[3]).getBytes(StandardCharsets.UTF_8)).toString();
        reply(ex, 200, "{\"openid\":\"" + esc(openid) + "\",\"unionid\":\"" + esc(unionid)
                + "\",\"name\":\"" + esc("Player " + openid.substring(0, 6))
                + "\",\"avatar\":\"" + esc(url() + "/avatar/" + openid + ".png") + "\"}");
    }

    /** Returns the token record when the MAC Authorization header is valid, else null. */
    private String[] checkMac(HttpExchange ex, String method) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("MAC ")) return null;
        Map<String, String> p = new HashMap<>();
        Matcher m = AUTH_PARAM.matcher(auth.substring(4));
        while (m.find()) p.put(m.group(1), m.group(2));
        String kid = p.get("id"), ts = p.get("ts"), nonce = p.get("nonce"), mac = p.get("mac");
        if (kid == null || ts == null || nonce == null || mac == null) return null;
        String[] tok;
        synchronized (this) { tok = tokens.get(kid); }
        if (tok == null) return null;
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        if (hostHeader == null) return null;
        String host = hostHeader, port = "80";
        int colon = hostHeader.lastIndexOf(':');
        if (colon >= 0 && colon > hostHeader.lastIndexOf(']')) {
            host = hostHeader.substring(0, colon);
            port = hostHeader.substring(colon + 1);
        }
        String uri = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) uri += "?" + query;
        // The ext attribute of the Authorization header is never read, so this string always ends
        // with an empty ext line. The OAuth 2.0 MAC token draft puts the client's ext value on
        // that line, so a request that sends a non-empty ext fails this check in this stub.
        String data = ts + "\n" + nonce + "\n" + method + "\n" + uri + "\n" + host + "\n" + port + "\n" + "\n";
        try {
            Mac hmac = Mac.getInstance("HmacSHA1");
            hmac.init(new SecretKeySpec(tok[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(hmac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    mac.getBytes(StandardCharsets.UTF_8)) ? tok : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> out = new HashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                // malformed escape: skip the field
            }
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
