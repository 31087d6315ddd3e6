/*
 * Stands in for the app's server: the JSON API under base_url (paths mojo/<name>.json that
 * UserSession names) and the outside deals feed DealsFragment2 reads
 * (https://a.nextput.com/offers/19/o/<key>/f). A small working replacement on the JDK's HttpServer:
 * every reply is worked out from the request and this server's own in-memory state (users keyed by
 * e-mail, issued tokens, balances, data, tasks and history); the catalogue (offers, campaigns,
 * social tasks, the feed's deals, the deals list (shops and free-data apps in one list, as
 * DealsFragment3 and DealsFragment5 read the same path), operators, recharge values, countries,
 * gift cards, data plans, coupons) is read from catalog.json beside this file. Images are small
 * generated PNGs. Run by hand: main [port] (default 8765).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class BackendServer {

    /** One account; every list is newest first. */
    private static class User {
        String id, email, name = "", age = "", token, authToken, phone = "", country = "", paypal = "",
                password = "", referralCode, referredBy = "", userType = "", rechargeMode = "domestic";
        double balance, data;
        boolean phoneVerified, secure;
        boolean picture;
        final List<JSONObject> earnings = new ArrayList<>(), recharges = new ArrayList<>(), dataHistory = new ArrayList<>();
        final Map<String, Task> tasks = new LinkedHashMap<>();
        final Set<String> coupons = new HashSet<>(), social = new HashSet<>();
        final Map<String, Double> freeData = new LinkedHashMap<>();
        JSONObject pendingPayout, socialProfile;
    }

    /** A campaign the user started (clicked). */
    private static class Task {
        JSONObject campaign;
        String trackId, createDate;
        long rewardedAt;
        boolean installReported, rewarded;
        final Set<String> claimed = new HashSet<>();
    }

    /** JVM-wide (System properties), as every class loader's copy of this class must see them. */
    private static final String PORT_PROPERTY = "backend.port", ROUTE_PROPERTY = "backend.route.", ROUTER_PROPERTY = "backend.router";
    private static final SecureRandom random = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final String base;
    private final JSONObject catalog;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private int nextUserId = 1001, nextRecordId = 1, pictures;
    private long clockOffset;
    private int latestVersion;
    private int force;
    private String lastOtp = "";

    private BackendServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        catalog = new JSONObject(readCatalog().replace("{base}", base));
        latestVersion = catalog.getJSONObject("app").getInt("version");
        force = catalog.getJSONObject("app").getInt("force");
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(port()));
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port, see {@link #port()}). */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("backend on " + server.base);
    }

    // ---- state hooks for tests and hand use ----
    // They reach the server last started in this JVM over HTTP (/admin/<op>), so they work from any
    // class loader (each Robolectric sandbox loads its own copy of this class).

    /** Runs a state hook: account, credit (amount, data), otp, clock, version, recharge_mode. */
    public static JSONObject admin(String op, String... keyValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < keyValues.length; i += 2)
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY, "8765")
                    + "/admin/" + op).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException("backend admin " + op, e);
        }
    }

    /** The account of that e-mail as login replies carry it (status "0" when there is none). */
    public static JSONObject account(String email) {
        return admin("account", "email", email);
    }

    /** Adds amount to the wallet of that e-mail, recorded in its earnings. */
    public static void credit(String email, double amount) {
        admin("credit", "email", email, "amount", String.valueOf(amount));
    }

    /** Adds MB to the data of that e-mail, recorded in its earned data. */
    public static void creditData(String email, double mb) {
        admin("credit", "email", email, "data", String.valueOf(mb));
    }

    /** The recharge dialog's mode for that e-mail: domestic, circle or international. */
    public static void setRechargeMode(String email, String mode) {
        admin("recharge_mode", "email", email, "mode", mode);
    }

    /** The last OTP sent (by the SMS stand-in: it is also printed) for a two-step payout. */
    public static String lastOtp() {
        return admin("otp").optString("otp");
    }

    /** Moves the server's clock forward (retention days). */
    public static void advanceClock(long millis) {
        admin("clock", "millis", String.valueOf(millis));
    }

    /** The version the version check announces, and whether updating is forced. */
    public static void setLatestVersion(int version, boolean forced) {
        admin("version", "version", String.valueOf(version), "force", forced ? "1" : "0");
    }

    private JSONObject admin(String op, Map<String, String> p) throws Exception {
        User u = users.get(get(p, "email").toLowerCase());
        switch (op) {
            case "otp":
                return ok("").put("otp", lastOtp);
            case "clock":
                clockOffset += Long.parseLong(get(p, "millis"));
                return ok("");
            case "version":
                latestVersion = Integer.parseInt(get(p, "version"));
                force = Integer.parseInt(get(p, "force"));
                return ok("");
        }
        if (u == null)
            return fail("No account for " + get(p, "email"));
        switch (op) {
            case "credit":
                if (!get(p, "amount").isEmpty())
                    earn(u, number(get(p, "amount")), "Credit");
                if (!get(p, "data").isEmpty()) {
                    u.data += number(get(p, "data"));
                    dataRecord(u, number(get(p, "data")), "Credit");
                }
                break;
            case "recharge_mode":
                u.rechargeMode = get(p, "mode");
                break;
        }
        return userJson(u, ok(""));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.startsWith("/img/")) {
                body = image(path.substring(5));
                type = "image/png";
            } else if (path.startsWith("/mojo/") && path.endsWith(".json")) {
                String name = path.substring(6, path.length() - 5);
                JSONObject reply;
                synchronized (this) {
                    reply = api(name, p);
                }
                body = (reply == null ? fail("Unknown request " + name) : reply).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/admin/")) {
                synchronized (this) {
                    body = admin(path.substring(7), p).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.matches("/offers/[^/]+/o/[^/]+/f")) {
                synchronized (this) {
                    body = feed(p).toString().getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith("/page/") || path.startsWith("/r/") || path.startsWith("/offerwall/") || path.endsWith(".html")) {
                String title = path.endsWith("terms.html") ? "Terms and conditions" : path.endsWith("privacy.html") ? "Privacy policy" : path.substring(1);
                body = ("<html><body><h3>" + title + "</h3><p>" + (ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery())
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                type = "text/html; charset=utf-8";
            } else {
                code = 404;
                body = fail("Not found").toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = ("{\"status\":\"0\",\"message\":" + JSONObject.quote("Server error: " + e) + "}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query and body parameters; a multipart body's file parts are kept as ISO-8859-1 strings. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
        }
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("multipart/form-data")) {
            String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "");
            String all = new String(raw, StandardCharsets.ISO_8859_1);
            for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                int n = part.indexOf("name=\"");
                if (split < 0 || n < 0 || n > split)
                    continue;
                String name = part.substring(n + 6, part.indexOf('"', n + 6));
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n"))
                    value = value.substring(0, value.length() - 2);
                boolean file = part.substring(0, split).contains("filename=");
                p.put(name, file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            form(new String(raw, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty())
            return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String readCatalog() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("catalog.json")) {
            if (in != null)
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String dir : new String[]{"stubs/server/backend", "backend", "."}) {
            Path file = Paths.get(dir, "catalog.json");
            if (Files.exists(file))
                return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        }
        throw new IOException("catalog.json not found beside backend.BackendServer");
    }

    /** A 48x48 PNG of one colour picked from the name (an uploaded picture is served as sent). */
    private byte[] image(String name) throws IOException {
        byte[] png = images.get(name);
        if (png != null)
            return png;
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x303030 | (name.hashCode() & 0xC0C0C0);
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 48; y++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- replies ----

    private static JSONObject reply(String status, String message) throws Exception {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static JSONObject ok(String message) throws Exception {
        return reply("1", message);
    }

    private static JSONObject fail(String message) throws Exception {
        return reply("0", message);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private String date(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(now()));
    }

    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(Math.round(d * 100) / 100.0);
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    private static String get(Map<String, String> p, String... keys) {
        for (String k : keys)
            if (p.get(k) != null && !p.get(k).isEmpty())
                return p.get(k);
        return "";
    }

    private User byId(String id) {
        for (User u : users.values())
            if (u.id.equals(id))
                return u;
        return null;
    }

    private JSONObject find(String list, String key, String value) throws Exception {
        JSONArray a = catalog.getJSONArray(list);
        for (int i = 0; i < a.length(); i++)
            if (a.getJSONObject(i).optString(key).equals(value))
                return a.getJSONObject(i);
        return null;
    }

    /** A campaign by its id, or by its key (a task retried from the ongoing list carries only the key). */
    private JSONObject campaign(String campId) throws Exception {
        JSONObject c = find("campaigns", "campaignId", campId);
        return c != null ? c : find("campaigns", "campaignKey", campId);
    }

    private void earn(User u, double amount, String title) throws Exception {
        u.balance += amount;
        u.earnings.add(0, record(title, "", amount, date("dd-MM-yyyy HH:mm:ss")));
    }

    private void spend(User u, double amount, String payMode, String detail) throws Exception {
        u.balance -= amount;
        u.recharges.add(0, record(payMode, detail, amount, date("yyyy-MM-dd HH:mm:ss")));
    }

    private JSONObject record(String title, String appName, double amount, String date) throws Exception {
        return new JSONObject().put("id", String.valueOf(nextRecordId++)).put("title", title).put("app_name", appName)
                .put("amount", num(amount)).put("mojo", num(amount)).put("date", date);
    }

    private void dataRecord(User u, double mb, String appName) throws Exception {
        u.dataHistory.add(0, new JSONObject().put("id", String.valueOf(nextRecordId++)).put("app_name", appName)
                .put("data", num(mb)).put("create_date", date("dd-MM-yyyy HH:mm:ss")));
    }

    /** The password check of a payout or recharge: only a secure account needs its password. */
    private static boolean passwordOk(User u, String given) {
        return !u.secure || u.password.equals(given);
    }

    // ---- the API: one handler for every path ----

    private JSONObject api(String name, Map<String, String> p) throws Exception {
        if (name.equals("login") || name.equals("signup"))
            return login(name.equals("signup"), p);
        if (name.equals("version_check"))
            return ok("").put("version", latestVersion).put("force", force);

        User u = byId(get(p, "userId", "user_id", "ciruserId"));
        if (u == null && !get(p, "email").isEmpty() && name.equals("reset_password"))
            u = users.get(get(p, "email").toLowerCase());
        if (u == null || !u.token.equals(get(p, "token")))
            return reply("2", "Your session has expired. Please sign in again.");
        if (!get(p, "mobile_code").isEmpty() && !u.phoneVerified)
            u.phoneVerified = true; // a phone verification (its id) done on the device

        switch (name) {
            case "user_info":
                return userJson(u, ok(""));
            case "profile":
                return userJson(u, ok(""));
            case "coupon": {
                String code = get(p, "code").trim();
                JSONObject c = find("coupons", "code", code.toUpperCase());
                if (c == null)
                    return fail("Invalid coupon code.");
                if (!u.coupons.add(c.getString("code")))
                    return fail("You have already used this coupon.");
                earn(u, c.getDouble("amount"), "Coupon " + c.getString("code"));
                return userJson(u, ok("Coupon applied: " + num(c.getDouble("amount")) + " added to your wallet."));
            }
            case "offers":
                return offers(u);
            case "user_type":
                u.userType = get(p, "type");
                return ok("Recorded");
            case "campaign_click": {
                JSONObject c = campaign(get(p, "campId"));
                if (c == null)
                    return fail("No such campaign.");
                Task t = u.tasks.get(c.getString("campaignKey"));
                if (t == null || !t.rewarded)
                    startTask(u, c, get(p, "uniqueId"));
                return ok("Task started");
            }
            case "special_camp":
            case "campaign_details": {
                String id = get(p, "campId", "campaignKey");
                JSONObject c = find("campaigns", "campaignId", id);
                if (c == null)
                    c = find("campaigns", "campaignKey", id);
                JSONObject d = find("deals", "campaignKey", id);
                if (c == null && d != null)
                    c = new JSONObject().put("campaignId", id).put("campaignKey", id).put("type", 0)
                            .put("appName", d.getString("appName")).put("packageName", d.getString("packageName"))
                            .put("imageUrl", d.getString("imageUrl")).put("clickUrl", "").put("reward", 0).put("payout", 0)
                            .put("description", "Install " + d.getString("appName") + ", use it on mobile data and get up to "
                                    + d.getInt("data_size") + " MB back.").put("buttonText", "INSTALL").put("isIntentView", 1)
                            .put("timeOpenedApp", 1).put("retention", new JSONArray());
                if (c == null)
                    return fail("This campaign is not available.");
                Task t = u.tasks.get(c.getString("campaignKey"));
                if (t != null && t.rewarded)
                    return reply("3", "You have already completed this task.");
                return ok("").put("campaign", campaignJson(c, new JSONObject()));
            }
            case "reward": {
                JSONObject c = campaign(get(p, "campId"));
                Task t = c == null ? null : u.tasks.get(c.getString("campaignKey"));
                if (t == null)
                    return fail("No such task.");
                if (!"complete".equals(p.get("status")))
                    return fail("This task is not complete.");
                if (t.rewarded)
                    return fail("This task is already rewarded.");
                t.rewarded = true;
                t.rewardedAt = now();
                earn(u, c.getDouble("reward"), c.getString("appName"));
                return userJson(u, ok("You earned " + num(c.getDouble("reward")) + "."));
            }
            case "ongoing":
                return ongoing(u);
            case "check_install": {
                Task t = taskOf(u, get(p, "campId"));
                if (t == null)
                    return fail("No such task.");
                if (!"1".equals(p.get("isAppInstalled")))
                    return reply("3", "The app is not installed.");
                // The reply says the install is being verified, but this server only takes the
                // device's isAppInstalled flag and marks the task, and the reward call never looks
                // at that flag.
                t.installReported = true;
                return ok("Your installation has been found and we are verifying it.");
            }
            case "retry_campaign": {
                Task t = taskOf(u, get(p, "campId"));
                if (t == null || t.rewarded)
                    return fail(t == null ? "No such task." : "This task is already rewarded.");
                startTask(u, t.campaign, "");
                return ok("You can try the offer again.");
            }
            case "retention_claim":
                return retention(u, taskOf(u, get(p, "campId")), new JSONArray(get(p, "rArray").isEmpty() ? "[]" : p.get("rArray")));
            case "earnings":
                return ok("").put("response", new JSONArray(u.earnings));
            case "recharges":
                return ok("").put("response", new JSONArray(u.recharges));
            case "data_history":
                return ok("").put("response", new JSONArray(u.dataHistory));
            case "report_recharge":
            case "report_mojo":
                // Both kinds of report get only this reply, which promises a look within 72 hours,
                // but nothing is stored or passed on.
                return ok("Thank you, your report has been sent. We will look into it within 72 hours.");
            case "referral": {
                int friends = 0, active = 0;
                for (User f : users.values())
                    if (f.referredBy.equals(u.referralCode)) {
                        friends++;
                        if (f.earnings.size() > 1)
                            active++;
                    }
                JSONObject r = catalog.getJSONObject("referral");
                double reward = catalog.getJSONObject("app").getDouble("referralReward");
                return ok("").put("shareLink", r.getString("shareLink")).put("shareText", r.getString("shareText"))
                        .put("friendReferred", String.valueOf(friends)).put("earnedReferrals", num(friends * reward))
                        .put("inactiveFriend", String.valueOf(friends - active)).put("referralReward", num(reward))
                        .put("referralCode", u.referralCode);
            }
            case "update_profile": {
                if (p.containsKey("referral")) {
                    String code = get(p, "referral").trim();
                    User ref = null;
                    for (User f : users.values())
                        if (f.referralCode.equalsIgnoreCase(code))
                            ref = f;
                    if (!u.referredBy.isEmpty())
                        return fail("You have already added a referrer.").put("referal_updated", "1");
                    if (ref == null || ref == u)
                        return fail("Invalid referral code.").put("referal_updated", "0");
                    u.referredBy = ref.referralCode;
                    earn(ref, catalog.getJSONObject("app").getDouble("referralReward"), "Referral " + u.email);
                    return userJson(u, ok("Referral code added.")).put("referal_updated", "1");
                }
                if (p.containsKey("phone")) {
                    String phone = get(p, "phone").replaceAll("[\\s()-]", "");
                    if (!phone.matches("\\+?\\d{6,15}") || get(p, "mobile_code").isEmpty())
                        return fail("Your mobile number could not be verified.");
                    u.phone = phone;
                    u.phoneVerified = true;
                }
                if (p.containsKey("userName")) {
                    if (get(p, "userName").trim().isEmpty())
                        return fail("Please enter your name.");
                    u.name = get(p, "userName").trim();
                }
                if (p.containsKey("age")) {
                    double age = number(get(p, "age"));
                    if (Double.isNaN(age) || age < 1 || age > 120)
                        return fail("Please enter a valid age.");
                    u.age = num(age);
                }
                return userJson(u, ok("Your profile has been updated."));
            }
            case "paypal": {
                String mail = get(p, "paypalEmail").trim();
                if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                    return fail("Please enter a valid PayPal e-mail.");
                if (!passwordOk(u, get(p, "password")))
                    return fail("Wrong password.");
                u.paypal = mail;
                return userJson(u, ok("Your PayPal account has been saved."));
            }
            case "change_password": {
                String newPass = get(p, "newPass", "password");
                if (!u.password.isEmpty() && !u.password.equals(get(p, "oPass")))
                    return fail("Your old password is wrong.");
                if (newPass.length() < 4)
                    return fail("The password needs at least 4 characters.");
                u.password = newPass;
                return userJson(u, ok("Your password has been changed."));
            }
            case "reset_password":
                u.password = "";
                u.secure = false;
                return userJson(u, ok("Your password has been reset. Set a new one in settings."));
            case "secure_password": {
                String pass = get(p, "password");
                if (pass.isEmpty()) {
                    if (u.password.isEmpty())
                        return fail("Please set a password first.");
                    u.secure = true;
                    return userJson(u, ok("Secure mode is on."));
                }
                if (u.secure) {
                    if (!u.password.equals(pass))
                        return fail("Wrong password.");
                    u.secure = false;
                    return userJson(u, ok("Secure mode is off."));
                }
                if (!u.password.isEmpty() && !u.password.equals(pass))
                    return fail("Wrong password.");
                u.password = pass;
                u.secure = true;
                return userJson(u, ok("Secure mode is on."));
            }
            case "upload_picture": {
                String img = p.get("image");
                if (img == null || img.isEmpty())
                    return fail("No picture received.");
                images.put("user-" + u.id + ".png", img.getBytes(StandardCharsets.ISO_8859_1));
                u.picture = true;
                pictures++;
                return userJson(u, ok("Your picture has been updated."));
            }
            case "social_deals": {
                JSONArray list = new JSONArray();
                JSONArray all = catalog.getJSONArray("social");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject s = all.getJSONObject(i);
                    if ((get(p, "type").isEmpty() || s.getString("type").equals(get(p, "type"))) && !u.social.contains(s.getString("id")))
                        list.put(s);
                }
                return ok("").put("response", list);
            }
            case "social_claim": {
                JSONObject s = find("social", "id", get(p, "id"));
                if (s == null)
                    return fail("No such task.");
                if (!u.social.add(s.getString("id")))
                    return fail("You have already claimed this reward.");
                earn(u, s.getDouble("reward"), s.getString("title"));
                JSONObject r = userJson(u, ok("You earned " + num(s.getDouble("reward")) + "."));
                if (s.has("text"))
                    r.put("link", s.getString("shareUrl") + "?ref=" + u.referralCode).put("text", s.getString("text"));
                return r;
            }
            case "social_profile":
                u.socialProfile = new JSONObject(p);
                return ok("Profile saved.");
            case "deals":
                return deals(u);
            case "join_campaign": {
                JSONObject c = find("deals", "campaignKey", get(p, "campId"));
                if (c == null)
                    return fail("No such campaign.");
                u.freeData.putIfAbsent(c.getString("campaignKey"), 0.0);
                return ok("Campaign joined.");
            }
            case "sync_data":
                return syncData(u, get(p, "rArraydata"));
            case "data_plans":
                return ok("").put("response", catalog.getJSONArray("dataPlans"));
            case "redeem_data": {
                JSONObject plan = find("dataPlans", "id", get(p, "plan_id"));
                if (plan == null)
                    return fail("No such plan.");
                double mb = plan.getDouble("data_in_mb");
                if (u.data < mb)
                    return fail("You don't have enough data for this plan.");
                u.data -= mb;
                dataRecord(u, -mb, "Redeemed " + num(mb) + " MB");
                earn(u, plan.getDouble("data_price"), "Data " + num(mb) + " MB redeemed");
                return ok("Data redeemed.").put("main_balance", num(u.balance)).put("total_data", String.valueOf((long) u.data));
            }
            case "countries":
                return ok("").put("countries", catalog.getJSONArray("countries")).put("giftcards", catalog.getJSONArray("giftCards"));
            case "operators": {
                JSONObject o = catalog.getJSONObject("operators");
                return ok("").put("prefix", o.getString("prefix")).put("operator_data", new JSONObject()
                        .put("response", new JSONObject().put("status", "ok").put("operators", o.getJSONArray("list"))));
            }
            case "recharge_values": {
                JSONArray values = new JSONArray();
                JSONArray all = catalog.getJSONArray("rechargeValues");
                for (int i = 0; i < all.length(); i++)
                    if (all.getJSONObject(i).getString("operator_id").equals(get(p, "operator_id")))
                        values.put(all.getJSONObject(i));
                return ok("").put("recharge_value", new JSONObject()
                        .put("response", new JSONObject().put("status", values.length() > 0 ? "ok" : "error").put("values", values)));
            }
            case "recharge":
                return recharge(u, p);
            case "paypal_payout":
                return payout(u, p, false);
            case "mojo_payout":
            case "giftcard_payout":
                return payout(u, p, true);
        }
        return null;
    }

    private JSONObject login(boolean signup, Map<String, String> p) throws Exception {
        String email = get(p, "email").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+"))
            return fail("Please choose a valid account.");
        User u = users.get(email);
        if (u == null && !signup)
            return reply("3", "No account for " + email + ".");
        if (u == null) {
            u = new User();
            u.id = String.valueOf(nextUserId++);
            u.email = email;
            u.name = email.substring(0, email.indexOf('@'));
            u.referralCode = u.id;
            u.country = get(p, "additional_country").isEmpty() ? "IN" : get(p, "additional_country").toUpperCase();
            users.put(email, u);
            earn(u, catalog.getJSONObject("app").getDouble("signupBonus"), "Sign-up bonus");
            String ref = get(p, "referralUser");
            for (User f : users.values())
                if (f != u && !ref.isEmpty() && Arrays.asList(ref.split("\\D+")).contains(f.referralCode)) {
                    u.referredBy = f.referralCode;
                    earn(f, catalog.getJSONObject("app").getDouble("referralReward"), "Referral " + email);
                }
        }
        u.token = hex(16);
        u.authToken = hex(16);
        return userJson(u, ok(u.phoneVerified ? "Welcome back" : "Please verify your mobile number."));
    }

    /** The account under the user value keys that login, user info, profile and the updates carry. */
    private JSONObject userJson(User u, JSONObject r) throws Exception {
        JSONObject app = catalog.getJSONObject("app");
        return r.put("user_id", u.id).put("token", u.token).put("auth_token", u.authToken).put("email", u.email)
                .put("name", u.name).put("age", u.age).put("phone", u.phone).put("country", u.country)
                .put("profile_pic", !u.picture ? "" : base + "img/user-" + u.id + ".png?v=" + pictures)
                .put("currency", app.getString("currency")).put("wallet", num(u.balance)).put("total_data", String.valueOf((long) u.data))
                .put("data_usage", num(u.data) + " MB of free data earned")
                .put("refer_text", "Refer &amp; earn " + app.getString("currency") + " " + num(app.getDouble("referralReward")))
                .put("min_balance", num(app.getDouble("minBalance"))).put("tabs", catalog.getJSONArray("tabs"))
                .put("recharge_mode", u.rechargeMode).put("secure_mode", u.secure ? "1" : "0")
                .put("has_password", u.password.isEmpty() ? "0" : "1").put("mobile_verified", u.phoneVerified ? "1" : "0")
                .put("email_verify_code", "").put("payoutVerificationType", "2").put("paypal", u.paypal)
                .put("referral_code", u.referralCode).put("referral_added", u.referredBy.isEmpty() ? "0" : "1");
    }

    private JSONObject campaignJson(JSONObject c, JSONObject r) throws Exception {
        for (java.util.Iterator<String> keys = c.keys(); keys.hasNext(); ) {
            String k = keys.next();
            if (!k.equals("retention"))
                r.put(k, c.get(k));
        }
        int total = c.getInt("reward");
        JSONArray ret = c.getJSONArray("retention");
        for (int i = 0; i < ret.length(); i++)
            total += ret.getJSONObject(i).getInt("reward");
        return r.put("totalReward", String.valueOf(total)).put("hasRetention", ret.length() > 0)
                .put("retentionText", ret.length() > 0 ? "Keep the app " + ret.getJSONObject(ret.length() - 1).getInt("day")
                        + " days for " + (total - c.getInt("reward")) + " more" : "");
    }

    /** The offer groups; type 1 carries the campaigns this user has not finished, type 18 the social tasks left. */
    private JSONObject offers(User u) throws Exception {
        JSONArray groups = new JSONArray(), all = catalog.getJSONArray("offers");
        for (int g = 0; g < all.length(); g++) {
            JSONObject group = new JSONObject(all.getJSONObject(g).toString());
            JSONArray children = new JSONArray();
            if (group.getInt("type") == 18) {
                JSONArray social = catalog.getJSONArray("social");
                for (int i = 0; i < social.length(); i++)
                    if (!u.social.contains(social.getJSONObject(i).getString("id")))
                        children.put(new JSONObject().put("description", social.getJSONObject(i).getString("title"))
                                .put("imageUrl", social.getJSONObject(i).getString("iconUrl"))
                                .put("loginType", social.getJSONObject(i).getInt("loginType")));
            } else {
                JSONArray campaigns = catalog.getJSONArray("campaigns");
                for (int i = 0; i < campaigns.length(); i++) {
                    JSONObject c = campaigns.getJSONObject(i);
                    Task t = u.tasks.get(c.getString("campaignKey"));
                    if (c.getInt("type") == group.getInt("type") && (t == null || !t.rewarded))
                        children.put(campaignJson(c, new JSONObject()));
                }
            }
            groups.put(children.length() > 0 ? group.put("items", children) : group);
        }
        return ok("").put("offers", groups);
    }

    private Task taskOf(User u, String campId) throws Exception {
        for (Task t : u.tasks.values())
            if (t.campaign.getString("campaignKey").equals(campId) || t.campaign.optString("campaignId").equals(campId))
                return t;
        return null;
    }

    private void startTask(User u, JSONObject c, String trackId) throws Exception {
        Task t = new Task();
        t.campaign = c;
        t.trackId = trackId.isEmpty() ? u.id + "-" + c.get("campaignId") + "-" + now() : trackId;
        t.createDate = date("yyyy-MM-dd");
        u.tasks.put(c.getString("campaignKey"), t);
    }

    /** Started tasks not rewarded yet (a Verify row) and rewarded ones with retention days still open. */
    private JSONObject ongoing(User u) throws Exception {
        JSONArray list = new JSONArray();
        for (Task t : u.tasks.values()) {
            JSONObject c = t.campaign;
            JSONArray ret = c.getJSONArray("retention"), rows = new JSONArray();
            for (int i = 0; i < ret.length(); i++) {
                JSONObject r = ret.getJSONObject(i);
                boolean done = t.claimed.contains(r.getString("id"));
                boolean due = t.rewarded && now() >= t.rewardedAt + r.getLong("day") * 86400000L;
                rows.put(new JSONObject().put("id", r.getString("id")).put("day", String.valueOf(r.getInt("day")))
                        .put("reward", String.valueOf(r.getInt("reward"))).put("status", done ? "complete" : "start")
                        .put("isClaim", due && !done ? "1" : "0"));
            }
            if (t.rewarded && (ret.length() == 0 || t.claimed.size() == ret.length()))
                continue;
            list.put(campaignJson(c, new JSONObject()).put("campId", c.getString("campaignKey"))
                    .put("clientTrackingUrl", c.optString("clickUrl")).put("createDate", t.createDate)
                    .put("postBack", t.installReported ? "1" : "0").put("deviceTracId", t.trackId)
                    .put("historyType", t.rewarded ? "1" : "0").put("totalMojo", String.valueOf(c.getInt("reward")))
                    .put("retention_data", rows));
        }
        return ok(list.length() == 0 ? "You don't have any pending or on-going tasks." : "").put("response", list);
    }

    private JSONObject retention(User u, Task t, JSONArray claims) throws Exception {
        if (t == null || !t.rewarded)
            return fail("This task is not rewarded yet.");
        double total = 0;
        JSONArray ret = t.campaign.getJSONArray("retention");
        for (int i = 0; i < claims.length(); i++)
            for (int j = 0; j < ret.length(); j++) {
                JSONObject r = ret.getJSONObject(j);
                if (r.getString("id").equals(claims.getJSONObject(i).optString("id")) && !t.claimed.contains(r.getString("id"))
                        && now() >= t.rewardedAt + r.getLong("day") * 86400000L) {
                    t.claimed.add(r.getString("id"));
                    total += r.getDouble("reward");
                }
            }
        if (total == 0)
            return fail("Nothing to claim yet. Keep the app installed.");
        earn(u, total, t.campaign.getString("appName") + " retention");
        return ok("You earned " + num(total) + " for keeping the app.");
    }

    /**
     * The deals: partner apps and shops, shown as free-data apps (with this user's join state and
     * use) by DealsFragment3 and as a grid of banners (image_url, web_link) by DealsFragment5.
     */
    private JSONObject deals(User u) throws Exception {
        JSONArray list = new JSONArray();
        JSONArray apps = catalog.getJSONArray("deals");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = new JSONObject(apps.getJSONObject(i).toString());
            Double used = u.freeData.get(a.getString("campaignKey"));
            list.put(a.put("start_camp", used == null ? 0 : 1).put("use_data", used == null ? 0 : used));
        }
        return ok("").put("response", list);
    }

    /** Decrypts the synced usage (AES/CBC/PKCS5Padding, key auth_token[0,16), IV token[0,16), Base64). */
    private JSONObject syncData(User u, String encrypted) throws Exception {
        if (encrypted.isEmpty())
            return ok("Nothing to sync.");
        JSONArray usage;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(u.authToken.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(u.token.substring(0, 16).getBytes(StandardCharsets.UTF_8)));
            usage = new JSONArray(new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return fail("The data could not be read.");
        }
        double total = 0;
        for (int i = 0; i < usage.length(); i++) {
            JSONObject o = usage.optJSONObject(i);
            if (o == null)
                continue;
            JSONObject app = find("deals", "campaignKey", o.optString("campaignKey"));
            Double used = app == null ? null : u.freeData.get(app.getString("campaignKey"));
            double mb = number(o.optString("data", "0").replace(',', '.'));
            if (used == null || Double.isNaN(mb) || mb <= 0)
                continue;
            double add = Math.min(mb, app.getDouble("data_size") - used);
            if (add <= 0)
                continue;
            u.freeData.put(app.getString("campaignKey"), used + add);
            u.data += add;
            total += add;
            dataRecord(u, add, app.getString("appName"));
        }
        return ok(total > 0 ? num(total) + " MB added to your data." : "No new data use.").put("total_data", String.valueOf((long) u.data));
    }

    private JSONObject recharge(User u, Map<String, String> p) throws Exception {
        String mobile = get(p, "mobile").trim();
        double amount = number(get(p, "amount"));
        boolean international = !get(p, "currency_code").isEmpty();
        if (!mobile.matches(international ? "\\d{6,15}" : "\\d{10}"))
            return fail("Please enter a valid mobile number.");
        if (Double.isNaN(amount) || amount <= 0)
            return fail("Please enter a valid amount.");
        if (get(p, "operator").isEmpty())
            return fail("Please select a valid operator.");
        if (!u.phoneVerified)
            return fail("Please verify your mobile number first.");
        if (!passwordOk(u, get(p, "password")))
            return fail("Wrong password.");
        double min = catalog.getJSONObject("app").getDouble("minBalance");
        if (u.balance < min)
            return fail("You need at least " + num(min) + " in your wallet to recharge.");
        if (amount > u.balance)
            return fail("You don't have enough balance for this recharge.");
        // The reply says the recharge was submitted, but its only effect is the wallet debit and
        // the recharge record that spend adds, and no top-up request leaves this server.
        spend(u, amount, get(p, "pay_mode"), mobile);
        return ok("Your recharge of " + num(amount) + " for " + mobile + " has been submitted.")
                .put("amount", num(u.balance)).put("wallet", num(u.balance)).put("payoutVerificationType", "2");
    }

    /**
     * Payouts: a PayPal / Paytm / gift card payout is paid at once; a payout with a mobile and no
     * OTP sends an OTP first (status "1"), and the call carrying that OTP pays it.
     */
    private JSONObject payout(User u, Map<String, String> p, boolean confirm) throws Exception {
        if (!u.phoneVerified)
            return fail("Please verify your mobile number first.");
        if (confirm || p.containsKey("otp")) {
            JSONObject pending = u.pendingPayout;
            if (pending == null)
                return fail("Please request the payout again.");
            if (!pending.getString("otp").equals(get(p, "otp").trim()) || !pending.getString("mobile").equals(get(p, "mobile")))
                return fail("The OTP is wrong.");
            u.pendingPayout = null;
            JSONObject card = card(pending.getString("goalId"));
            if (u.balance < card.getDouble("amount"))
                return fail("You don't have enough balance for this payout.");
            spend(u, card.getDouble("amount"), card.getString("payType"), card.getString("title") + " " + pending.getString("mobile"));
            return ok("Your payout of " + card.getString("title") + " is on its way.").put("wallet", num(u.balance));
        }
        JSONObject card = card(get(p, "goalId"));
        if (card == null)
            return fail("No such payout.");
        if (!passwordOk(u, get(p, "password")))
            return fail("Wrong password.");
        if (u.balance < card.getDouble("amount"))
            return fail("You don't have enough balance for this payout.");
        String payMode = get(p, "pay_mode", "paypal_email").isEmpty() ? card.getString("payType") : get(p, "pay_mode");
        if (p.containsKey("paypal_email")) {
            String account = get(p, "paypal_email").trim();
            if (account.isEmpty())
                return fail("Please enter your account.");
            spend(u, card.getDouble("amount"), payMode, card.getString("title") + " " + account);
            return ok("Your payout of " + card.getString("title") + " to " + account + " is on its way.").put("wallet", num(u.balance));
        }
        if (p.containsKey("mobile")) {
            if (!get(p, "mobile").matches("\\d{10}"))
                return fail("Please enter a valid mobile number.");
            // The reply says an OTP was sent to the mobile, but here it is only printed to
            // standard output and kept in lastOtp, where the otp hook reads it.
            lastOtp = String.format("%06d", random.nextInt(1000000));
            System.out.println("backend SMS to " + get(p, "mobile") + ": your OTP is " + lastOtp);
            u.pendingPayout = new JSONObject().put("otp", lastOtp).put("mobile", get(p, "mobile")).put("goalId", get(p, "goalId"));
            return ok("We have sent an OTP to " + get(p, "mobile") + ". Enter it to confirm the payout.");
        }
        // As in the other payout branches, paying out is only a wallet debit and a record, and
        // nothing is sent to the e-mail the reply names.
        spend(u, card.getDouble("amount"), payMode, card.getString("title"));
        return ok("Your " + card.getString("title") + " will be sent to " + u.email + ".").put("wallet", num(u.balance));
    }

    private JSONObject card(String goalId) throws Exception {
        JSONArray groups = catalog.getJSONArray("giftCards");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray v = groups.getJSONObject(i).getJSONArray("value");
            for (int j = 0; j < v.length(); j++)
                if (v.getJSONObject(j).optString("goalId").equals(goalId))
                    return v.getJSONObject(j);
        }
        return null;
    }

    /** The outside deals feed: {"success": true, "offers": [...]}, at most "im" items. */
    private JSONObject feed(Map<String, String> p) throws Exception {
        JSONArray all = catalog.getJSONArray("feed"), offers = new JSONArray();
        double max = number(get(p, "im"));
        for (int i = 0; i < all.length() && (Double.isNaN(max) || i < max); i++) {
            JSONObject d = new JSONObject(all.getJSONObject(i).toString());
            offers.put(d.put("desc2", d.getJSONObject("desc2").toString()));
        }
        String aff = get(p, "aff_id");
        boolean known = byId(aff.contains("_") ? aff.substring(0, aff.indexOf('_')) : aff) != null;
        return new JSONObject().put("success", known).put("offers", known ? offers : new JSONArray());
    }

    // ---- host routing ----

    /**
     * Sends http/https URLs of host to http://127.0.0.1:port (same path and query). The factory is
     * installed once per JVM; other hosts and protocols keep the JDK's own handlers.
     */
    public static synchronized void routeHost(String host, int port) {
        System.setProperty(ROUTE_PROPERTY + host.toLowerCase(), String.valueOf(port));
        if (System.getProperty(ROUTER_PROPERTY) != null)
            return;
        try {
            // URLs made before the factory is set hold the JDK's handlers; the Router opens through them.
            final URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> "http".equalsIgnoreCase(protocol) ? new Router(http, http, 80)
                    : "https".equalsIgnoreCase(protocol) ? new Router(https, http, 443) : null);
            System.setProperty(ROUTER_PROPERTY, "installed");
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens routed hosts on the loopback server, others through the JDK handler the probe URL holds. */
    private static class Router extends URLStreamHandler {
        private final URL own, http;
        private final int defaultPort;

        Router(URL own, URL http, int defaultPort) {
            this.own = own;
            this.http = http;
            this.defaultPort = defaultPort;
        }

        private URL target(URL u) throws MalformedURLException {
            String port = u.getHost() == null ? null : System.getProperty(ROUTE_PROPERTY + u.getHost().toLowerCase());
            if (port != null)
                return new URL(http, "http://127.0.0.1:" + port + u.getFile());
            return new URL(own, u.toExternalForm());
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return target(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            return target(u).openConnection(proxy);
        }

        @Override
        protected int getDefaultPort() {
            return defaultPort;
        }
    }
}
