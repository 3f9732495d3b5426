/*
 * Serves a JSON HTTP API on the loopback address and keeps every user, token, reward and log in
 * memory for the life of the process. For each request, handle merges the query string with the
 * form body, or with the top-level keys of a JSON body, into one parameter map, and takes the
 * route from the r parameter or from the path. It then runs route while holding the server's lock,
 * so the shared maps are only touched one request at a time, and wraps the result, a Fail, or any
 * other exception (as 500) in the code, msg and data envelope. Logins issue HMAC-signed tokens
 * that later calls resolve through the tokens map. Rewards are paid at most once per req_id and
 * capped per user per day. Risk payloads must carry a sign matching the HMAC of signBase under
 * their app's key, and a repeated nonce gets 409.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's one backend (BuildConfig.API_BASE_URL, set by -Dqxar.api.base): the server
 * behind {@code <base>/saasnext/index.php?r=<route>} that the native app (/api/qxar/...), the H5 site
 * through the app's local proxy (/api/legacy/...) and the risk SDK (/api/risk/...) call, plus the
 * red-envelope list {@code <base>/api/redpack}. Bound to 127.0.0.1; users, tokens, coins, counts and
 * records live in memory; configs and stream material come from the data file (system property
 * backend.data, default stubs/backend/data.json). Answers are {"code","msg","data"}, code 200 = ok,
 * 401 = bad token, 403 = refused (data.state says why), 400/404/409 as usual.
 */
public final class BackendServer {

    /** An answer other than success. */
    static final class Fail extends RuntimeException {
        final int http, code; final Object data;
        Fail(int http, int code, String msg, Object data) { super(msg); this.http = http; this.code = code; this.data = data; }
    }

    static final class User {
        final long uid; String deviceId, openid, unionid, nickname, avatar = ""; long cents;
        User(long uid, String nickname) { this.uid = uid; this.nickname = nickname; }
    }

    /** One request: merged query + form (or top-level JSON) parameters, the JSON body if any, the headers. */
    final class Req {
        final HttpExchange ex; final Map<String, String> p; final JSONObject json;
        Req(HttpExchange ex, Map<String, String> p, JSONObject json) { this.ex = ex; this.p = p; this.json = json; }
        String get(String k) { String v = p.get(k); return v == null ? "" : v; }
        String need(String k) { String v = get(k); if (v.isEmpty()) throw new Fail(400, 400, "缺少参数 " + k, null); return v; }
        String token() {
            String t = ex.getRequestHeaders().getFirst("token");
            String a = ex.getRequestHeaders().getFirst("Authorization");
            if ((t == null || t.isEmpty()) && a != null) t = a.replaceFirst("^Bearer ", "").trim();
            return t == null || t.isEmpty() ? get("token") : t;
        }
        User user() { Long uid = tokens.get(token()); return uid == null ? null : users.get(uid); }
        User auth() { User u = user(); if (u == null) throw new Fail(401, 401, "登录已失效，请重新登录", null); return u; }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
    private final JSONObject data;
    private final SecureRandom rnd = new SecureRandom();
    private final byte[] secret = new byte[32];

    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> byDevice = new HashMap<>(), byOpenid = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();        // uid|day -> rewards paid
    private final Map<String, JSONObject> paid = new HashMap<>();        // reqId -> reward record
    private final Map<String, Long> marks = new HashMap<>();             // sign|uid|day -> time
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, List<JSONObject>> logs = new HashMap<>();
    private long nextUid = 10001, msgSeq;

    private BackendServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/backend/data.json"))), StandardCharsets.UTF_8));
        rnd.nextBytes(secret);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static BackendServer start(int port) {
        try { return new BackendServer(port); } catch (Exception e) { throw new IllegalStateException("backend start: " + e, e); }
    }

    public int getPort() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** What the server recorded under a kind (ad_error, secondary, login_data, getview, reward, sign, clockin, risk_event, risk_event_rejected). */
    public synchronized List<JSONObject> records(String kind) { return new ArrayList<>(logs.getOrDefault(kind, new ArrayList<>())); }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("backend.port", "18080"));
        BackendServer s = start(port);
        System.out.println("backend stand-in on " + s.baseUrl() + " (set -Dqxar.api.base=" + s.baseUrl() + ")");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().startsWith("/avatar/")) { avatar(ex); return; }
        int status = 200, code = 200;
        String msg = "ok";
        Object res = null;
        try {
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject json = null;
            if (body.startsWith("{")) {
                json = new JSONObject(body);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) { String k = it.next(); p.putIfAbsent(k, String.valueOf(json.get(k))); }
            } else form(body, p);
            String path = ex.getRequestURI().getPath();
            String r = path.equals("/saasnext/index.php") ? p.getOrDefault("r", "") : path;
            synchronized (this) { res = route(r, new Req(ex, p, json)); }
        } catch (Fail f) {
            status = f.http; code = f.code; msg = f.getMessage(); res = f.data;
        } catch (Exception e) {
            status = code = 500; msg = "服务异常: " + e;
        }
        String out;
        try {
            out = new JSONObject().put("code", code).put("msg", msg).put("data", res == null ? JSONObject.NULL : res).toString();
        } catch (Exception e) { out = "{\"code\":500,\"msg\":\"json\",\"data\":null}"; }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            if (!k.isEmpty()) p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    private Object route(String r, Req q) throws Exception {
        switch (r) {
            case "/api/qxar/auth/devicelogin": return deviceLogin(q);
            case "/api/qxar/auth/wechatlogin": return wechatLogin(q);
            case "/api/qxar/config/init": return data.optJSONObject("configInit");
            case "/api/qxar/ad/sdkconfig": return data.optJSONObject("sdkConfig");
            case "/api/qxar/hongbao/openout": return openOut();
            case "/api/qxar/ad/error": return record("ad_error", q, q.user(), "event", "ad_type", "placement", "extra");
            case "/api/qxar/ad/secondary": return record("secondary", q, q.user(), "pos_code", "ad_type", "ecpm", "placement_id", "req_id", "network_id");
            case "/api/qxar/user/logindata": {
                User u = q.auth();
                JSONObject res = record("login_data", q, u, "device_id", "env");
                return res.put("bundle", bundleCheck(q.get("login_bundle")));
            }
            case "/api/qxar/hongbao/getview": return getView(q);
            case "/api/qxar/hongbao/reward": return reward(q);
            case "/api/qxar/hongbao/redcount": { User u = q.auth(); return counts(u, new JSONObject()); }
            case "/api/qxar/user/coins": {
                User u = q.auth();
                return new JSONObject().put("uid", u.uid).put("balance", money(u.cents)).put("balance_num", u.cents / 100.0);
            }
            case "/api/qxar/hongbao/stream": case "/api/redpack": return stream(q);
            case "/api/risk/config": { appKey(q.get("app_id")); return data.getJSONObject("risk").getJSONObject("config"); }
            case "/api/risk/event": return riskEvent(q);
            default:
                if (r.startsWith("/api/legacy/")) return legacy(r.substring("/api/legacy/".length()).split("/"), q);
                throw new Fail(404, 404, "未知接口 " + r, null);
        }
    }

    // ---------------------------------------------------------------- users and tokens

    private User newUser(String nick) {
        User u = new User(nextUid++, nick);
        u.nickname = nick + (u.uid % 10000);
        users.put(u.uid, u);
        return u;
    }

    /** Issues a JWT-shaped token (HS256 over {"uid","iat"} with the server's secret) and keeps it. */
    private JSONObject session(User u, boolean isNew) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(new JSONObject().put("uid", u.uid).put("iat", System.currentTimeMillis() / 1000)
                .put("jti", Long.toHexString(rnd.nextLong())).toString().getBytes(StandardCharsets.UTF_8));
        String token = head + "." + body + "." + b64.encodeToString(hmac(secret, head + "." + body));
        tokens.put(token, u.uid);
        return new JSONObject().put("uid", u.uid).put("token", token).put("nickname", u.nickname).put("avatar", u.avatar)
                .put("wechat_openid", u.openid == null ? "" : u.openid).put("unionid", u.unionid == null ? "" : u.unionid)
                .put("is_new", isNew);
    }

    private JSONObject deviceLogin(Req q) throws Exception {
        String aid = q.need("android_id");
        User u = byDevice.get(aid);
        boolean isNew = u == null;
        if (isNew) { u = newUser("用户"); u.deviceId = aid; byDevice.put(aid, u); }
        return session(u, isNew).put("bundle", bundleCheck(q.get("login_bundle")));
    }

    /** The code stands in for the WeChat user: the same code always means the same openid. */
    private JSONObject wechatLogin(Req q) throws Exception {
        String code = q.need("code");
        String openid = "o" + hex(sha256("openid:" + code)).substring(0, 27);
        User u = byOpenid.get(openid);
        boolean isNew = false;
        if (u == null) {
            User cur = q.user();                      // a logged-in user binds WeChat to the account
            if (cur != null && cur.openid == null) u = cur; else { u = newUser("微信用户"); isNew = true; }
            u.openid = openid;
            u.unionid = "u" + hex(sha256("unionid:" + code)).substring(0, 27);
            byOpenid.put(openid, u);
        }
        String aid = q.get("android_id");
        if (u.deviceId == null && !aid.isEmpty() && !byDevice.containsKey(aid)) { u.deviceId = aid; byDevice.put(aid, u); }
        return session(u, isNew).put("bundle", bundleCheck(q.get("login_bundle")));
    }

    // ---------------------------------------------------------------- red envelopes and coins

    private JSONObject openOut() throws Exception { return data.getJSONObject("openOut"); }
    private static String day() { return LocalDate.now().toString(); }
    private int shown(User u) { return counts.getOrDefault(u.uid + "|" + day(), 0); }
    private static String money(long cents) { return String.format("%d.%02d", cents / 100, cents % 100); }

    private JSONObject counts(User u, JSONObject o) throws Exception {
        return o.put("show_count", shown(u)).put("total_count", openOut().optInt("total_count", 7));
    }

    private static Fail refuse(String msg, int state) {
        try { return new Fail(200, 403, msg, new JSONObject().put("state", state)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private JSONObject getView(Req q) throws Exception {
        User u = q.auth();
        JSONArray refused = data.getJSONArray("getview_refuse_flags");
        for (String f : q.get("flags").split(",")) {
            for (int i = 0; i < refused.length(); i++) {
                if (!f.trim().isEmpty() && refused.getString(i).equals(f.trim())) {
                    record("getview", q, u, "scene", "flags").put("refused", f);
                    throw refuse("当前设备环境异常（" + f.trim() + "），暂无法领取", 1);
                }
            }
        }
        if (shown(u) >= openOut().optInt("total_count", 7)) throw refuse("今日红包已领完，明天再来", 2);
        record("getview", q, u, "scene", "flags");
        return counts(u, new JSONObject().put("allowed", true).put("scene", q.get("scene")));
    }

    private JSONObject reward(Req q) throws Exception {
        User u = q.auth();
        String reqId = q.need("req_id");
        JSONObject rec = paid.get(reqId);
        if (rec != null) {                            // paid at most once: a retry reads the first answer back
            if (rec.getLong("uid") != u.uid) throw refuse("该广告奖励已被领取", 3);
            return rewardOut(u, rec, true);
        }
        JSONObject oo = openOut();
        if (shown(u) >= oo.optInt("total_count", 7)) throw refuse("今日红包已领完，明天再来", 2);
        long lo = Math.round(oo.optDouble("min", 0.3) * 100), hi = Math.max(lo, Math.round(oo.optDouble("max", 2.0) * 100));
        long c = lo + (long) rnd.nextInt((int) (hi - lo + 1));
        u.cents += c;
        counts.merge(u.uid + "|" + day(), 1, Integer::sum);
        rec = record("reward", q, u, "req_id", "message_id", "mediation", "placement_id", "network_name", "ecpm").put("cents", c);
        paid.put(reqId, rec);
        return rewardOut(u, rec, false);
    }

    private JSONObject rewardOut(User u, JSONObject rec, boolean repeat) throws Exception {
        return counts(u, new JSONObject().put("reqId", rec.getString("req_id")).put("coins", rec.getLong("cents") / 100.0)
                .put("balance", u.cents / 100.0).put("repeat", repeat));
    }

    /** The stream: people and messages (type 1 envelope, 2 ad slot, 3 comment) drawn from the data file. */
    private JSONArray stream(Req q) throws Exception {
        JSONObject st = data.getJSONObject("stream"), oo = openOut();
        JSONArray people = st.getJSONArray("people"), msgs = st.getJSONArray("messages"), out = new JSONArray();
        int size = q.get("size").matches("\\d+") ? Integer.parseInt(q.get("size")) : oo.optInt("stream_size", 50);
        for (int i = 0; i < Math.max(1, Math.min(size, 200)); i++) {
            JSONObject pe = people.getJSONObject(rnd.nextInt(people.length())), m = msgs.getJSONObject(rnd.nextInt(msgs.length()));
            int type = m.getInt("type");
            long id = ++msgSeq;
            out.put(new JSONObject().put("id", id).put("messageId", "m" + id).put("type", type)
                    .put("nickname", pe.optString("nickname")).put("avatar", pe.optString("avatar").startsWith("/") ? baseUrl() + pe.optString("avatar") : pe.optString("avatar"))
                    .put("msg", m.optString("msg")).put("comment", m.optString("msg"))
                    .put("coinsMin", type == 1 ? oo.optDouble("min", 0.3) : 0).put("coinsMax", type == 1 ? oo.optDouble("max", 2.0) : 0)
                    .put("clickUrl", "").put("isClicked", false).put("isOver", false).put("isReceived", false));
        }
        return out;
    }

    // ---------------------------------------------------------------- H5 routes (through the app's proxy)

    private JSONObject legacy(String[] seg, Req q) throws Exception {
        if (seg.length == 2 && (seg[0].equals("sign") || seg[0].equals("clockin")) && (seg[1].equals("do") || seg[1].equals("info"))) {
            User u = q.auth();
            String key = seg[0] + "|" + u.uid + "|" + day();
            boolean done = marks.containsKey(key);
            if (seg[1].equals("do") && !done) { marks.put(key, System.currentTimeMillis()); record(seg[0], q, u).put("day", day()); }
            int days = 0;
            for (String k : marks.keySet()) if (k.startsWith(seg[0] + "|" + u.uid + "|")) days++;
            return new JSONObject().put("day", day()).put("today", marks.containsKey(key)).put("repeat", seg[1].equals("do") && done).put("days", days);
        }
        throw new Fail(404, 404, "未知接口 /api/legacy/" + String.join("/", seg), null);
    }

    // ---------------------------------------------------------------- risk SDK

    private String appKey(String appId) throws Exception {
        String k = data.getJSONObject("risk").getJSONObject("app_keys").optString(appId, "");
        if (k.isEmpty()) throw new Fail(403, 403, "未知应用 " + appId, null);
        return k;
    }

    /** "k1=v1&k2=v2..." over the keys in their order, without sign and nulls; objects/arrays as JSON text. */
    static String signBase(JSONObject o) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.get(k);
            if (k.equals("sign") || v == JSONObject.NULL) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(k).append('=').append(v);
        }
        return sb.toString();
    }

    /** Checks a signed risk payload; "none" when absent, "ok" or "bad". */
    private String bundleCheck(String bundle) {
        if (bundle == null || !bundle.trim().startsWith("{")) return "none";
        try {
            JSONObject o = new JSONObject(bundle);
            String want = hex(hmac(appKey(o.optString("app_id")).getBytes(StandardCharsets.UTF_8), signBase(o)));
            return MessageDigest.isEqual(want.getBytes(StandardCharsets.UTF_8), o.optString("sign").getBytes(StandardCharsets.UTF_8)) ? "ok" : "bad";
        } catch (Exception e) { return "bad"; }
    }

    private JSONObject riskEvent(Req q) throws Exception {
        JSONObject ev = q.json;
        if (ev == null) throw new Fail(400, 400, "需要 JSON 请求体", null);
        JSONObject rec = new JSONObject().put("request_id", ev.optString("request_id")).put("app_id", ev.optString("app_id"))
                .put("device_id", ev.optString("device_id")).put("user_id", ev.optLong("user_id")).put("scene", ev.optString("scene"))
                .put("labels", ev.optString("labels")).put("client_score", ev.optInt("client_score")).put("at", System.currentTimeMillis());
        if (!bundleCheck(ev.toString()).equals("ok")) {
            log("risk_event_rejected", rec);
            throw new Fail(403, 403, "签名校验失败", null);
        }
        String nonce = ev.optString("nonce");
        if (!nonce.isEmpty() && !nonces.add(nonce)) throw new Fail(409, 409, "重复的请求", null);
        List<String> reject = new ArrayList<>();
        JSONArray rl = data.getJSONObject("risk").optJSONArray("reject_labels");
        for (int i = 0; rl != null && i < rl.length(); i++) reject.add(rl.getString(i));
        String action = "pass";
        for (String l : ev.optString("labels").split(",")) if (reject.contains(l.trim())) action = "reject";
        log("risk_event", rec.put("action", action));
        return new JSONObject().put("request_id", rec.getString("request_id")).put("action", action);
    }

    // ---------------------------------------------------------------- helpers

    /** Stream avatars: a plain disc whose colour comes from the file name, drawn per request. */
    private void avatar(HttpExchange ex) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xFF000000 | (ex.getRequestURI().getPath().hashCode() & 0x7F7F7F) | 0x404040, true));
        g.fillOval(0, 0, 64, 64);
        g.dispose();
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bo);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bo.size());
        ex.getResponseBody().write(bo.toByteArray());
        ex.close();
    }

    private JSONObject record(String kind, Req q, User u, String... keys) throws Exception {
        JSONObject o = new JSONObject().put("uid", u == null ? 0 : u.uid).put("at", System.currentTimeMillis());
        for (String k : keys) {
            String v = q.get(k);
            o.put(k, v.startsWith("{") ? new JSONObject(v) : v);
        }
        log(kind, o);
        return o;
    }

    private void log(String kind, JSONObject o) { logs.computeIfAbsent(kind, k -> new ArrayList<>()).add(o); }

    private static byte[] hmac(byte[] key, String s) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(String s) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
