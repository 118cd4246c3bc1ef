// Stand-in for the game's server (wx_do.jsp, miz_login.jsp, test/unreg/accunregii.jsp) and for
// WeChat's sign-in API (/sns/...), on 127.0.0.1. It checks each server request's sign with the
// key it is given; nobody is a member unless addMember makes one.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    private final HttpServer http;
    private final String key;
    private final String secret;
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();        // code -> {openid, nickname}
    private final Map<String, String> nicknames = new ConcurrentHashMap<>();      // openid -> nickname
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();   // token -> openid
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();  // token -> openid
    private final Set<String> users = ConcurrentHashMap.newKeySet();              // logged-in openids
    private final Set<String> members = ConcurrentHashMap.newKeySet();            // pkg|deviceid
    private volatile boolean expireNextToken;

    public StubServer(String key, String secret) throws IOException {
        this.key = key;
        this.secret = secret;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** A WeChat user who will sign in with this code. */
    public void addUser(String code, String openid, String nickname) {
        codes.put(code, new String[]{openid, nickname});
    }

    public void addMember(String pkg, String deviceid) {
        members.add(pkg + "|" + deviceid);
    }

    /** The access token of the next sign-in runs out at once: WeChat no longer holds it, its refresh token works. */
    public void expireNextAccessToken() {
        expireNextToken = true;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = "POST".equals(ex.getRequestMethod())
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : ex.getRequestURI().getRawQuery();
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        p.put("path", path);
        requests.add(p);
        String answer = path.startsWith("/sns/") ? wechat(path, p) : server(path, query, p);
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(answer == null ? 403 : 200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String server(String path, String query, Map<String, String> p) {
        int at = query.lastIndexOf("&sign=");
        if (at < 0 || !md5(query.substring(0, at) + "&key=" + key).equals(p.get("sign"))) return null;
        String openid = p.getOrDefault("openId", "");
        if (path.endsWith("/wx_do.jsp")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            if ("NATIVE".equals(p.get("tradeType")))
                return "{\"stateCode\":\"0\",\"codeUrl\":\"weixin://wxpay/bizpayurl?pr=" + id.substring(0, 8) + "\"}";
            return String.format("{\"stateCode\":\"0\",\"data\":{\"appId\":\"%s\",\"partnerId\":\"%s\",\"prepayId\":\"wx%s\","
                    + "\"nonceStr\":\"%s\",\"packageValue\":\"Sign=WXPay\"}}", p.get("appid"), p.get("partnerid"), id, id);
        }
        if (path.endsWith("/miz_login.jsp") && "loginV".equals(p.get("Action"))) {
            if (openid.isEmpty()) return "0";
            users.add(openid);
            return "1";
        }
        if (path.endsWith("/miz_login.jsp") && "getstatusV".equals(p.get("Action")))
            return members.contains(p.get("pkg") + "|" + p.get("deviceid")) ? "1" : "0";
        if (path.endsWith("/accunregii.jsp")) return users.remove(openid) ? "1" : "0";
        return null;
    }

    private String wechat(String path, Map<String, String> p) {
        String openid;
        switch (path) {
            case "/sns/oauth2/access_token":
                // Only the secret and the code are checked; appid and grant_type are ignored here,
                // whereas WeChat rejects a request whose appid or grant_type is wrong.
                if (!secret.equals(p.get("secret"))) return error(40125, "invalid appsecret");
                String[] user = codes.remove(String.valueOf(p.get("code")));
                if (user == null) return error(40029, "invalid code");
                nicknames.put(user[0], user[1]);
                String refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, user[0]);
                String answer = tokens(user[0], refresh);
                if (expireNextToken) {
                    expireNextToken = false;
                    accessTokens.values().removeIf(user[0]::equals);
                }
                return answer;
            case "/sns/oauth2/refresh_token":
                // Refresh tokens never expire in this stub and the same one is echoed back, and
                // appid is not checked; WeChat's refresh tokens do expire.
                openid = refreshTokens.get(String.valueOf(p.get("refresh_token")));
                return openid == null ? error(40030, "invalid refresh_token") : tokens(openid, p.get("refresh_token"));
            case "/sns/auth":
                openid = accessTokens.get(String.valueOf(p.get("access_token")));
                return openid != null && openid.equals(p.get("openid")) ? error(0, "ok") : error(40003, "invalid openid");
            case "/sns/userinfo":
                openid = accessTokens.get(String.valueOf(p.get("access_token")));
                if (openid == null || !openid.equals(p.get("openid"))) return error(40003, "invalid openid");
                // Sex, location, avatar and privileges are fixed blanks here, whereas WeChat
                // returns the user's own profile values.
                return String.format("{\"openid\":\"%s\",\"nickname\":\"%s\",\"sex\":0,\"province\":\"\",\"city\":\"\","
                        + "\"country\":\"\",\"headimgurl\":\"\",\"privilege\":[]}", openid, nicknames.get(openid));
            default:
                return error(40066, "invalid url");
        }
    }

    private String tokens(String openid, String refresh) {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, openid);
        return String.format("{\"access_token\":\"%s\",\"expires_in\":7200,\"refresh_token\":\"%s\",\"openid\":\"%s\","
                + "\"scope\":\"snsapi_userinfo\"}", access, refresh, openid);
    }

    private static String error(int code, String msg) {
        return "{\"errcode\":" + code + ",\"errmsg\":\"" + msg + "\"}";
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
