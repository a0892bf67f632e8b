// Stand-in for the charging server this app talks to: a small HTTP server on 127.0.0.1 answering
// the app's API from data.json (users and tokens kept in memory). It commands no charging piles.
package chargingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChargingServer {

    /** Latest app version offered by api/version; may be changed at run time. */
    public static int version;
    public static String message;

    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>绿方块</title></head>"
            + "<body><h1>绿方块</h1></body></html>";
    private static JSONArray pileGroups;
    // Kept in memory, keyed by user id, by openid (to a user id) and by token id.
    private static JSONObject users;
    private static JSONObject openids;
    private static JSONObject tokens;
    private static String baseUrl;

    /** Answered with this HTTP status and {"status":code,"message":...}. */
    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts the server once per JVM (port 0 = any free port) and returns its base URL. */
    public static synchronized String start(int port) {
        if (baseUrl != null) {
            return baseUrl;
        }
        try {
            load();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/", ChargingServer::handle);
            // Started from a daemon thread so that its dispatcher thread is one too.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            return baseUrl;
        } catch (Exception e) {
            throw new IllegalStateException("charging server failed to start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        Thread.currentThread().join();
    }

    private static void load() throws Exception {
        String path = System.getProperty("chargingserver.data", "stubs/chargingserver/data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        version = data.getInt("version");
        message = data.getString("message");
        pileGroups = data.getJSONArray("pilegroups");
        users = data.getJSONObject("users");
        openids = data.getJSONObject("openids");
        tokens = data.getJSONObject("tokens");
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.equals("download/alneno.apk")) {
                byte[] apk = new byte[4096];
                for (int i = 0; i < apk.length; i++) {
                    apk[i] = (byte) (i < 4 ? "PK\3\4".charAt(i) : i * 31);
                }
                send(ex, 200, "application/vnd.android.package-archive", apk);
            } else if (path.startsWith("api/")) {
                Map<String, String> query = new HashMap<>();
                String raw = ex.getRequestURI().getRawQuery();
                for (String part : raw == null ? new String[0] : raw.split("&")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        query.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", api(path, query).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "text/html; charset=utf-8", PAGE.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            int code = e instanceof HttpError ? ((HttpError) e).code : e instanceof IllegalArgumentException ? 400 : 500;
            String body = "{\"status\":" + code + ",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
            send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static synchronized JSONObject api(String path, Map<String, String> query) throws Exception {
        if (path.equals("api/version")) {
            return ok(new JSONObject().put("version", version).put("message", message)
                    .put("url", baseUrl + "download/alneno.apk"));
        } else if (path.equals("api/pilegroups")) {
            return ok(pileGroups);
        } else if (path.startsWith("api/token/")) {
            JSONObject answer = userToken(path.substring("api/token/".length()));
            if (answer == null) {
                throw new HttpError(404, "token not found");
            }
            return answer;
        } else if (path.equals("api/wechat/login")) {
            String openid = query.get("openid");
            if (openid == null || openid.isEmpty()) {
                throw new HttpError(400, "openid required");
            }
            if (!openids.has(openid)) {
                int id = users.length() + 1;
                while (users.has(String.valueOf(id))) {
                    id++;
                }
                users.put(String.valueOf(id), new JSONObject().put("id", id).put("name", "微信用户")
                        .put("mobile", "").put("avatar", "").put("bind_mobile", false));
                openids.put(openid, id);
            }
            String tokenId = UUID.randomUUID().toString();
            tokens.put(tokenId, new JSONObject().put("user", openids.getInt(openid)).put("expiration", 7200));
            return userToken(tokenId);
        } else if (path.equals("api/prepay")) {
            if (!tokens.has(query.get("token"))) {
                return new JSONObject().put("status", 401).put("message", "invalid token");
            }
            double fee;
            try {
                fee = Double.parseDouble(query.get("fee"));
            } catch (RuntimeException e) {
                fee = 0;
            }
            if (!(fee > 0 && fee < 1e9)) {
                return new JSONObject().put("status", 400).put("message", "invalid fee");
            }
            Map<String, String> fields = new TreeMap<>();
            fields.put("nonceStr", randomHex());
            fields.put("partnerId", "1900000109");
            fields.put("prepay_id", "wx" + randomHex().substring(4));
            fields.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            String signed = fields.entrySet().stream().map(Object::toString).collect(Collectors.joining("&"));
            byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
            return ok(new JSONObject(fields).put("paySign", String.format("%032X", new BigInteger(1, md5))));
        } else if (path.equals("api/unbind")) {
            tokens.remove(query.get("token"));
            return new JSONObject().put("status", 200);
        }
        throw new HttpError(404, "not found");
    }

    private static JSONObject userToken(String tokenId) throws Exception {
        JSONObject token = tokens.optJSONObject(tokenId);
        return token == null ? null : new JSONObject().put("id", tokenId)
                .put("expiration", token.getInt("expiration")).put("user", users.getJSONObject(token.getString("user")));
    }

    private static JSONObject ok(Object data) throws Exception {
        return new JSONObject().put("status", 200).put("data", data);
    }

    private static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            // the client went away; nothing more to tell it
        }
    }
}
