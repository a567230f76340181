// Stand-in for the login sign-in service (gateway). Not a rebuild of the real
// service: it only has enough rules for the jobs this login module does.
package gateway;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * All accounts, tokens, check codes and sessions live only in this object's memory, seeded from
 * users.json when it is built, so each new instance starts again from the seed; a real sign-in
 * service keeps accounts and sessions across restarts.
 */
public class LoginGateway {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int MAX_BODY = 64 * 1024;
    private static final int MAX_FAILURES = 3;
    private static final long DAY_MS = 24L * 3600L * 1000L;
    // 7-segment masks, bits a..g = 0..6
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    static class User { String mLoginId, mPassword, mNick, mMobile, mEmail; long mUserId; boolean mH5; }

    static class Token {
        final String mLoginId, mKind;
        boolean mUsed;
        Token(String loginId, String kind) { mLoginId = loginId; mKind = kind; }
    }

    static class DeviceToken {
        final String mLoginId, mSecret;
        final long mUserId;
        DeviceToken(User u, String secret) { mLoginId = u.mLoginId; mUserId = u.mUserId; mSecret = secret; }
    }

    static class Binding {
        final String mLoginId, mBindedToken;
        Binding(String loginId, String token) { mLoginId = loginId; mBindedToken = token; }
    }

    static class Registration { String mToken, mAccount, mActiveToken; boolean mActivated; }

    private final int mRequestedPort;
    private final SecureRandom mRandom = new SecureRandom();
    private final Gson mGson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    private final List<User> mUsers = new ArrayList<User>();
    private final Map<String, Integer> mFailures = new HashMap<String, Integer>();
    private final Map<String, String> mCheckCodes = new HashMap<String, String>();
    private final Map<String, Token> mTokens = new HashMap<String, Token>();
    private final Map<String, DeviceToken> mDeviceTokens = new HashMap<String, DeviceToken>();
    private final Map<String, Long> mSessions = new HashMap<String, Long>();
    private final Map<String, Binding> mBindings = new HashMap<String, Binding>();
    private final Map<String, Registration> mRegistrations = new LinkedHashMap<String, Registration>();
    private final Map<String, String> mH5Tokens = new HashMap<String, String>();
    private final Map<String, String> mLastH5 = new HashMap<String, String>();
    private long mNextUserId = 1;

    public LoginGateway(int port) {
        mRequestedPort = port;
        loadSeed();
    }

    // ---- lifecycle ----

    public synchronized void start() {
        if (mServer != null) return;
        try {
            // Binds only the loopback address over plain HTTP, so only programs on this machine
            // can reach it, unlike a real sign-in service, which devices reach over the network.
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mRequestedPort), 16);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind gateway port " + mRequestedPort, e);
        }
        mExecutor = Executors.newFixedThreadPool(4);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (RuntimeException e) {
                    sendJson(ex, 500, fail(500, "服务器内部错误"));
                } finally {
                    ex.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        HttpServer server;
        ExecutorService executor;
        synchronized (this) {
            server = mServer;
            executor = mExecutor;
            mServer = null;
            mExecutor = null;
        }
        if (server == null) return;
        server.stop(0); // outside the lock: handlers may be waiting on it
        executor.shutdownNow();
    }

    public synchronized int getPort() { return mServer != null ? mServer.getAddress().getPort() : mRequestedPort; }
    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

    public static void main(String[] args) {
        String p = args.length > 0 ? args[0] : System.getProperty("login.gateway.port", "18080");
        LoginGateway gw = new LoginGateway(Integer.parseInt(p.trim()));
        gw.start();
        System.out.println("gateway on " + gw.baseUrl());
    }

    // ---- test helpers (partner app / mail box) ----

    public synchronized String issueSsoToken(String loginId) { return issueToken(loginId, "sso"); }
    public synchronized String issueAuthCode(String loginId) { return issueToken(loginId, "authcode"); }

    public synchronized String checkCode(String checkCodeId) { return mCheckCodes.get(checkCodeId); }

    public synchronized String activationUrl(String account) {
        String url = null;
        for (Registration r : mRegistrations.values()) {
            if (r.mAccount.equals(account) && r.mActiveToken != null) {
                url = baseUrl() + "/register/active?_ap_action=registerActive&activeToken=" + r.mActiveToken;
            }
        }
        return url;
    }

    public synchronized String h5Token(String loginId) { return mLastH5.get(loginId); }

    // ---- seed ----

    private void loadSeed() {
        InputStream res = LoginGateway.class.getResourceAsStream("/gateway/users.json");
        try (InputStream in = res != null ? res : new FileInputStream("stubs/gateway/users.json")) {
            JsonArray arr = JsonParser.parseString(new String(readAll(in, 1 << 20), UTF8)).getAsJsonArray();
            for (JsonElement e : arr) {
                JsonObject o = e.getAsJsonObject();
                User u = new User();
                u.mLoginId = str(o, "loginId");
                u.mPassword = str(o, "password");
                u.mNick = str(o, "nick");
                u.mUserId = num(o, "userId");
                u.mMobile = str(o, "mobile");
                u.mEmail = str(o, "email");
                u.mH5 = o.has("h5") && o.get("h5").getAsBoolean();
                mUsers.add(u);
                mNextUserId = Math.max(mNextUserId, u.mUserId + 1);
            }
        } catch (IOException e) {
            throw new IllegalStateException("gateway seed users.json not readable", e);
        }
    }

    // ---- HTTP dispatch ----

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        if (path.startsWith("/api/") && "POST".equals(method)) { handleApi(ex, path.substring(5)); return; }
        if (!"GET".equals(method)) { sendJson(ex, 404, fail(404, "未找到")); return; }
        if (path.equals("/checkcode")) {
            String text = checkCode(q.get("id"));
            if (text == null) notFound(ex); else sendBytes(ex, 200, "image/png", drawCode(text));
        } else if (path.startsWith("/avatar/") && path.endsWith(".png")) {
            String id = path.substring(8, path.length() - 4);
            if (!isDigits(id) || id.length() > 18) notFound(ex);
            else sendBytes(ex, 200, "image/png", drawAvatar(Long.parseLong(id)));
        } else if (path.equals("/h5check")) {
            String t = q.get("token");
            synchronized (this) {
                if (t == null || !mH5Tokens.containsKey(t)) { notFound(ex); return; }
            }
            sendHtml(ex, page("安全验证", "<p>为了您的账户安全，需要进行安全验证。</p>"
                    + "<p><a href=\"aliusersdk://h5?action=continueLogin&h5token=" + urlEnc(t) + "\">确认</a></p>"
                    + "<p><a href=\"aliusersdk://h5?action=quit\">取消</a></p>"));
        } else if (path.equals("/register")) {
            registerPage(ex, q.get("token"));
        } else if (path.equals("/register/active")) {
            sendHtml(ex, page("激活账户", "<p>正在激活您的账户…</p>"));
        } else if (path.equals("/help") || path.equals("/findpwd") || path.equals("/mobilelogin")) {
            String title = path.equals("/help") ? "帮助" : path.equals("/findpwd") ? "找回密码" : "手机登录";
            StringBuilder line = new StringBuilder("<p>" + title);
            if (q.get("userId") != null) line.append(" userId=").append(esc(q.get("userId")));
            if (q.get("bizUserName") != null) line.append(" bizUserName=").append(esc(q.get("bizUserName")));
            sendHtml(ex, page(title, line.append("</p>").toString()));
        } else {
            notFound(ex);
        }
    }

    private void handleApi(HttpExchange ex, String name) throws IOException {
        byte[] raw = readAll(ex.getRequestBody(), MAX_BODY);
        if (raw == null) { sendJson(ex, 413, fail(413, "请求过大")); return; }
        JsonElement body = null;
        try {
            body = JsonParser.parseString(new String(raw, UTF8));
        } catch (RuntimeException ignored) {
            // reported below
        }
        if (body == null || !body.isJsonObject()) { sendJson(ex, 400, fail(400, "请求格式错误")); return; }
        JsonObject res = callApi(name, body.getAsJsonObject());
        sendJson(ex, res == null ? 404 : 200, res == null ? fail(404, "未知接口") : res);
    }

    /**
     * Every API call runs under this object's lock, one at a time, although the pool has four
     * threads; a real service handles requests in parallel.
     */
    private synchronized JsonObject callApi(String name, JsonObject b) {
        if ("login".equals(name)) return login(b);
        if ("refreshCheckCode".equals(name)) return refreshCheckCode(b);
        if ("asoTryBind".equals(name)) return asoTryBind(b);
        if ("asoBindAndLogin".equals(name)) return asoBindAndLogin(b);
        if ("foundPassword".equals(name)) return foundPassword(b);
        if ("registerStart".equals(name)) return registerStart(b);
        if ("verifyEmail".equals(name)) return verifyEmail(b);
        if ("setPassword".equals(name)) return setPassword(b);
        return null;
    }

    // ---- APIs (called under the lock) ----

    private JsonObject login(JsonObject p) {
        String tokenValue = str(p, "token");
        Token token = null;
        User user;
        if (tokenValue.length() > 0) {
            token = mTokens.get(tokenValue);
            user = token == null || token.mUsed ? null : findUser(token.mLoginId);
            if (user == null) return fail(1500, "登录token无效");
        } else {
            user = findUser(str(p, "loginAccount"));
            if (user == null) return fail(1002, "账户名不存在");
            Integer failures = mFailures.get(user.mLoginId);
            if (failures != null && failures >= MAX_FAILURES) {
                String sent = str(p, "checkCode");
                String expected = mCheckCodes.remove(str(p, "checkCodeId")); // one try per code
                if (expected == null || !expected.equalsIgnoreCase(sent)) {
                    return newCheckCode(sent.length() > 0 ? "验证码错误" : "请输入验证码");
                }
            }
            if (!user.mPassword.equals(str(p, "loginPassword"))) {
                mFailures.put(user.mLoginId, (failures == null ? 0 : failures) + 1);
                return fail(1001, "登录密码错误");
            }
        }
        String h5 = null;
        if (user.mH5) {
            h5 = queryParam(str(p, "h5QueryString"), "h5token");
            if (h5 == null || !user.mLoginId.equals(mH5Tokens.get(h5))) {
                String t = hex(16);
                mH5Tokens.put(t, user.mLoginId);
                mLastH5.put(user.mLoginId, t);
                return result(1300, "需要安全验证", "H5", json("h5Url", baseUrl() + "/h5check?token=" + t));
            }
        }
        // success
        mFailures.remove(user.mLoginId);
        if (token != null) token.mUsed = true;
        if (h5 != null) mH5Tokens.remove(h5);
        JsonObject s = newSession(user);
        String key = hex(16), secret = hex(32);
        mDeviceTokens.put(key, new DeviceToken(user, secret));
        // The expires time is only reported: nothing in this class checks it, while a real service
        // stops accepting a session once it expires.
        put(s, "userId", user.mUserId, "nick", user.mNick, "loginId", user.mLoginId, "ecode", hex(16),
                "headPicLink", baseUrl() + "/avatar/" + user.mUserId + ".png", "deviceTokenKey", key,
                "deviceTokenSecret", secret, "expires", System.currentTimeMillis() + DAY_MS);
        // The account type asked for; the other type's accounts carry a hid derived from the user id.
        boolean alipay = "alipay".equals(str(p, "loginType"));
        put(s, "loginType", alipay ? "alipay" : "taobao");
        if (alipay) put(s, "alipayHid", 2088000000000000L + user.mUserId);
        return success("登录成功", data(s));
    }

    /** A new check code in place of the one given (the "refresh" of the login page). */
    private JsonObject refreshCheckCode(JsonObject p) {
        mCheckCodes.remove(str(p, "checkCodeId"));
        return newCheckCode("请输入验证码");
    }

    private JsonObject newCheckCode(String message) {
        String newId = hex(8);
        mCheckCodes.put(newId, String.format("%04d", mRandom.nextInt(10000)));
        return result(1100, message, "CHECKCODE",
                json("checkCodeId", newId, "checkCodeUrl", baseUrl() + "/checkcode?id=" + newId));
    }

    private JsonObject asoTryBind(JsonObject p) {
        Binding b = mBindings.get(str(p, "accountId"));
        User user = b == null ? null : findUser(b.mLoginId);
        if (user == null) return fail(13034, "账户未绑定");
        if (!b.mBindedToken.equals(str(p, "deviceTokenKey"))) {
            return result(13033, "绑定已失效，请重新登录", "FAIL", json("taobaoNick", user.mNick));
        }
        return success("登录成功", data(newSession(user)));
    }

    private JsonObject asoBindAndLogin(JsonObject p) {
        JsonObject lp = obj(p, "loginParam");
        String account = str(lp, "loginAccount");
        User user = findUser(account);
        // The page offers the bound nick for a re-bind, so a nick signs in here too.
        for (int i = 0; user == null && i < mUsers.size(); i++) {
            if (mUsers.get(i).mNick.equals(account)) user = mUsers.get(i);
        }
        if (user == null) return fail(1002, "账户名不存在");
        if (!user.mPassword.equals(str(lp, "loginPassword"))) return fail(1001, "登录密码错误");
        String accountId = str(p, "accountId");
        if (accountId.length() == 0) return fail(1003, "缺少绑定账户");
        Binding b = new Binding(user.mLoginId, hex(16));
        mBindings.put(accountId, b);
        // The client logs in with the token after binding.
        JsonObject rv = data(json("bindedToken", b.mBindedToken, "nick", user.mNick));
        return success("绑定成功", put(rv, "token", issueToken(user.mLoginId, "login"), "scene", "bind"));
    }

    private JsonObject foundPassword(JsonObject p) {
        long userId = num(p, "userId");
        DeviceToken dt = mDeviceTokens.get(str(p, "tokenKey"));
        User user = dt == null || dt.mUserId != userId ? null : findUserById(userId);
        if (user == null) return fail(1600, "token无效");
        JsonObject rv = json("passwordFindUrl", baseUrl() + "/findpwd?userId=" + userId, "secMobile", user.mMobile);
        if (user.mMobile.length() > 0) rv.addProperty("mobileLoginUrl", baseUrl() + "/mobilelogin?userId=" + userId);
        return success("成功", rv);
    }

    private JsonObject registerStart(JsonObject p) {
        String account = str(p, "account").trim();
        if (account.length() == 0) return fail(2001, "请输入账户名");
        if (findUser(account) != null) return fail(2001, "该账户已被注册");
        Registration r = new Registration();
        r.mToken = hex(16);
        r.mAccount = account;
        if (account.indexOf('@') >= 0) r.mActiveToken = hex(16);
        mRegistrations.put(r.mToken, r);
        return success("成功", json("token", r.mToken, "registerUrl", baseUrl() + "/register?token=" + r.mToken));
    }

    private JsonObject verifyEmail(JsonObject p) {
        String at = queryParam(str(p, "url"), "activeToken");
        Registration r = null;
        for (Registration x : mRegistrations.values()) {
            if (at != null && at.equals(x.mActiveToken)) r = x;
        }
        if (r == null) return fail(2101, "激活链接无效");
        if (r.mActivated) {
            JsonObject res = result(2102, "该账户已激活，请直接登录", "ALERT", null);
            res.addProperty("loginId", r.mAccount);
            return res;
        }
        r.mActivated = true;
        return success("激活成功", json("sessionId", r.mToken, "loginId", r.mAccount));
    }

    private JsonObject setPassword(JsonObject p) {
        Registration r = mRegistrations.get(str(p, "token"));
        if (r == null) return fail(2201, "注册信息无效");
        if (r.mActiveToken != null && !r.mActivated) return fail(2201, "请先激活邮箱");
        if (str(p, "password").length() < 6) return fail(2201, "密码长度不能少于6位");
        if (findUser(r.mAccount) != null) return fail(2201, "该账户已被注册");
        User u = new User();
        u.mLoginId = r.mAccount;
        u.mPassword = str(p, "password");
        u.mNick = r.mAccount;
        u.mUserId = mNextUserId++;
        u.mMobile = isDigits(r.mAccount) ? r.mAccount : "";
        u.mEmail = r.mAccount.indexOf('@') >= 0 ? r.mAccount : "";
        mUsers.add(u);
        mRegistrations.remove(r.mToken);
        return success("注册成功", json("token", issueToken(u.mLoginId, "login"), "loginId", u.mLoginId));
    }

    // ---- state helpers ----

    private String issueToken(String loginId, String kind) {
        if (findUser(loginId) == null) return null;
        String t = hex(24);
        mTokens.put(t, new Token(loginId, kind));
        return t;
    }

    // New session: sid + sso/auto-login tokens (usable once for token login).
    private JsonObject newSession(User user) {
        String sid = hex(16);
        mSessions.put(sid, user.mUserId);
        String sso = hex(24), auto = hex(24);
        mTokens.put(sso, new Token(user.mLoginId, "sso"));
        mTokens.put(auto, new Token(user.mLoginId, "login"));
        return json("sid", sid, "havanaSsoToken", sso, "autoLoginToken", auto);
    }

    private User findUser(String account) {
        if (account == null || account.length() == 0) return null;
        for (User u : mUsers) {
            if (account.equals(u.mLoginId) || account.equals(u.mMobile) || account.equalsIgnoreCase(u.mEmail)) {
                return u;
            }
        }
        return null;
    }

    private User findUserById(long userId) {
        for (User u : mUsers) if (u.mUserId == userId) return u;
        return null;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // ---- response helpers ----

    private JsonObject result(int code, String message, String actionType, JsonObject returnValue) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.addProperty("actionType", actionType);
        o.add("returnValue", returnValue);
        return o;
    }

    private JsonObject success(String message, JsonObject rv) { return result(3000, message, "SUCCESS", rv); }
    private JsonObject fail(int code, String message) { return result(code, message, "FAIL", null); }

    private JsonObject data(JsonObject inner) { return json("data", mGson.toJson(inner)); }
    private static JsonObject json(Object... kv) { return put(new JsonObject(), kv); }

    // Adds key/value pairs (String or Number values).
    private static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] instanceof Number) o.addProperty((String) kv[i], (Number) kv[i + 1]);
            else o.addProperty((String) kv[i], (String) kv[i + 1]);
        }
        return o;
    }

    private void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        sendBytes(ex, status, "application/json; charset=utf-8", mGson.toJson(o).getBytes(UTF8));
    }

    private static void sendHtml(HttpExchange ex, String html) throws IOException {
        sendBytes(ex, 200, "text/html; charset=utf-8", html.getBytes(UTF8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        sendBytes(ex, 404, "text/html; charset=utf-8", page("404", "<p>Not Found</p>").getBytes(UTF8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    // ---- pages and images ----

    private void registerPage(HttpExchange ex, String token) throws IOException {
        Registration r;
        String activeUrl = null;
        synchronized (this) {
            r = token == null ? null : mRegistrations.get(token);
            if (r != null && r.mActiveToken != null) activeUrl = activationUrl(r.mAccount);
        }
        if (r == null) { notFound(ex); return; }
        String acc = r.mAccount;
        StringBuilder sb = new StringBuilder("<p>注册账户：" + esc(acc) + "</p>");
        sb.append("<p><a href=\"aliusersdk://register?action=continueRegister&mobileNo=")
                .append(isDigits(acc) ? urlEnc(acc) : "").append("\">继续注册</a></p>");
        // The activation link is put straight into the page, and activationUrl hands it to tests,
        // instead of being mailed; a real e-mail registration delivers it to the mailbox.
        if (activeUrl != null) {
            sb.append("<p>activation mail sent</p><p><a href=\"").append(activeUrl).append("\">激活链接</a></p>");
        }
        sb.append("<p><a href=\"aliusersdk://register?action=login&loginId=").append(urlEnc(acc))
                .append("\">直接登录</a></p>");
        sendHtml(ex, page("注册", sb.toString()));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static byte[] drawCode(String text) throws IOException {
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(236, 236, 226));
        g.fillRect(0, 0, 100, 40);
        g.setColor(new Color(30, 30, 60));
        int w = 14, h = 14, t = 3; // segment length and thickness
        for (int i = 0; i < text.length() && i < 4; i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') continue;
            int m = SEGMENTS[c - '0'];
            int x = 10 + i * 22, y = 5;
            if ((m & 1) != 0) g.fillRect(x, y, w + t, t);              // a
            if ((m & 2) != 0) g.fillRect(x + w, y, t, h + t);          // b
            if ((m & 4) != 0) g.fillRect(x + w, y + h, t, h + t);      // c
            if ((m & 8) != 0) g.fillRect(x, y + 2 * h, w + t, t);      // d
            if ((m & 16) != 0) g.fillRect(x, y + h, t, h + t);         // e
            if ((m & 32) != 0) g.fillRect(x, y, t, h + t);             // f
            if ((m & 64) != 0) g.fillRect(x, y + h, w + t, t);         // g
        }
        g.dispose();
        return png(img);
    }

    private static byte[] drawAvatar(long userId) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        long h = userId * 2654435761L;
        g.setColor(new Color((int) (40 + (h & 0xff) % 180), (int) (40 + ((h >> 8) & 0xff) % 180),
                (int) (40 + ((h >> 16) & 0xff) % 180)));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- small utils ----

    // Reads at most max bytes; returns null if the stream holds more.
    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            if (out.size() + n > max) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static long num(JsonObject o, String key) {
        String s = str(o, key).trim();
        return isDigits(s) && s.length() < 19 ? Long.parseLong(s) : -1;
    }

    // Nested object, also accepted as a JSON string.
    private static JsonObject obj(JsonObject o, String key) {
        if (o == null || !o.has(key)) return null;
        JsonElement e = o.get(key);
        try {
            if (e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
        } catch (RuntimeException ex) {
            return null;
        }
        return e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static boolean isDigits(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) if (!Character.isDigit(s.charAt(i))) return false;
        return true;
    }

    // Query parameter from a URL or bare query string.
    private static String queryParam(String s, String key) {
        if (s == null) return null;
        int q = s.indexOf('?');
        return parseQuery(q >= 0 ? s.substring(q + 1) : s).get(key);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null) return m;
        int hash = raw.indexOf('#');
        if (hash >= 0) raw = raw.substring(0, hash);
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String k = part.substring(0, eq), v = part.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                // skip malformed pair
            }
        }
        return m;
    }

    private static String urlEnc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
