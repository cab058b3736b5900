// Stand-in for the WelleLor app's web service: answers every url_* path the app calls, on loopback, from what it holds in memory.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@link #start(int)} (0 picks a free port) and point the app at
 * "http://127.0.0.1:" + getPort() through WelleLorApplication.setBaseUrl. Paths and JSON keys come
 * from the app's own resources (src/main/res/values, or -Dstubserver.res); accounts, clinics and
 * catalogues that only the service's staff would create come from accounts.json beside this file
 * (or -Dstubserver.data). Everything the app posts is kept in memory for the run.
 */
public final class WelleLorServer {

    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final long SESSION_MS = 14L * 24 * 3600 * 1000;
    private static final long TOKEN_MS = 3600L * 1000;

    private final HttpServer http;
    private final ServerSocket front;   // the port the app calls; each connection is passed on to http
    private final ExecutorService pool;
    private final Res res;
    private final Map<String, Object> data;
    private final Map<String, Map<Long, Map<String, Object>>> store = new HashMap<>();
    private final Map<String, byte[]> media = new HashMap<>();
    private final Map<String, String> mediaTypes = new HashMap<>();
    private final Map<String, long[]> sessions = new HashMap<>();   // session id -> {user id, expiry}
    private final Map<String, String> csrf = new HashMap<>();       // session id -> csrf token
    private final Map<String, long[]> tokens = new HashMap<>();     // sso token or reset code -> {user id, expiry}
    private final List<Map<String, Object>> outbox = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    // ------------------------------------------------------------------ start / stop

    public static WelleLorServer start(int port) throws IOException {
        return start(port, dataFile(), resDir());
    }

    public static WelleLorServer start(int port, File dataFile, File resValuesDir) throws IOException {
        WelleLorServer s = new WelleLorServer(port, dataFile, resValuesDir);
        s.http.start();
        s.pool.execute(s::accept);
        return s;
    }

    public int getPort() { return front.getLocalPort(); }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File data = args.length > 1 ? new File(args[1]) : dataFile();
        WelleLorServer s = start(port, data, resDir());
        System.out.println("WelleLor stand-in service on http://127.0.0.1:" + s.getPort());
    }

    private static File dataFile() {
        String p = System.getProperty("stubserver.data");
        return new File(p != null ? p : "stubs/server/accounts.json");
    }

    private static File resDir() {
        String p = System.getProperty("stubserver.res");
        return new File(p != null ? p : "src/main/res/values");
    }

    private WelleLorServer(int port, File dataFile, File resValuesDir) throws IOException {
        res = new Res(resValuesDir);
        if (!res.has("url_login")) throw new IllegalStateException("No url_* strings in " + resValuesDir + " (urls.xml)");
        data = loadData(dataFile);
        seed();
        registerRoutes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
    }

    /** A device's HTTP client percent-encodes what a URI may not hold (GetPatientTask puts JSON into a query); the
     *  JVM's sends it raw, and the JDK server refuses such a request line with 400. So each connection reaches the
     *  JDK server through here, with its request target encoded and one exchange per connection. */
    private void accept() {
        try {
            while (true) {
                Socket client = front.accept();
                Socket back = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
                pool.execute(() -> pass(client, back, true));
                pool.execute(() -> pass(back, client, false));
            }
        } catch (IOException stopped) {
            // the front socket was closed
        }
    }

    /** Copies one direction of a connection; after its first line (the request or the status line) it asks for the
     *  connection to close after this exchange. */
    private static void pass(Socket from, Socket to, boolean request) {
        try (Socket closing = to) {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1 && c != '\n') line.write(c);
            if (c == -1) return;
            String first = line.toString(StandardCharsets.ISO_8859_1);
            if (request) first = encodeTarget(first);
            out.write((first + "\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
            in.transferTo(out);
        } catch (IOException closed) {
            // the other direction closed the connection
        }
    }

    private static String encodeTarget(String requestLine) {
        int from = requestLine.indexOf(' ') + 1, to = requestLine.lastIndexOf(' ');
        if (from == 0 || to < from) return requestLine;
        StringBuilder target = new StringBuilder();
        for (char ch : requestLine.substring(from, to).toCharArray()) {
            if (ch < 128 && (Character.isLetterOrDigit(ch) || "-._~:/?#@!$&'()*+,;=%".indexOf(ch) >= 0)) target.append(ch);
            else target.append(String.format("%%%02X", (int) ch));
        }
        return requestLine.substring(0, from) + target + requestLine.substring(to);
    }

    // ------------------------------------------------------------------ what tests may read

    /** Copies of the records of one kind (mole, image, checkup, diagnosis, self_exam, gallery, body_part_image,
     *  body_part_mole, diagnosis_file, patient, doctor, clinic, appointment, consent, payment, device, news, ...). */
    public synchronized List<Map<String, Object>> records(String kind) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : kind(kind).values()) out.add(Json.copy(r));
        return out;
    }

    /** Places a record that the service's staff or lab would make (a DermTech test order on a case ...), keys by
     *  resource name; returns its ssid. */
    public synchronized long add(String kind, Map<String, Object> fields) {
        long id = nextId++;
        Map<String, Object> r = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) p(r, e.getKey(), e.getValue());
        p(r, "ssid", id);
        if (g(r, "id") == null) p(r, "id", id);   // a consent keeps its form's id
        if (g(r, "is_deleted") == null) p(r, "is_deleted", false);
        p(r, "last_modified", now());
        kind(kind).put(id, r);
        return id;
    }

    /** Changes a record as another device or the service's staff would; keys by resource name. */
    public synchronized void change(String kind, long ssid, Map<String, Object> fields) {
        Map<String, Object> r = kind(kind).get(ssid);
        for (Map.Entry<String, Object> e : fields.entrySet()) p(r, e.getKey(), e.getValue());
        p(r, "last_modified", now());
    }

    /** Places a file the service serves under /media (a photo sent earlier from another device ...). */
    public synchronized void addMedia(String path, byte[] bytes, String type) {
        media.put(path, bytes);
        mediaTypes.put(path, type);
    }

    /** The ids of the users signed in now (one entry per open session). */
    public synchronized List<Long> signedInUsers() {
        List<Long> out = new ArrayList<>();
        for (long[] s : sessions.values()) if (s[1] > ms()) out.add(s[0]);
        return out;
    }

    /** E-mails the service would have sent (password resets, invitations). */
    public synchronized List<Map<String, Object>> sentEmails() { return Json.copy(outbox); }

    // ------------------------------------------------------------------ keys and small helpers

    private String K(String name) { return res.k(name); }

    private Object g(Map<String, Object> m, String name) { return m == null ? null : m.get(K(name)); }

    private String gs(Map<String, Object> m, String name) {
        Object v = g(m, name);
        return v == null ? "" : Json.str(v);
    }

    private long gl(Map<String, Object> m, String name, long dflt) { return Json.num(g(m, name), dflt); }

    private void p(Map<String, Object> m, String name, Object v) { m.put(K(name), v); }

    /** A map whose keys are app resource names, translated to the app's values. */
    private Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(K((String) kv[i]), kv[i + 1]);
        return m;
    }

    /** Wall-clock time read through java.time: under Robolectric, System.currentTimeMillis() in
     *  sandbox-loaded classes is redirected to the test's fake clock. */
    private static long ms() { return java.time.Instant.now().toEpochMilli(); }

    private static String now() { return iso(ms()); }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat(ISO, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private String secret() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Map<Long, Map<String, Object>> kind(String k) { return store.computeIfAbsent(k, x -> new LinkedHashMap<>()); }

    private Map<String, Object> rec(String kind, long id) { return kind(kind).get(id); }

    private List<Map<String, Object>> dataList(String name) {
        List<Object> l = Json.list(data.get(K(name)));
        List<Map<String, Object>> out = new ArrayList<>();
        if (l != null) for (Object o : l) if (o instanceof Map) out.add(Json.copy(Json.map(o)));
        return out;
    }

    // ------------------------------------------------------------------ data file

    private Map<String, Object> loadData(File f) throws IOException {
        Map<String, Object> raw = Json.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            // TBP templates are read by the app with Gson, so their field names stay as written.
            boolean literalKeys = e.getKey().equals("tbp_templates");
            out.put(K(e.getKey()), translate(e.getValue(), literalKeys));
        }
        return out;
    }

    private Object translate(Object v, boolean literalKeys) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : Json.map(v).entrySet()) {
                String key = literalKeys || e.getKey().startsWith("_") ? e.getKey() : K(e.getKey());
                m.put(key, translate(e.getValue(), literalKeys));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : Json.list(v)) l.add(translate(o, literalKeys));
            return l;
        }
        return v instanceof String ? res.resolve((String) v) : v;
    }

    private void seed() {
        for (Map<String, Object> c : dataList("clinics")) kind("clinic").put(gl(c, "id", 0), c);
        for (Map<String, Object> a : dataList("accounts")) {
            long id = gl(a, "id", 0);
            boolean doctor = "doctor".equals(a.remove(K("role")));
            a.put("_password", Json.str(a.remove(K("password"))));
            a.put("_active", true);
            if (doctor) {
                List<Object> clinics = Json.list(a.remove(K("clinics")));
                a.put("_clinics", clinics == null ? new ArrayList<>() : clinics);
                if (clinics != null && !clinics.isEmpty()) a.put("_selected", Json.num(clinics.get(0), 0));
            }
            normalizeAccount(a, id);
            kind(doctor ? "doctor" : "patient").put(id, a);
        }
        for (Map<String, Object> n : dataList("news")) {
            long id = nextId++;
            p(n, "id", id);
            p(n, "ssid", id);
            if (g(n, "date") == null) p(n, "date", now());
            p(n, "last_modified", now());
            kind("news").put(id, n);
        }
    }

    private void normalizeAccount(Map<String, Object> a, long id) {
        p(a, "ssid", id);
        p(a, "id", id);
        if (g(a, "username") == null) p(a, "username", gs(a, "email").toLowerCase());
        if (g(a, "uuid") == null) p(a, "uuid", java.util.UUID.randomUUID().toString());
        if (g(a, "has_temp_pw") == null) p(a, "has_temp_pw", false);
        p(a, "is_deleted", false);
        p(a, "last_modified", now());
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private interface Handler { Reply run(Req r) throws Exception; }

    private static final class Route {
        final Pattern pattern; final String method; final boolean auth; final Handler h;
        Route(Pattern p, String m, boolean a, Handler h) { pattern = p; method = m; auth = a; this.h = h; }
    }

    private static final class Reply {
        int status = 200; String type = "application/json; charset=utf-8"; byte[] body = new byte[0];
        final List<String> cookies = new ArrayList<>(); String location;
    }

    private final class Req {
        String method, path, rawQuery = "", host;
        final Map<String, String> q = new LinkedHashMap<>();
        Map<String, Object> body = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, String> fileTypes = new HashMap<>();
        String[] args = new String[0];
        Map<String, Object> user;
        String sessionId;
        HttpExchange ex;
        /** The app names some query parameters through its resources and writes others literally. */
        String q(String name) {
            String v = q.get(K(name));
            return v != null ? v : q.get(name);
        }
        long uid() { return user == null ? -1 : gl(user, "ssid", -1); }
        boolean doctor() { return user != null && user.containsKey("_clinics"); }
        String base() { return "http://" + host; }
    }

    /** One route per url_* string: its path, with %1$s style arguments matching one segment. */
    private void route(String method, String urlName, boolean auth, Handler h) {
        if (!res.has(urlName)) return;
        String v = K(urlName);
        v = v.replaceFirst("^https?://[^/]+", "");
        int qm = v.indexOf('?');
        if (qm >= 0) v = v.substring(0, qm);
        fixed(method, v, auth, h);
    }

    private void fixed(String method, String path, boolean auth, Handler h) {
        StringBuilder rx = new StringBuilder();
        Matcher m = Pattern.compile("%\\d+\\$[sd]|\\(\\.\\*\\)").matcher(path);
        int last = 0;
        while (m.find()) {
            rx.append(Pattern.quote(path.substring(last, m.start())));
            rx.append(m.group().equals("(.*)") ? "(.*)" : "([^/]+)");
            last = m.end();
        }
        rx.append(Pattern.quote(path.substring(last)));
        String p = rx.toString().replaceAll("/\\\\E$", "\\\\E") ;
        routes.add(new Route(Pattern.compile(p + "/?"), method, auth, h));
    }

    private void serve(HttpExchange ex) {
        Reply reply;
        try {
            Req r = read(ex);
            reply = dispatch(r);
        } catch (Throwable t) {
            reply = json(fail("Server error: " + t));
            reply.status = 500;
        }
        try {
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", reply.type);
            if (reply.location != null) h.set("Location", reply.location);
            // The app looks for the exact header name "Set-Cookie", and this server would
            // otherwise send "Set-cookie".
            if (!reply.cookies.isEmpty()) rawHeader(h, "Set-Cookie", reply.cookies);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) ex.getResponseBody().write(reply.body);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static void rawHeader(Headers h, String name, List<String> values) {
        try {
            java.lang.reflect.Field uf = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            uf.setAccessible(true);
            Object u = uf.get(null);
            java.lang.reflect.Field mf = Headers.class.getDeclaredField("map");
            long off = (Long) u.getClass().getMethod("objectFieldOffset", java.lang.reflect.Field.class).invoke(u, mf);
            Map<String, List<String>> m = (Map<String, List<String>>) u.getClass().getMethod("getObject", Object.class, long.class).invoke(u, h, off);
            m.put(name, new ArrayList<>(values));
        } catch (Exception e) {
            for (String v : values) h.add(name, v);
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) r.method = override.toUpperCase(Locale.ROOT);
        if (r.method.equals("PATCH") || r.method.equals("PUT")) r.method = "POST";
        r.path = ex.getRequestURI().getRawPath();
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null) r.host = "127.0.0.1:" + getPort();
        String rq = ex.getRequestURI().getRawQuery();
        if (rq != null) {
            r.rawQuery = rq;
            parseForm(rq, r.q);
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
            Multipart mp = new Multipart(body, m.find() ? m.group(1) : "****");
            for (Map.Entry<String, Object> e : mp.fields.entrySet()) r.body.put(e.getKey(), coerce((String) e.getValue()));
            r.files = mp.files;
            r.fileTypes = mp.fileTypes;
        } else if (ct.startsWith("application/x-www-form-urlencoded") && !new String(body, StandardCharsets.UTF_8).trim().startsWith("{")) {
            // requestLogin sends JSON without a content type, which the client then labels as a form.
            Map<String, String> f = new LinkedHashMap<>();
            parseForm(new String(body, StandardCharsets.UTF_8), f);
            r.body.putAll(f);
        } else if (body.length > 0) {
            r.body = Json.parseObject(new String(body, StandardCharsets.UTF_8));
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sessionid")) r.sessionId = kv[1].replace("\"", "");
            }
        }
        synchronized (this) {
            long[] s = r.sessionId == null ? null : sessions.get(r.sessionId);
            if (s != null && s[1] > ms()) r.user = account(s[0]);
            if (r.user != null && !Boolean.TRUE.equals(r.user.get("_active"))) r.user = null;
        }
        return r;
    }

    /** Multipart values are text; plain numbers and booleans are turned back into JSON values. */
    private static Object coerce(String v) {
        if (v.equals("true") || v.equals("false")) return Boolean.valueOf(v);
        if (v.matches("-?(0|[1-9]\\d{0,8})")) return Long.parseLong(v);
        if (v.equals("null")) return null;
        return v;
    }

    private static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
        }
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private Reply dispatch(Req r) throws Exception {
        for (Route rt : routes) {
            if (rt.method != null && !rt.method.equals(r.method)) continue;
            Matcher m = rt.pattern.matcher(r.path);
            if (!m.matches()) continue;
            r.args = new String[m.groupCount()];
            for (int i = 0; i < r.args.length; i++) r.args[i] = dec(m.group(i + 1));
            synchronized (this) {
                if (rt.auth && r.user == null) return json(authFailure());
                if (rt.auth && "POST".equals(r.method) && r.sessionId != null) {
                    String sent = r.ex.getRequestHeaders().getFirst("X-CSRFToken");
                    String want = csrf.get(r.sessionId);
                    if (sent != null && want != null && !sent.equals(want) && !sent.equals("null")) {
                        return json(fail(res.text("csrf_error", "CSRF token mismatch")));
                    }
                }
                return rt.h.run(r);
            }
        }
        Reply nf = json(fail("No such address: " + r.path));
        nf.status = 404;
        return nf;
    }

    // ------------------------------------------------------------------ replies

    private Map<String, Object> envelope(boolean success, String message, Object object) {
        Map<String, Object> env = new LinkedHashMap<>();
        env.put(K("response"), o("result", success ? K("success") : K("failure"), "message", message));
        if (object != null) env.put(K("object"), object);
        return env;
    }

    private Map<String, Object> ok(Object object) { return envelope(true, K("success"), object); }

    private Map<String, Object> fail(String message) { return envelope(false, message, null); }

    private Map<String, Object> fail(String message, String errorCodeName) {
        Map<String, Object> env = fail(message);
        p(Json.map(env.get(K("response"))), "error_code", K(errorCodeName));
        return env;
    }

    /** The app treats a message holding its sign-in word as an expired session. */
    private Map<String, Object> authFailure() {
        for (String n : new String[]{"login", "validation_failed", "csrf_error"}) {
            String v = K(n);
            if (res.has(n) && !v.isEmpty() && v.equals(v.toLowerCase(Locale.ROOT))) return fail("Session expired, " + v + " required");
        }
        return fail("Session expired, login required");
    }

    private Map<String, Object> okWithSsid(long ssid, Object object) {
        Map<String, Object> env = ok(object);
        p(Json.map(env.get(K("response"))), "ssid", ssid);
        return env;
    }

    private Reply json(Map<String, Object> m) {
        Reply r = new Reply();
        r.body = Json.write(m).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private Reply html(String title, String body) {
        Reply r = new Reply();
        r.type = "text/html; charset=utf-8";
        r.body = Docs.page(title, body);
        return r;
    }

    private Reply bytes(byte[] b, String type) {
        Reply r = new Reply();
        r.type = type;
        r.body = b;
        return r;
    }

    private Reply redirect(String to) {
        Reply r = new Reply();
        r.status = 302;
        r.location = to;
        r.type = "text/plain";
        return r;
    }

    // ------------------------------------------------------------------ routes

    private void registerRoutes() {
        // accounts and sign-in
        route("POST", "url_login", false, this::signIn);
        route(null, "url_logout", false, this::signOut);
        route("GET", "url_login_google", false, r -> social(r, "google"));
        route("GET", "url_login_fb", false, r -> social(r, "facebook"));
        route("POST", "url_get_patient", true, r -> profile(r, "patient"));
        route("POST", "url_get_doctor", true, r -> profile(r, "doctor"));
        route("GET", "url_patient_search", true, this::patientSearch);
        route("GET", "url_patient", true, this::patientList);
        route("POST", "url_patient", false, this::patientSave);
        route("POST", "url_doctor", false, this::doctorSave);
        route("POST", "url_deactivate", true, this::deactivate);
        route("POST", "url_send_password_reset_email", false, this::resetEmail);
        route("GET", "url_request_token", true, this::ssoToken);
        route("GET", "url_authorize_token", false, this::ssoAuthorize);
        route(null, "url_password_reset", false, this::resetPage);
        fixed(null, "/account/password/change", false, this::changePasswordPage);
        // clinics, preferences, devices
        route("GET", "url_user_clinic_list", true, this::clinicList);
        route("POST", "url_user_save_user_clinic", true, this::clinicSelect);
        route("GET", "url_user_preferences", true, this::preferenceGet);
        route("POST", "url_user_preferences", true, this::preferenceSave);
        route("POST", "url_device", true, this::device);
        // synced records
        String[][] kinds = {{"url_mole", "mole"}, {"url_image", "image"}, {"url_checkup", "checkup"},
            {"url_self_exam", "self_exam"}, {"url_gallery", "gallery"}, {"url_body_part_image_v1", "body_part_image"},
            {"url_body_part_image_v2", "body_part_image"}, {"url_body_part_mole", "body_part_mole"},
            {"url_diagnosis_file", "diagnosis_file"}};
        route("GET", "url_totalbody_lesions", true, this::lesions);
        for (String[] k : kinds) {
            route("GET", k[0], true, r -> listRecords(r, k[1]));
            route("POST", k[0], true, r -> saveRecord(r, k[1]));
        }
        route("GET", "url_diagnosis_search", true, this::diagnosisTypes);
        route("GET", "url_diagnosis_template", true, r -> json(ok(dataObject("diagnosis_templates"))));
        route("GET", "url_diagnostic_shortcuts", true, this::shortcuts);
        route("GET", "url_diagnosis", true, r -> listRecords(r, "diagnosis"));
        route("POST", "url_diagnosis", true, r -> saveRecord(r, "diagnosis"));
        route("POST", "url_delete", true, this::delete);
        route("POST", "url_revive_signed_media", true, this::revive);
        route("POST", "url_consent_status", true, r -> patchDiagnosis(r, "consent_status", "consented_datetime"));
        route("POST", "url_consent_viewed", true, r -> patchDiagnosis(r, "consent_viewed_date"));
        // catalogues
        route("GET", "url_clinic_template_notes", true, this::noteTemplates);
        route("GET", "url_condition_list", true, this::conditions);
        route("GET", "url_spot_color_legend", true, this::spotColors);
        route("GET", "url_tbp_templates", true, this::tbpTemplate);
        route("GET", "url_eprescription_drug_allergy", false, r -> drugs(r, "allergy"));
        route("GET", "url_eprescription_current_medication", false, r -> drugs(r, "medication"));
        route("GET", "url_pharmacy_search", false, this::pharmacies);
        route("POST", "url_group_benefits_validate", true, this::groupBenefit);
        route("GET", "url_news", true, this::news);
        route("GET", "url_news_diagnosis", true, this::newsDiagnoses);
        // referral, policies, submissions, payment
        route("GET", "url_referral_clinic_information", true, this::referralClinics);
        route("GET", "url_network", true, this::network);
        route("GET", "url_doctor_policy", true, r -> policyData(r, false));
        route("GET", "url_referral_clinic_policy", true, r -> policyData(r, true));
        route("GET", "url_policy", false, this::policies);
        route("POST", "url_submission", true, this::submission);
        route("GET", "url_payment", true, this::paymentGet);
        route("POST", "url_payment", true, this::paymentSave);
        // consents and forms
        route("GET", "url_consent_forms", true, this::consentQuestionnaire);
        route("GET", "url_available_consents", true, this::availableConsents);
        route("POST", "url_obtain_consent", true, this::obtainConsent);
        route("POST", "url_doctor_signature", true, this::doctorSignature);
        route("GET", "url_get_intake_form", true, r -> json(ok(o("form", formById(Json.num(Json.map(dataObject("intake_form")).get("_form"), 0))))));
        route("POST", "url_post_intake_form", true, r -> storeAnswers(r, "intake_answer"));
        route("GET", "url_questionnaire_has_questions", true, this::hasQuestions);
        route(null, "url_questionnaire", false, this::questionnairePage);
        // appointments
        route("GET", "url_appointment_time_slots", true, this::timeSlots);
        route("POST", "url_appointment_confirm", true, this::confirmAppointment);
        route("GET", "url_appointment_scheduled", true, this::appointments);
        fixed(null, "/appointments/book", false, this::bookingPage);
        fixed("GET", "/meetings/%1$s", false, r -> html("Video visit", "<p>Visit room " + Docs.esc(r.args[0]) + ".</p>"));
        // reports, media and plain pages
        route("GET", "url_authorize_token_diagnosis", false, this::diagnosisReport);
        route("GET", "url_health_record_report", false, this::healthRecordReport);
        fixed("GET", "/media/(.*)", false, this::mediaGet);
        fixed("GET", "/pages/%1$s", false, this::infoPage);
        // the marketing SDK's in-app messages (stubs/java com.dorderia.Dorderia), as a test puts them with add("inapp", ...)
        fixed("GET", "/marketing/inapp", false, r -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("success", true);
            m.put("inapp", records("inapp"));
            return json(m);
        });
        route("GET", "url_open_app", false, r -> html("WelleLor", "<p>Open the WelleLor app to continue.</p>"));
    }

    // ------------------------------------------------------------------ accounts

    private Map<String, Object> account(long id) {
        Map<String, Object> a = rec("patient", id);
        return a != null ? a : rec("doctor", id);
    }

    private Map<String, Object> accountByName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (String k : new String[]{"patient", "doctor"}) {
            for (Map<String, Object> a : kind(k).values()) {
                if (Json.bool(g(a, "is_deleted")) || a.get("_password") == null && a.get("_social") == null) continue;
                if (name.equalsIgnoreCase(gs(a, "username")) || name.equalsIgnoreCase(gs(a, "email"))) return a;
            }
        }
        return null;
    }

    private static boolean isDoctor(Map<String, Object> a) { return a != null && a.containsKey("_clinics"); }

    private List<Long> clinicsOf(Map<String, Object> a) {
        List<Long> out = new ArrayList<>();
        if (isDoctor(a)) for (Object c : Json.list(a.get("_clinics"))) out.add(Json.num(c, 0));
        else if (a != null && gl(a, "account_id", 0) > 0) out.add(gl(a, "account_id", 0));
        return out;
    }

    private long selectedClinic(Map<String, Object> a) {
        if (a != null && a.get("_selected") != null) return Json.num(a.get("_selected"), 0);
        List<Long> c = clinicsOf(a);
        return c.isEmpty() ? 0 : c.get(0);
    }

    /** A patient reaches only their own records; a doctor reaches the patients of their clinics. */
    private boolean canReachPatient(Req r, long patientId) {
        if (r.user == null) return false;
        if (patientId == r.uid()) return true;
        if (!r.doctor()) return false;
        Map<String, Object> pat = rec("patient", patientId);
        if (pat == null) return false;
        if (clinicsOf(r.user).contains(gl(pat, "account_id", 0))) return true;
        return referredTo(r, patientId);
    }

    /** A patient another clinic referred to this doctor or one of their clinics. */
    private boolean referredTo(Req r, long patientId) {
        for (Map<String, Object> d : kind("diagnosis").values()) {
            if (gl(d, "patient_id", 0) == patientId && (gl(d, "referred_doctor_id", 0) == r.uid()
                    || clinicsOf(r.user).contains(gl(d, "referred_clinic_id", 0)))) return true;
        }
        return false;
    }

    private String fullName(Map<String, Object> a) {
        return (gs(a, "first_name") + " " + gs(a, "last_name")).trim();
    }

    private Map<String, Object> clinicJson(long id, Req r) {
        Map<String, Object> c = rec("clinic", id);
        if (c == null) return null;
        Map<String, Object> out = Json.copy(c);
        p(out, "clinic_id", id);
        p(out, "logo", r.base() + "/media/clinic/" + id + "/logo.png");
        out.remove(K("spot_colors"));
        out.remove(K("is_referral_clinic"));
        return out;
    }

    /** What the app reads about an account; internal fields (leading "_") are never written out. */
    private Map<String, Object> publicUser(Map<String, Object> a, Req r) {
        Map<String, Object> u = Json.copy(a);
        p(u, "has_valid_password", a.get("_password") != null);
        // GroupSyncTask reads policy_state whenever a "state" key is present.
        if (u.get("state") != null && u.get(K("policy_state")) == null) u.put(K("policy_state"), u.get("state"));
        if (isDoctor(a)) {
            long clinic = selectedClinic(a);
            if (clinic > 0) p(u, "clinic", clinicJson(clinic, r));
            int count = 0;
            for (Map<String, Object> pat : kind("patient").values()) {
                if (!Json.bool(g(pat, "is_deleted")) && clinicsOf(a).contains(gl(pat, "account_id", 0))) count++;
            }
            p(u, "total_patients", count);
            if (g(u, "user_settings") == null) p(u, "user_settings", o("is_skin_cancer", true, "is_hair", false, "is_general_dermatology", false));
        } else if (r != null && r.doctor()) {
            // 0: a patient of the doctor's own clinic, which the doctor may change; 1: a referred patient, view only
            p(u, "permission", clinicsOf(r.user).contains(gl(a, "account_id", 0)) ? 0 : 1);
        }
        return u;
    }

    /** The sign-in reply's object: the user plus the clinic, plan and registration state. */
    private Map<String, Object> signInObject(Map<String, Object> a, Req r) {
        Map<String, Object> u = publicUser(a, r);
        long clinic = selectedClinic(a);
        if (clinic > 0 && g(u, "clinic") == null) p(u, "clinic", clinicJson(clinic, r));
        if (g(u, "profile_field_requirements") == null) p(u, "profile_field_requirements", new LinkedHashMap<>());
        if (g(u, "plan") == null) p(u, "plan", o("plan_id", isDoctor(a) ? 2 : 1, "plan_name", isDoctor(a) ? "Clinic" : "Personal"));
        if (g(u, "total_body_2") == null) p(u, "total_body_2", !isDoctor(a));
        if (g(u, "mixpanel_user_type") == null) p(u, "mixpanel_user_type", isDoctor(a) ? "doctor" : "patient");
        long images = 0;
        for (Map<String, Object> i : kind("image").values()) if (gl(i, "user_id", 0) == gl(a, "ssid", 0)) images++;
        p(u, "plan_usage", o("total_allowed_images", 500, "total_current_usage", images, "is_soft_quota", true));
        if (!isDoctor(a)) {
            long reg = gl(a, "registration_complete", 1);
            p(u, "registration_complete", reg);
            p(u, "registration_required", reg != 1);
            if (reg != 1) {
                p(u, "registration_url", r.base() + K("url_patient") + "?" + K("registration_url_firstname") + "="
                        + enc(gs(a, "first_name")) + "&" + K("registration_url_lastname") + "=" + enc(gs(a, "last_name")));
            }
        }
        return u;
    }

    private static String enc(String s) {
        try { return java.net.URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private void startSession(Reply reply, long userId) {
        String sid = secret(), token = secret();
        long expires = ms() + SESSION_MS;
        sessions.put(sid, new long[]{userId, expires});
        csrf.put(sid, token);
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String exp = f.format(new Date(expires));
        reply.cookies.add("csrftoken=" + token + "; expires=" + exp + "; Max-Age=" + SESSION_MS / 1000 + "; Path=/");
        // not HttpOnly: the JDK's HttpURLConnection (unlike Android's) hides HttpOnly cookies from the app's header
        // reading once a CookieHandler is installed, so a second sign-in in one run would keep the old session id
        reply.cookies.add("sessionid=" + sid + "; expires=" + exp + "; Max-Age=" + SESSION_MS / 1000 + "; Path=/");
    }

    private void endSessionsOf(long userId) {
        sessions.values().removeIf(s -> s[0] == userId);
    }

    private Reply signIn(Req r) {
        String name = Json.str(g(r.body, "username"));
        String password = Json.str(g(r.body, "password"));
        Map<String, Object> a = accountByName(name);
        if (a == null || a.get("_password") == null || !a.get("_password").equals(password)) {
            return json(fail("The e-mail address or password is not correct.", "invalid_credentials"));
        }
        if (!Boolean.TRUE.equals(a.get("_active"))) return json(fail("This account has been closed."));
        long role = gl(r.body, "role", 0);
        if (role > 0 && (role == 2) != isDoctor(a)) {
            return json(fail(isDoctor(a) ? "This is a provider account; use the provider app." : "This is a patient account; use the patient app."));
        }
        if (Json.bool(a.get("_password_expired"))) {
            return json(fail(K("password_update_required"), "password_expired"));
        }
        if (((String) a.get("_password")).length() < 8) {
            return json(fail(K("password_update_required"), "stronger_password_required"));
        }
        Reply reply = json(envelope(true, K("success"), signInObject(a, r)));
        startSession(reply, gl(a, "ssid", 0));
        return reply;
    }

    private Reply signOut(Req r) {
        if (r.sessionId != null) {
            sessions.remove(r.sessionId);
            csrf.remove(r.sessionId);
        }
        Reply reply = json(ok(null));
        reply.cookies.add("sessionid=\"\"; expires=Thu, 01-Jan-1970 00:00:00 GMT; Max-Age=0; Path=/");
        return reply;
    }

    /** Google and Facebook sign-in: the provider's token is taken as given (their stand-ins issue it). */
    private Reply social(Req r, String provider) {
        String token = r.q("access_token");
        String email = r.q("email");
        if (token == null || token.isEmpty() || email == null || !email.contains("@")) {
            return json(fail("The " + provider + " sign-in could not be verified."));
        }
        Map<String, Object> a = accountByName(email);
        if (a == null) {
            long id = nextId++;
            a = new LinkedHashMap<>();
            p(a, "email", email.toLowerCase());
            p(a, "registration_complete", 0);
            a.put("_active", true);
            normalizeAccount(a, id);
            kind("patient").put(id, a);
        }
        if (!Boolean.TRUE.equals(a.get("_active"))) return json(fail("This account has been closed."));
        a.put("_social", provider);
        for (String f : new String[]{"first_name", "last_name", "country", "gender", "mobile_phone", "communication_preference", "dob"}) {
            String v = r.q(f);
            if (v != null && !v.isEmpty()) p(a, f, coerce(v));
        }
        // the patient app's completion form asks only for the country; the other apps send the names too
        if (gl(a, "registration_complete", 1) != 1 && r.q("country") != null) {
            p(a, "registration_complete", 1);
        }
        p(a, "last_modified", now());
        Reply reply = json(envelope(true, K("success"), signInObject(a, r)));
        startSession(reply, gl(a, "ssid", 0));
        return reply;
    }

    private Reply profile(Req r, String kind) {
        Map<String, Object> a = accountByName(Json.str(g(r.body, "username")));
        if (a == null) {
            for (Map<String, Object> x : kind(kind).values()) {
                if (gs(x, "email").equalsIgnoreCase(Json.str(g(r.body, "username")))) a = x;
            }
        }
        if (a == null || isDoctor(a) != kind.equals("doctor")) return json(fail("No " + kind + " with that name."));
        boolean allowed = gl(a, "ssid", 0) == r.uid() || kind.equals("doctor") || canReachPatient(r, gl(a, "ssid", 0));
        if (!allowed) return json(fail("Not permitted."));
        Map<String, Object> u = gl(a, "ssid", 0) == r.uid() ? signInObject(a, r) : publicUser(a, r);
        return json(ok(u));
    }

    private boolean visibleSince(Map<String, Object> rec, String lastDate) {
        if (lastDate == null || lastDate.isEmpty() || lastDate.equals("null")) return !Json.bool(g(rec, "is_deleted"));
        return gs(rec, "last_modified").compareTo(lastDate) >= 0;
    }

    private Reply patientList(Req r) {
        List<Object> out = new ArrayList<>();
        if (!r.doctor()) {
            out.add(publicUser(r.user, r));
            return json(withRevoked(ok(out)));
        }
        List<Long> wanted = null;
        String ssids = r.q("ssids");
        if (ssids == null && r.rawQuery.contains("ssids=")) ssids = dec(r.rawQuery.replaceAll(".*ssids=", ""));
        if (ssids != null) {
            wanted = new ArrayList<>();
            List<Object> l = Json.list(ssids);
            if (l != null) for (Object e : l) wanted.add(e instanceof Map ? gl(Json.map(e), "ssid", 0) : Json.num(e, 0));
        }
        long clinic = Json.num(r.q("account_id"), 0);
        long limit = Json.num(r.q("num_patients"), Long.MAX_VALUE);
        for (Map<String, Object> pat : kind("patient").values()) {
            long id = gl(pat, "ssid", 0);
            if (wanted != null ? !wanted.contains(id) : !visibleSince(pat, r.q("last_date"))) continue;
            if (!canReachPatient(r, id)) continue;
            if (clinic > 0 && clinicsOf(r.user).contains(clinic) && gl(pat, "account_id", 0) != clinic && wanted == null
                    && !referredTo(r, id)) continue;
            if (out.size() >= limit) break;
            out.add(publicUser(pat, r));
        }
        return json(withRevoked(ok(out)));
    }

    private Map<String, Object> withRevoked(Map<String, Object> env) {
        env.put(K("revoked"), new ArrayList<>());
        return env;
    }

    private static String squash(String s) { return s.replace("_", "").toLowerCase(Locale.ROOT); }

    private Reply patientSearch(Req r) {
        String q = r.q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        boolean exact = "1".equals(r.q.get("exact"));
        String fields = r.q.get("fields");
        long clinic = Json.num(r.q("account_id"), 0);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> pat : kind("patient").values()) {
            long id = gl(pat, "ssid", 0);
            if (Json.bool(g(pat, "is_deleted")) || q.isEmpty() || !canReachPatient(r, id)) continue;
            if (clinic > 0 && clinicsOf(r.user).contains(clinic) && gl(pat, "account_id", 0) != clinic && !referredTo(r, id)) continue;
            boolean hit = false;
            for (Map.Entry<String, Object> e : pat.entrySet()) {
                String key = e.getKey();
                boolean field = fields != null ? squash(key).equals(squash(fields))
                        : Arrays.asList(K("first_name"), K("last_name"), K("email"), K("health_no")).contains(key);
                if (!field || e.getValue() == null) continue;
                String v = Json.str(e.getValue()).toLowerCase(Locale.ROOT);
                hit |= exact ? v.equals(q) : v.contains(q) || (fullName(pat).toLowerCase(Locale.ROOT)).contains(q);
            }
            if (hit) out.add(publicUser(pat, r));
        }
        return json(withRevoked(ok(out)));
    }

    private static final String[] NOT_COPIED = {"ssid", "id", "password", "user_id", "deleteInsuranceCard",
        "deleteSecondaryCard", "deleteGovernmentCard", "send_invitation_email", "timezone", "timezone_name"};

    private void copyFields(Req r, Map<String, Object> target) {
        List<String> skip = new ArrayList<>();
        for (String n : NOT_COPIED) skip.add(K(n));
        for (Map.Entry<String, Object> e : r.body.entrySet()) {
            if (!skip.contains(e.getKey()) && !e.getKey().startsWith("_")) target.put(e.getKey(), e.getValue());
        }
    }

    /** Registration (no session, new e-mail and password), a doctor's new patient, or a profile update. */
    private Reply patientSave(Req r) {
        long ssid = gl(r.body, "ssid", -1);
        if (rec("clinic", gl(r.body, "account_id", 0)) == null) r.body.remove(K("account_id"));
        if (r.user == null) {
            if (ssid > 0 || g(r.body, "password") == null) return json(authFailure());
            return register(r);
        }
        Map<String, Object> pat;
        if (ssid <= 0 && r.doctor()) {
            long id = nextId++;
            pat = new LinkedHashMap<>();
            copyFields(r, pat);
            long clinic = gl(r.body, "account_id", 0);
            p(pat, "account_id", clinicsOf(r.user).contains(clinic) ? clinic : selectedClinic(r.user));
            pat.put("_active", true);
            normalizeAccount(pat, id);
            p(pat, "registration_complete", 1);
            kind("patient").put(id, pat);
        } else {
            long id = ssid > 0 ? ssid : r.uid();
            if (!canReachPatient(r, id) || rec("patient", id) == null) return json(fail("Not permitted."));
            pat = rec("patient", id);
            if (r.doctor() && id != r.uid() && g(r.body, "account_id") != null && !clinicsOf(r.user).contains(gl(r.body, "account_id", 0))) {
                r.body.remove(K("account_id"));
            }
            copyFields(r, pat);
        }
        applyPatientExtras(r, pat);
        return json(okWithSsid(gl(pat, "ssid", 0), publicUser(pat, r)));
    }

    private Reply register(Req r) {
        String email = gs(r.body, "email").trim().toLowerCase(Locale.ROOT);
        String password = gs(r.body, "password");
        if (!email.contains("@")) return json(fail("Please enter a valid e-mail address."));
        if (accountByName(email) != null) {
            return json(fail(res.text("email_taken_error", "This e-mail address is already registered.")));
        }
        if (password.length() < 8) return json(fail("The password needs at least 8 characters."));
        Map<String, Object> invited = null;
        for (Map<String, Object> x : kind("patient").values()) {
            if (email.equalsIgnoreCase(gs(x, "email")) && x.get("_password") == null && !Json.bool(g(x, "is_deleted"))) invited = x;
        }
        if (invited != null) {
            r.body.remove(K("account_id"));
            r.body.remove(K("uuid"));
            copyFields(r, invited);
            invited.put("_password", password);
            p(invited, "username", email);
            applyPatientExtras(r, invited);
            return json(okWithSsid(gl(invited, "ssid", 0), publicUser(invited, r)));
        }
        long id = nextId++;
        Map<String, Object> pat = new LinkedHashMap<>();
        copyFields(r, pat);
        p(pat, "email", email);
        p(pat, "username", email);
        pat.put("_password", password);
        pat.put("_active", true);
        if (rec("clinic", gl(r.body, "account_id", 0)) == null) pat.remove(K("account_id"));
        String uuid = gs(r.body, "uuid");
        normalizeAccount(pat, id);
        if (!uuid.isEmpty()) p(pat, "uuid", uuid);
        if (g(pat, "registration_complete") == null) {
            p(pat, "registration_complete", gs(pat, "first_name").isEmpty() || gs(pat, "last_name").isEmpty() ? 0 : 1);
        }
        kind("patient").put(id, pat);
        applyPatientExtras(r, pat);
        return json(okWithSsid(id, publicUser(pat, r)));
    }

    private void applyPatientExtras(Req r, Map<String, Object> pat) {
        long id = gl(pat, "ssid", 0);
        String[][] cards = {{"deleteInsuranceCard", "insurance_card_front", "insurance_card_back"},
            {"deleteSecondaryCard", "secondary_card_front", "secondary_card_back"}, {"deleteGovernmentCard", "government_photo_id_front", ""}};
        for (String[] c : cards) {
            if (Json.bool(g(r.body, c[0]))) {
                pat.remove(K(c[1]));
                if (!c[2].isEmpty()) pat.remove(K(c[2]));
            }
        }
        keepFiles(r, "patient", id, pat);
        Map<String, Object> benefit = findBenefit(gs(r.body, "group_benefit_id"));
        if (benefit != null) p(pat, "group_benefit", benefit);
        if ("1".equals(gs(r.body, "send_invitation_email")) && !gs(pat, "email").isEmpty()) {
            p(pat, "is_invited", true);
            outbox.add(o("email", gs(pat, "email"), "title", "You are invited to WelleLor", "content",
                    "Your clinic added you as a patient. Set up your account at " + r.base() + K("url_password_reset")));
        }
        if (g(pat, "profile_picture") != null) p(pat, "profile_picture_url", g(pat, "profile_picture"));
        // the service keeps the preferred pharmacy with its catalogue's address fields too, which the app reads back
        if (gs(pat, "pharmacy").startsWith("{")) {
            Map<String, Object> ph = Json.parseObject(gs(pat, "pharmacy"));
            String[][] names = {{"Address1", "address1"}, {"City", "city_name"}, {"State", "state_name"}, {"ZipCode", "zip_code"}};
            for (String[] n : names) if (g(ph, n[1]) != null) ph.put(n[0], g(ph, n[1]));
            p(pat, "pharmacy", Json.write(ph));
        }
        p(pat, "last_modified", now());
    }

    /** Stores uploaded files; an image part becomes the record's image, any other part a field of its own name. */
    private void keepFiles(Req r, String kind, long id, Map<String, Object> target) {
        for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
            String part = f.getKey();
            String type = r.fileTypes.getOrDefault(part, "image/jpeg");
            String ext = type.contains("png") ? "png" : type.contains("pdf") ? "pdf" : "jpg";
            String path = "/media/" + kind + "/" + id + "/" + part.replaceAll("[^A-Za-z0-9_]", "_") + "." + ext;
            media.put(path, f.getValue());
            mediaTypes.put(path, type);
            if (part.equals(K("mole_image")) || part.equals(K("body_part_image")) || part.equals(K("diagnosis_attachment"))) {
                p(target, "image", path);
                p(target, "image_thumb", path);
            } else {
                target.put(part, path);
            }
        }
    }

    private Reply doctorSave(Req r) {
        long ssid = gl(r.body, "ssid", -1);
        Map<String, Object> doc;
        if (r.user == null) {
            if (ssid > 0 || g(r.body, "password") == null) return json(authFailure());
            String email = gs(r.body, "email").trim().toLowerCase(Locale.ROOT);
            if (!email.contains("@")) return json(fail("Please enter a valid e-mail address."));
            if (accountByName(email) != null) return json(fail(res.text("email_taken_error", "This e-mail address is already registered.")));
            if (gs(r.body, "password").length() < 8) return json(fail("The password needs at least 8 characters."));
            long clinicId = nextId++;
            String clinicName = gs(r.body, "clinic").isEmpty() ? "Clinic of " + email : gs(r.body, "clinic");
            kind("clinic").put(clinicId, o("id", clinicId, "name", clinicName, "color", "#3f7fbf"));
            long id = nextId++;
            doc = new LinkedHashMap<>();
            copyFields(r, doc);
            doc.remove(K("clinic"));
            p(doc, "email", email);
            doc.put("_password", gs(r.body, "password"));
            doc.put("_active", true);
            doc.put("_clinics", new ArrayList<>(Collections.singletonList(clinicId)));
            doc.put("_selected", clinicId);
            normalizeAccount(doc, id);
            kind("doctor").put(id, doc);
        } else {
            if (!r.doctor() || (ssid > 0 && ssid != r.uid())) return json(fail("Not permitted."));
            doc = r.user;
            copyFields(r, doc);
            doc.remove(K("clinic"));
            p(doc, "last_modified", now());
        }
        keepFiles(r, "doctor", gl(doc, "ssid", 0), doc);
        Map<String, Object> reply = publicUser(doc, r);
        if (g(doc, "profile_picture") != null) {
            p(doc, "profile_picture_url", g(doc, "profile_picture"));
            p(reply, "url", g(doc, "profile_picture"));
        }
        return json(okWithSsid(gl(doc, "ssid", 0), reply));
    }

    private Reply deactivate(Req r) {
        if (!Json.bool(g(r.body, "is_deactivated"))) return json(fail("Nothing to change."));
        r.user.put("_active", false);
        p(r.user, "is_deactivated", true);
        p(r.user, "last_modified", now());
        endSessionsOf(r.uid());
        return json(envelope(true, "Your account has been closed.", null));
    }

    private Reply resetEmail(Req r) {
        String email = gs(r.body, "user_email").trim();
        Map<String, Object> a = accountByName(email);
        if (a == null) return json(fail("No account uses this e-mail address."));
        sendReset(a, r);
        return json(ok(null));
    }

    private void sendReset(Map<String, Object> a, Req r) {
        String code = secret();
        tokens.put(code, new long[]{gl(a, "ssid", 0), ms() + TOKEN_MS});
        outbox.add(o("email", gs(a, "email"), "title", "Reset your WelleLor password",
                "link", r.base() + "/account/password/change?code=" + code));
    }

    // ------------------------------------------------------------------ single sign-on and web pages

    private Reply ssoToken(Req r) {
        String token = secret();
        long exp = ms() + TOKEN_MS;
        tokens.put(token, new long[]{r.uid(), exp});
        return json(ok(o("token", token, "expiration_date", iso(exp))));
    }

    /** A user for a web page: the session, or a valid sso token / reset code in the query. */
    private Map<String, Object> webUser(Req r) {
        if (r.user != null) return r.user;
        for (String k : new String[]{"sso", "code"}) {
            long[] t = tokens.get(r.q.get(k) != null ? r.q.get(k) : Json.str(r.body.get(k)));
            if (t != null && t[1] > ms()) return account(t[0]);
        }
        return null;
    }

    private Reply ssoAuthorize(Req r) {
        String token = r.args.length > 0 ? r.args[0] : "";
        long[] t = tokens.get(token);
        if (t == null || t[1] < ms() || account(t[0]) == null) {
            Reply rep = html("Link expired", "<p>This sign-in link is no longer valid.</p>");
            rep.status = 403;
            return rep;
        }
        int at = r.rawQuery.indexOf("next=");
        // The app appends its target unencoded, so everything after next= is the target.
        String next = at >= 0 ? r.rawQuery.substring(at + 5) : "/account/password/change";
        if (next.startsWith("http")) next = next.replaceFirst("^https?://" + Pattern.quote(r.host), "");
        if (!next.startsWith("/")) next = "/";
        Reply rep = redirect(next + (next.contains("?") ? "&" : "?") + "sso=" + token);
        startSession(rep, t[0]);
        return rep;
    }

    private Reply resetPage(Req r) {
        if ("POST".equals(r.method)) {
            Map<String, Object> a = accountByName(Json.str(r.body.get("email")));
            if (a != null) sendReset(a, r);
            return html("Check your e-mail", "<p>If an account uses this address, a reset link is on its way.</p>");
        }
        return html("Reset your password", "<form method=\"post\"><label>E-mail <input name=\"email\" type=\"email\"></label>"
                + "<button type=\"submit\">Send reset link</button></form>");
    }

    private Reply changePasswordPage(Req r) {
        Map<String, Object> a = webUser(r);
        if (a == null) return html("Link expired", "<p>Please request a new password link.</p>");
        String hidden = "";
        for (String k : new String[]{"sso", "code"}) {
            if (r.q.get(k) != null) hidden += "<input type=\"hidden\" name=\"" + k + "\" value=\"" + Docs.esc(r.q.get(k)) + "\">";
        }
        String form = "<form method=\"post\">" + hidden + "<label>New password <input name=\"password\" type=\"password\"></label>"
                + "<label>Repeat <input name=\"password2\" type=\"password\"></label><button type=\"submit\">Save</button></form>";
        if ("POST".equals(r.method)) {
            String pw = Json.str(r.body.get("password"));
            if (pw == null || pw.length() < 8 || !pw.equals(r.body.get("password2"))) {
                return html("Change your password", "<p>The passwords must match and have at least 8 characters.</p>" + form);
            }
            a.put("_password", pw);
            a.remove("_password_expired");
            p(a, "has_temp_pw", false);
            tokens.remove(Json.str(r.body.get("code")));
            endSessionsOf(gl(a, "ssid", 0));
            return html("Password changed", "<p>Your password was changed. Please sign in again.</p>");
        }
        return html("Change your password", "<p>" + Docs.esc(gs(a, "email")) + "</p>" + form);
    }

    private Reply infoPage(Req r) {
        String name = r.args[0].replace('_', ' ');
        String title = name.isEmpty() ? "WelleLor" : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Map<String, Object> pages = Json.map(data.get(K("pages")));
        Object text = pages == null ? null : pages.get(r.args[0]);
        return html(title, "<p>" + Docs.esc(text != null ? Json.str(text) : "This page is served by the WelleLor test service.") + "</p>");
    }

    // ------------------------------------------------------------------ clinics, preferences, devices

    private Reply clinicList(Req r) {
        List<Object> out = new ArrayList<>();
        for (long id : clinicsOf(r.user)) {
            Map<String, Object> c = clinicJson(id, r);
            if (c == null) continue;
            p(c, "is_joined", true);
            p(c, "joined_date", gs(r.user, "last_modified"));
            p(c, "last_login", id == selectedClinic(r.user) ? now() : "");
            out.add(c);
        }
        return json(ok(o("clinics", out)));
    }

    private Reply clinicSelect(Req r) {
        long id = gl(r.body, "clinic_id", 0);
        if (!clinicsOf(r.user).contains(id)) return json(fail("You are not a member of this clinic."));
        r.user.put("_selected", id);
        return json(ok(clinicJson(id, r)));
    }

    @SuppressWarnings("unchecked")
    /** A user's saved preference (records of kind user_preference: user_id, type, slug, data), or null. */
    private Map<String, Object> preference(long user, String type, String slug) {
        for (Map<String, Object> p : kind("user_preference").values()) {
            if (gl(p, "user_id", 0) == user && type.equals(gs(p, "type")) && slug.equals(gs(p, "slug"))) return p;
        }
        return null;
    }

    private Reply preferenceGet(Req r) {
        Map<String, Object> p = preference(r.uid(), r.q("type"), r.q("slug"));
        return json(p == null ? fail("No such preference.") : ok(gs(p, "data")));
    }

    private Reply preferenceSave(Req r) {
        String slug = gs(r.body, "slug");
        if (slug.isEmpty()) return json(fail("A preference name is needed."));
        Map<String, Object> p = preference(r.uid(), gs(r.body, "type"), slug);
        if (p == null) {
            p = new LinkedHashMap<>();
            long id = nextId++;
            p(p, "ssid", id);
            p(p, "user_id", r.uid());
            p(p, "type", gs(r.body, "type"));
            p(p, "slug", slug);
            kind("user_preference").put(id, p);
        }
        p(p, "data", Json.str(g(r.body, "data")));
        return json(ok(null));
    }

    private Reply device(Req r) {
        String token = gs(r.body, "device_token");
        if (token.isEmpty()) return json(fail("A device token is needed."));
        Map<String, Object> dev = null;
        for (Map<String, Object> d : kind("device").values()) if (token.equals(gs(d, "device_token"))) dev = d;
        long id = dev != null ? gl(dev, "ssid", 0) : nextId++;
        if (dev == null) dev = new LinkedHashMap<>();
        dev.putAll(r.body);
        p(dev, "ssid", id);
        p(dev, "user_id", r.uid());
        p(dev, "last_modified", now());
        kind("device").put(id, dev);
        return json(okWithSsid(id, null));
    }

    // ------------------------------------------------------------------ synced records

    private static final String[] PARENTS = {"mole_id:mole", "checkup_id:checkup", "bodypart_image_id:body_part_image", "diagnosis_id:diagnosis"};

    private long patientOf(Map<String, Object> rec) {
        long p = gl(rec, "patient_id", 0);
        if (p > 0) return p;
        for (String link : PARENTS) {
            String[] kv = link.split(":");
            Map<String, Object> parent = rec(kv[1], gl(rec, kv[0], 0));
            if (parent != null && parent != rec) return patientOf(parent);
        }
        long user = gl(rec, "user_id", 0);
        return rec("patient", user) != null ? user : 0;
    }

    private Reply listRecords(Req r, String kind) {
        long patient = Json.num(r.q("patient_id"), 0);
        if (!r.doctor()) patient = kind.equals("gallery") ? 0 : r.uid();
        if (patient > 0 && !canReachPatient(r, patient)) return json(fail("Not permitted."));
        String imageType = r.q("image_type");
        boolean unassigned = "1".equals(r.q.get("include_unassigned"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> rec : kind(kind).values()) {
            if (!visibleSince(rec, r.q("last_date"))) continue;
            long owner = patientOf(rec);
            boolean mine = gl(rec, "user_id", 0) == r.uid();
            if (kind.equals("gallery")) {
                if (!mine) continue;
            } else if (patient > 0 ? owner != patient && !(unassigned && owner == 0 && mine) : !(mine || canReachPatient(r, owner))) {
                continue;
            }
            if (imageType != null && g(rec, "image_type") != null && gl(rec, "image_type", 0) != Json.num(imageType, 0)) continue;
            if (imageType != null && g(rec, "image_type") == null && Json.num(imageType, 0) != 0) continue;
            out.add(recordJson(kind, rec));
        }
        return json(ok(out));
    }

    private Map<String, Object> recordJson(String kind, Map<String, Object> rec) {
        Map<String, Object> out = Json.copy(rec);
        if (kind.equals("mole")) {
            String last = "";
            for (String k : new String[]{"image", "diagnosis", "checkup"}) {
                for (Map<String, Object> x : kind(k).values()) {
                    if (gl(x, "mole_id", 0) == gl(rec, "ssid", 0) && gs(x, "last_modified").compareTo(last) > 0) last = gs(x, "last_modified");
                }
            }
            if (!last.isEmpty()) p(out, "last_action_on", last);
            p(out, "icon", moleIcon(rec));
        }
        return out;
    }

    private static final String[] STATUS_ICONS = {"diagnosis_followUp", "ic_retake", "ic_physical_exam", "ic_normal",
            "ic_referral", "ic_biopsied_pathology", "ic_explicit_other", "ic_dermtech"};

    /** A spot's status icon, named as the app names them, from its latest evaluation; a DermTech test whose lab
     *  result is in (an assay result that is no rejection) has its own. */
    private String moleIcon(Map<String, Object> mole) {
        Map<String, Object> latest = null;
        for (Map<String, Object> d : kind("diagnosis").values()) {
            if (gl(d, "mole_id", 0) != gl(mole, "ssid", 0) || Json.bool(g(d, "is_deleted")) || gl(d, "status_id", -1) < 0) continue;
            if (latest == null || gs(d, "date").compareTo(gs(latest, "date")) >= 0) latest = d;
        }
        if (latest == null) return "";
        int status = (int) gl(latest, "status_id", 0);
        Map<String, Object> assay = Json.map(g(latest, "assay_result"));
        if (status == 7 && assay != null && gs(assay, "rejection_reason_code").isEmpty()) return "ic_dermtech_assay_result";
        return status < STATUS_ICONS.length ? STATUS_ICONS[status] : "";
    }

    private Map<String, Object> findByUuid(String kind, String uuid) {
        if (uuid == null || uuid.isEmpty() || uuid.equals("null")) return null;
        for (Map<String, Object> x : kind(kind).values()) if (uuid.equals(gs(x, "uuid"))) return x;
        return null;
    }

    /** Create (ssid -1 or unknown) or update (known ssid or uuid) one record; replies with its ssid and the record. */
    private Reply saveRecord(Req r, String kind) {
        long ssid = gl(r.body, "ssid", -1);
        Map<String, Object> rec = ssid > 0 ? rec(kind, ssid) : null;
        if (rec == null) rec = findByUuid(kind, gs(r.body, "uuid"));
        boolean created = rec == null;
        Map<String, Object> next = created ? new LinkedHashMap<>() : Json.copy(rec);
        for (Map.Entry<String, Object> e : r.body.entrySet()) {
            if (!e.getKey().equals(K("ssid")) && !e.getKey().equals(K("id"))) next.put(e.getKey(), e.getValue());
        }
        long owner = patientOf(next);
        if (owner > 0 && !canReachPatient(r, owner)) return json(fail("Not permitted."));
        if (owner == 0 && !created && gl(rec, "user_id", 0) != r.uid()) return json(fail("Not permitted."));
        long id = created ? nextId++ : gl(rec, "ssid", 0);
        p(next, "ssid", id);
        p(next, "id", id);
        if (g(next, "user_id") == null || created && gl(next, "user_id", 0) <= 0) p(next, "user_id", r.uid());
        if (owner > 0) p(next, "patient_id", owner);
        p(next, "is_deleted", Json.bool(g(next, "is_deleted")));
        if (created && gs(next, "creation_date").isEmpty()) p(next, "creation_date", now());
        if (kind.equals("mole") && created) {
            int order = 1;
            for (Map<String, Object> m : kind("mole").values()) if (patientOf(m) == owner) order++;
            p(next, "spot_order_json", order);
            p(next, "can_edit", true);
        }
        if (kind.equals("diagnosis")) shapeDiagnosis(r, next, created);
        keepFiles(r, kind, id, next);
        p(next, "last_modified", now());
        kind(kind).put(id, next);
        if (kind.equals("diagnosis") && created && r.doctor() && owner > 0) {
            addNews(owner, "diagnosis", "New evaluation", "Dr. " + fullName(r.user) + " added an evaluation: "
                    + (gs(next, "primary_diagnosis_name").isEmpty() ? "see the details" : gs(next, "primary_diagnosis_name")), id);
        }
        return json(okWithSsid(id, recordJson(kind, next)));
    }

    /** The app posts diagnosis names inside diagnosis_type and reads them back flat. */
    private void shapeDiagnosis(Req r, Map<String, Object> d, boolean created) {
        Map<String, Object> type = Json.map(g(d, "diagnosis_type"));
        if (type != null) {
            for (String level : new String[]{"primary", "secondary", "tertiary"}) {
                if (type.get(K(level)) != null) p(d, level + "_diagnosis_name", type.get(K(level)));
                if (type.get(K(level + "_id")) != null) p(d, level + "_diagnosis_id", type.get(K(level + "_id")));
            }
            d.remove(K("diagnosis_type"));
        }
        if (r.doctor() && created) {
            // A referral's follow-up names the referred doctor; anything else is the poster's own.
            if (gl(d, "doctor_id", 0) <= 0 || rec("doctor", gl(d, "doctor_id", 0)) == null) p(d, "doctor_id", r.uid());
            Map<String, Object> author = rec("doctor", gl(d, "doctor_id", 0));
            p(d, "doctor", (gs(author, "title") + " " + fullName(author)).trim());
            if (gl(d, "account_id", 0) <= 0) p(d, "account_id", selectedClinic(r.user));
        }
        Map<String, Object> clinic = rec("clinic", gl(d, "account_id", 0));
        if (clinic != null) p(d, "account_name", g(clinic, "name"));
        if (gs(d, "date").isEmpty() || "null".equals(gs(d, "date"))) p(d, "date", now());
        // A finished evaluation has a report (url_authorize_token_diagnosis); the app offers it when this token is set.
        if (gl(d, "status_id", -1) >= 0 && gs(d, "access_token").isEmpty()) p(d, "access_token", secret());
    }

    private void addNews(long userId, String type, String title, String content, long itemId) {
        long id = nextId++;
        kind("news").put(id, o("id", itemId, "ssid", id, "user_id", userId, "type", type, "action", type,
                "title", title, "content", content, "date", now(), "last_modified", now()));
    }

    private Reply delete(Req r) {
        String type = gs(r.body, "type");
        String kind = null;
        for (String k : new String[]{"patient", "mole", "checkup", "image", "body_part_image", "body_part_mole", "gallery_image"}) {
            if (type.equals(K("delete_type_" + k))) kind = k.equals("gallery_image") ? "gallery" : k;
        }
        if (kind == null) {
            if (g(r.body, "password") != null && r.user.get("_password") != null) {
                if (!gs(r.body, "password").equals(r.user.get("_password"))) return json(fail("The password is not correct."));
                return deactivate(withBody(r, o("is_deactivated", true)));
            }
            return json(fail("Unknown record type."));
        }
        long ssid = gl(r.body, "ssid", -1);
        Map<String, Object> rec = ssid > 0 ? rec(kind, ssid) : null;
        if (rec == null) rec = findByUuid(kind, gs(r.body, "uuid"));
        if (rec == null) return json(fail("Nothing to delete."));
        long owner = kind.equals("patient") ? gl(rec, "ssid", 0) : patientOf(rec);
        boolean allowed = kind.equals("patient") ? r.doctor() && canReachPatient(r, owner)
                : owner > 0 ? canReachPatient(r, owner) : gl(rec, "user_id", 0) == r.uid();
        if (!allowed) return json(fail("Not permitted."));
        markDeleted(rec);
        if (kind.equals("mole")) {
            for (String child : new String[]{"image", "checkup"}) {
                for (Map<String, Object> x : kind(child).values()) if (gl(x, "mole_id", 0) == gl(rec, "ssid", 0)) markDeleted(x);
            }
        }
        return json(okWithSsid(gl(rec, "ssid", 0), null));
    }

    private Req withBody(Req r, Map<String, Object> body) {
        r.body = body;
        return r;
    }

    private void markDeleted(Map<String, Object> rec) {
        p(rec, "is_deleted", true);
        p(rec, "last_modified", now());
    }

    private Reply lesions(Req r) {
        long imageId = Json.num(r.args[0], 0);
        Map<String, Object> img = rec("body_part_image", imageId);
        if (img == null) return json(fail("No such image."));
        long owner = patientOf(img);
        if (owner > 0 ? !canReachPatient(r, owner) : gl(img, "user_id", 0) != r.uid()) return json(fail("Not permitted."));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : kind("body_part_mole").values()) {
            if (gl(m, "bodypart_image_id", 0) != imageId || Json.bool(g(m, "is_deleted"))) continue;
            Map<String, Object> l = Json.copy(m);
            if (g(l, "mole_image_date") == null) p(l, "mole_image_date", gs(m, "date"));
            out.add(l);
        }
        return json(ok(o("image_status", 2, "lesions", out)));
    }

    private Reply revive(Req r) {
        long id = gl(r.body, "object_id", 0);
        for (String k : store.keySet()) {
            Map<String, Object> rec = rec(k, id);
            if (rec == null) continue;
            String path = gs(rec, "image").isEmpty() ? gs(rec, "profile_picture") : gs(rec, "image");
            if (path.isEmpty()) break;
            Map<String, Object> env = ok(null);
            p(env, "new_url", r.base() + path);
            return json(env);
        }
        return json(fail("No such file."));
    }

    private Reply patchDiagnosis(Req r, String... fields) {
        Map<String, Object> d = rec("diagnosis", Json.num(r.args[0], 0));
        if (d == null || !canReachPatient(r, patientOf(d))) return json(fail("No such case."));
        for (String f : fields) if (g(r.body, f) != null) p(d, f, g(r.body, f));
        p(d, "last_modified", now());
        return json(okWithSsid(gl(d, "ssid", 0), null));
    }

    private Reply mediaGet(Req r) {
        String path = r.path;
        byte[] b = media.get(path);
        if (b == null) {
            Matcher m = Pattern.compile("/media/clinic/(\\d+)/logo\\.png").matcher(path);
            Map<String, Object> clinic = m.matches() ? rec("clinic", Long.parseLong(m.group(1))) : null;
            if (clinic != null) return bytes(Docs.logo(gs(clinic, "color")), "image/png");
            for (Map<String, Object> c : dataList("consent_forms")) {
                if (path.equals("/media/consent/" + gl(c, "id", 0) + ".pdf")) {
                    return bytes(Docs.pdf(Arrays.asList(gs(c, "name"), "", Json.str(c.get("_text")))), "application/pdf");
                }
            }
            Reply nf = bytes(new byte[0], "text/plain");
            nf.status = 404;
            return nf;
        }
        return bytes(b, mediaTypes.getOrDefault(path, "application/octet-stream"));
    }

    // ------------------------------------------------------------------ catalogues

    private Object dataObject(String name) {
        Object v = data.get(K(name));
        return v == null ? new LinkedHashMap<>() : Json.copy(v);
    }

    /** Catalogue entries whose given fields contain the query (a leading # is ignored). */
    private List<Object> search(Req r, String list, String... fields) {
        String q = r.q.getOrDefault("q", "").replace("#", "").trim().toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> t : dataList(list)) {
            boolean hit = false;
            for (String f : fields) hit |= gs(t, f).toLowerCase(Locale.ROOT).contains(q);
            if (hit && out.size() < 50) out.add(t);
        }
        return out;
    }

    private Reply diagnosisTypes(Req r) { return json(ok(search(r, "diagnosis_types", "diagnosis_type_name"))); }

    private Reply shortcuts(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : dataList("diagnostic_shortcuts")) {
            Map<String, Object> doc = rec("doctor", gl(s, "referred_accountuser", 0));
            if (doc != null) {
                p(s, "referred_accountuser_details", o("id", g(doc, "ssid"), "doctor", o("id", g(doc, "ssid"),
                        "user", o("first_name", g(doc, "first_name"), "last_name", g(doc, "last_name"), "email", g(doc, "email")),
                        "specialty", g(doc, "specialty")), "clinic", clinicJson(selectedClinic(doc), r)));
            }
            Map<String, Object> clinic = clinicJson(gl(s, "referred_clinic", 0), r);
            if (clinic != null) p(s, "referred_clinic_details", clinic);
            out.add(s);
        }
        Map<String, Object> env = ok(null);
        env.put(K("results"), out);
        return json(env);
    }

    private Reply noteTemplates(Req r) {
        List<Object> out = search(r, "note_templates", "tag", "description");
        for (Object t : out) p(Json.map(t), "user", r.uid());
        return json(ok(o("notes_templates", out)));
    }

    private Reply conditions(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : dataList("conditions")) out.add(Arrays.asList(gs(c, "key"), gs(c, "name")));
        return json(ok(out));
    }

    private Reply spotColors(Req r) {
        Map<String, Object> legend = new LinkedHashMap<>();
        Map<String, Object> clinic = rec("clinic", selectedClinic(r.user));
        Map<String, Object> known = clinic == null ? null : Json.map(g(clinic, "spot_colors"));
        if (known != null) legend.putAll(known);
        for (Map<String, Object> m : kind("mole").values()) {
            String c = gs(m, "color");
            if (!c.isEmpty() && !Json.bool(g(m, "is_deleted")) && canReachPatient(r, patientOf(m)) && !legend.containsKey(c)) {
                legend.put(c, gs(m, "color_label"));
            }
        }
        return json(ok(legend));
    }

    private Reply tbpTemplate(Req r) {
        Map<String, Object> chosen = null;
        long clinic = selectedClinic(r.user);
        for (Object o : Json.list(data.get(K("tbp_templates")))) {
            Map<String, Object> t = Json.map(o);
            if (chosen == null || Json.num(t.get("owner"), -1) == clinic) chosen = t;
        }
        if (chosen == null) return json(fail("No body template is set up."));
        return json(ok(o("tbp_active_pose", Json.num(chosen.get("active_pose"), 0), "tbp_active_template", Json.copy(chosen))));
    }

    private Reply drugs(Req r, String list) {
        List<Object> items = new ArrayList<>();
        if (r.q.getOrDefault("q", "").trim().length() < 2) return json(catalogue(items));
        for (Object d : search(r, "drugs", "name_eprescription")) if (Json.str(Json.map(d).remove("_lists")).contains(list)) items.add(d);
        return json(catalogue(items));
    }

    private Map<String, Object> catalogue(List<Object> items) {
        Map<String, Object> obj = new LinkedHashMap<>();
        obj.put("Items", items);
        obj.put("Result", Collections.singletonMap("ResultCode", items.isEmpty() ? "NoResults" : "OK"));
        Map<String, Object> env = ok(obj);
        // Two pharmacy screens read the literal key "object" rather than R.string.object.
        if (!env.containsKey("object")) env.put("object", obj);
        return env;
    }

    private Reply pharmacies(Req r) {
        String zip = r.q("zip");
        long patient = Json.num(r.q("patient_id"), 0);
        if ((zip == null || zip.isEmpty()) && patient > 0) {
            Map<String, Object> pat = rec("patient", patient);
            if (pat == null || r.user == null || !canReachPatient(r, patient)) return json(fail("No such patient."));
            zip = gs(pat, "postal_code");
        }
        final long target = Json.num(zip == null ? "" : zip.replaceAll("\\D", ""), -1);
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> ph : dataList("pharmacies")) {
            long z = Json.num(gs(ph, "zip_code").replaceAll("\\D", ""), -1);
            if (target >= 0 && Math.abs(z - target) <= 50) found.add(ph);
        }
        found.sort((a, b) -> Long.compare(Math.abs(Json.num(gs(a, "zip_code"), 0) - target), Math.abs(Json.num(gs(b, "zip_code"), 0) - target)));
        return json(catalogue(new ArrayList<>(found)));
    }

    private Map<String, Object> findBenefit(String code) {
        if (code == null || code.trim().isEmpty()) return null;
        for (Map<String, Object> b : dataList("group_benefits")) if (gs(b, "group_benefit_id").equalsIgnoreCase(code.trim())) return b;
        return null;
    }

    private Reply groupBenefit(Req r) {
        Map<String, Object> b = findBenefit(gs(r.body, "group_benefit_id"));
        if (b == null) return json(fail("This group code is not valid."));
        if (!r.doctor()) {
            p(r.user, "group_benefit", b);
            p(r.user, "group_benefit_id", g(b, "group_benefit_id"));
        }
        return json(ok(b));
    }

    private Reply news(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> n : kind("news").values()) {
            long to = gl(n, "user_id", 0);
            if ((to == 0 || to == r.uid()) && visibleSince(n, r.q("last_date"))) out.add(Json.copy(n));
        }
        return json(ok(out));
    }

    private Reply newsDiagnoses(Req r) {
        List<Object> out = new ArrayList<>();
        long clinic = Json.num(r.q("account_id"), 0);
        for (Map<String, Object> d : kind("diagnosis").values()) {
            boolean forMe = gl(d, "referred_doctor_id", 0) == r.uid() || clinicsOf(r.user).contains(gl(d, "referred_clinic_id", 0))
                    || clinicsOf(r.user).contains(gl(d, "account_id", 0)) && (clinic <= 0 || gl(d, "account_id", 0) == clinic);
            if (r.doctor() && forMe && visibleSince(d, r.q("last_date"))) out.add(Json.copy(d));
        }
        return json(ok(out));
    }

    // ------------------------------------------------------------------ referral, policies, submission, payment

    private Reply referralClinics(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : kind("clinic").values()) {
            long id = gl(c, "id", 0);
            if (Json.bool(g(c, "is_referral_clinic")) && !clinicsOf(r.user).contains(id) && acceptsCondition(c, r.q("mole_skin_condition"))) {
                out.add(clinicJson(id, r));
            }
        }
        Map<String, Object> env = ok(null);
        env.put(K("results"), out);
        return json(env);
    }

    private boolean acceptsCondition(Map<String, Object> m, String condition) {
        List<Object> conds = Json.list(g(m, "conditions"));
        return condition == null || condition.isEmpty() || conds == null || conds.contains(condition);
    }

    private Reply network(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : kind("doctor").values()) {
            if (gl(d, "ssid", 0) == r.uid() || !Boolean.TRUE.equals(d.get("_active")) || !Json.bool(d.get("_accepts_referrals"))) continue;
            out.add(o("doctor", publicUser(d, r), "clinic", clinicJson(selectedClinic(d), r), "accountuser_id", g(d, "ssid")));
        }
        return json(ok(out));
    }

    private Map<String, Object> policyJson(Map<String, Object> pol, Req r) {
        Map<String, Object> out = Json.copy(pol);
        out.remove(K("states"));
        Map<String, Object> doc = rec("doctor", gl(pol, "doctor_id", 0));
        if (doc != null) p(out, "doctor", publicUser(doc, r));
        Map<String, Object> clinic = clinicJson(gl(pol, "clinic_id", 0), r);
        if (clinic != null) p(out, "clinic", clinic);
        if (pol.get("_questionnaire") != null) p(out, "questionnaire", formById(Json.num(pol.get("_questionnaire"), 0)));
        if (pol.get("_intake") != null) p(out, "patient_intake_form", formById(Json.num(pol.get("_intake"), 0)));
        // the consent form the provider asks for, and whether this patient has given it
        for (Map<String, Object> c : dataList("consent_forms")) {
            if (pol.get("_consent") == null || gl(c, "id", 0) != Json.num(pol.get("_consent"), 0)) continue;
            boolean given = false;
            for (Map<String, Object> x : kind("consent").values()) {
                given |= r.user != null && gl(x, "patient_id", 0) == r.uid() && gl(x, "id", 0) == gl(c, "id", 0);
            }
            p(c, "obtained", given);
            if (gs(c, "information_sheet").startsWith("/")) p(c, "information_sheet", r.base() + gs(c, "information_sheet"));
            p(out, "consent_form_key", c);
        }
        return out;
    }

    private Reply policyData(Req r, boolean clinic) {
        long id = Json.num(r.args[0], 0);
        for (Map<String, Object> pol : dataList("policies")) {
            boolean match = clinic ? gl(pol, "clinic_id", 0) == id && gl(pol, "doctor_id", 0) == 0 : gl(pol, "doctor_id", 0) == id;
            if (match) {
                Map<String, Object> env = ok(null);
                p(env, "policy_data", policyJson(pol, r));
                return json(env);
            }
        }
        return json(fail("No referral policy is set up."));
    }

    private Reply policies(Req r) {
        String state = r.q("policy_state");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> pol : dataList("policies")) {
            List<Object> states = Json.list(g(pol, "states"));
            boolean here = states == null || states.isEmpty() || state != null && states.contains(state.toUpperCase(Locale.ROOT));
            if (here && acceptsCondition(pol, r.q("mole_skin_condition")) && rec("doctor", gl(pol, "doctor_id", 0)) != null) out.add(policyJson(pol, r));
        }
        if (out.isEmpty()) return json(fail("No provider is available in your region yet."));
        return json(ok(o("is_clinic_wide_submission", false, "policies", out)));
    }

    private Reply submission(Req r) {
        List<Object> checkups = Json.list(g(r.body, "checkup_ids"));
        if (checkups == null || checkups.isEmpty()) return json(fail("The case has no visit to submit."));
        Map<String, Object> checkup = rec("checkup", Json.num(checkups.get(0), 0));
        if (checkup == null || Json.bool(g(checkup, "is_deleted")) || !canReachPatient(r, patientOf(checkup))) {
            return json(fail("The visit of this case is not on the server yet."));
        }
        Map<String, Object> pol = null;
        for (Map<String, Object> x : dataList("policies")) if (gl(x, "ssid", 0) == gl(r.body, "policy_id", 0)) pol = x;
        if (pol == null) return json(fail("This provider is no longer available.", "error_code_total_amount_mismatch"));
        Map<String, Object> bundle = null;
        for (Object b : Json.list(g(pol, "bundle_prices"))) if (gl(Json.map(b), "ssid", gl(Json.map(b), "id", 0)) == gl(r.body, "price_item_id", 0)) bundle = Json.map(b);
        if (bundle == null) return json(fail("The price has changed.", "error_code_total_amount_mismatch"));
        double price = Json.num(g(bundle, "price"), 0);
        if (g(bundle, "price") instanceof Double) price = (Double) g(bundle, "price");
        long couponId = gl(r.body, "coupon_id", 0);
        if (couponId > 0) {
            Map<String, Object> coupon = null;
            for (Object c : Json.list(g(pol, "coupons"))) if (gl(Json.map(c), "ssid", 0) == couponId) coupon = Json.map(c);
            if (coupon == null) return json(fail("This coupon is not valid.", "error_code_total_amount_mismatch"));
            price = price * (100 - gl(coupon, "discount_percent", 0)) / 100.0;
        }
        price = Math.round(price * 100) / 100.0;
        boolean insurance = Json.bool(g(r.body, "use_medical_insurance"));
        Object sent = g(r.body, "total_amount");
        double total = sent instanceof Double ? (Double) sent : Json.num(sent, 0);
        if (!insurance && Math.abs(total - price) > 0.005) {
            return json(fail("The price has changed to " + price + ".", "error_code_total_amount_mismatch"));
        }
        if (!insurance && price > 0 && r.user.get("_card") == null) return json(fail("Please add a payment card first."));
        long id = nextId++;
        Map<String, Object> d = o("ssid", id, "id", id, "uuid", java.util.UUID.randomUUID().toString(), "checkup_id", g(checkup, "ssid"),
                "mole_id", g(checkup, "mole_id"), "patient_id", patientOf(checkup), "user_id", r.uid(),
                "referred_doctor_id", g(pol, "doctor_id"), "referred_clinic_id", g(pol, "clinic_id"), "account_id", g(pol, "clinic_id"),
                "doctor", fullName(rec("doctor", gl(pol, "doctor_id", 0))), "date", now(), "creation_date", now(),
                "consent_status", 0, "is_deleted", false, "last_modified", now());
        d.put("_answers", Json.copy(g(r.body, "questionnaire_answers")));
        d.put("_intake", Json.copy(g(r.body, "patient_intake_answers")));
        kind("diagnosis").put(id, d);
        long pay = nextId++;
        kind("payment").put(pay, o("ssid", pay, "user_id", r.uid(), "diagnosis_id", id, "total_amount", insurance ? 0 : price,
                "use_medical_insurance", insurance, "token", insurance ? null : r.user.get("_card"), "date", now()));
        addNews(r.uid(), "diagnosis", "Case submitted", "Your case was sent to " + gs(d, "doctor") + ".", id);
        return json(okWithSsid(id, Collections.singletonList(Json.copy(d))));
    }

    private Map<String, Object> cardJson(Map<String, Object> user) {
        String token = Json.str(user.get("_card"));
        if (token == null) return null;
        Matcher m = Pattern.compile("(\\d{4})\\D*$").matcher(token);
        Map<String, Object> c = o("brand", token.toLowerCase(Locale.ROOT).contains("visa") ? "Visa" : "Card");
        if (m.find()) p(c, "last4", Long.parseLong(m.group(1)));
        return c;
    }

    private Reply paymentGet(Req r) { return json(ok(cardJson(r.user))); }

    /** Only the card token is kept, as given; nothing is charged. */
    private Reply paymentSave(Req r) {
        String token = gs(r.body, "stripe_token");
        if (token.isEmpty()) return json(fail("The card could not be read."));
        r.user.put("_card", token);
        return json(ok(cardJson(r.user)));
    }

    // ------------------------------------------------------------------ consents and forms

    private Map<String, Object> formById(long id) {
        for (Map<String, Object> f : dataList("forms")) if (gl(f, "id", 0) == id) return f;
        return null;
    }

    private Map<String, Object> formBySlug(String slug) {
        for (Map<String, Object> f : dataList("forms")) if (gs(f, "slug").equals(slug)) return f;
        return null;
    }

    private Reply consentQuestionnaire(Req r) {
        Map<String, Object> f = formById(Json.num(r.args[0], 0));
        return json(f == null ? fail("No such form.") : ok(o("form", f)));
    }

    private Reply availableConsents(Req r) {
        long patient = Json.num(r.args[0], 0);
        if (!canReachPatient(r, patient)) return json(fail("Not permitted."));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : dataList("consent_forms")) {
            Map<String, Object> given = null;
            for (Map<String, Object> x : kind("consent").values()) {
                if (gl(x, "patient_id", 0) == patient && gl(x, "id", 0) == gl(c, "id", 0)) given = x;
            }
            p(c, "obtained", given != null);
            if (given != null) p(c, "obtained_date", g(given, "obtained_date"));
            String sheet = gs(c, "information_sheet");
            if (sheet.startsWith("/")) p(c, "information_sheet", r.base() + sheet);
            out.add(c);
        }
        return json(ok(o("available_consent_forms", out)));
    }

    private Reply obtainConsent(Req r) {
        long form = gl(r.body, "id", 0);
        long patient = gl(r.body, "patient_id", 0);
        boolean known = false;
        for (Map<String, Object> c : dataList("consent_forms")) known |= gl(c, "id", 0) == form;
        if (!known) return json(fail("No such consent form."));
        if (!canReachPatient(r, patient)) return json(fail("Not permitted."));
        long id = nextId++;
        Map<String, Object> c = o("ssid", id, "id", form, "patient_id", patient, "obtained_by", r.uid(), "obtained_date", now());
        c.put("_answers", Json.copy(g(r.body, "questionnaire_data")));
        kind("consent").put(id, c);
        return json(okWithSsid(id, null));
    }

    private Reply doctorSignature(Req r) {
        if (!r.doctor() || Json.num(r.args[0], 0) != r.uid()) return json(fail("Not permitted."));
        String img = gs(r.body, "base64_image");
        int comma = img.indexOf("base64,");
        byte[] b;
        try {
            b = Base64.getMimeDecoder().decode(comma >= 0 ? img.substring(comma + 7) : img);
        } catch (IllegalArgumentException e) {
            return json(fail("The signature image could not be read."));
        }
        if (b.length == 0) return json(fail("The signature is empty."));
        String path = "/media/doctor/" + r.uid() + "/signature.png";
        media.put(path, b);
        mediaTypes.put(path, "image/png");
        p(r.user, "consent_signature", path);
        return json(ok(o("signature", o("link", path))));
    }

    private Reply storeAnswers(Req r, String kind) {
        long patient = gl(r.body, "patient_id", 0);
        if (!canReachPatient(r, patient)) return json(fail("Not permitted."));
        long id = nextId++;
        Map<String, Object> a = Json.copy(r.body);
        p(a, "ssid", id);
        p(a, "user_id", r.uid());
        p(a, "date", now());
        kind(kind).put(id, a);
        return json(okWithSsid(id, null));
    }

    private Reply hasQuestions(Req r) {
        Map<String, Object> form = formBySlug(r.args[0]);
        if (form == null) return json(fail("No such questionnaire."));
        Map<String, Object> pre = new LinkedHashMap<>();
        int open = 0;
        for (Map<String, Object> f : fields(form)) {
            String v = r.q.get(gs(f, "internal_name"));
            if (v != null && !v.isEmpty()) pre.put(gs(f, "internal_name"), v);
            else open++;
        }
        Map<String, Object> env = ok(null);
        p(env, "has_more_questions", open > 0);
        p(env, "pre_answers", pre);
        return json(env);
    }

    private List<Map<String, Object>> fields(Map<String, Object> form) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object s : Json.list(g(form, "sections"))) {
            List<Object> fs = Json.list(g(Json.map(s), "fields"));
            if (fs != null) for (Object f : fs) out.add(Json.map(f));
        }
        return out;
    }

    private Reply questionnairePage(Req r) {
        Map<String, Object> form = formBySlug(r.args[0]);
        Map<String, Object> user = webUser(r);
        if (form == null) return html("Questionnaire", "<p>No such questionnaire.</p>");
        if (user == null) return html("Questionnaire", "<p>Please sign in again.</p>");
        if ("POST".equals(r.method)) {
            long id = nextId++;
            Map<String, Object> a = new LinkedHashMap<>(r.body);
            p(a, "ssid", id);
            p(a, "user_id", gl(user, "ssid", 0));
            p(a, "slug", r.args[0]);
            p(a, "date", now());
            kind("questionnaire_answer").put(id, a);
            // The page tells the app the answers (by section and field uuid), as the app's web bridge expects.
            Map<String, Object> answers = new LinkedHashMap<>();
            for (Object sec : Json.list(g(form, "sections"))) {
                Map<String, Object> section = new LinkedHashMap<>();
                List<Object> fs = Json.list(g(Json.map(sec), "fields"));
                if (fs != null) for (Object f : fs) {
                    String v = Json.str(r.body.get(gs(Json.map(f), "internal_name")));
                    if (v != null && !v.isEmpty()) section.put(gs(Json.map(f), "form_uuid"), v);
                }
                if (!section.isEmpty()) answers.put(gs(Json.map(sec), "form_uuid"), section);
            }
            String message = Json.write(o("type", K("webview_submit_questionnaire_success"), "data", answers));
            return html(gs(form, "title"), "<p>Thank you, your answers were saved.</p><script>if (window.appInterface) "
                    + "appInterface.postMessage(" + Json.write(message) + ");</script>");
        }
        StringBuilder b = new StringBuilder("<form method=\"post\">");
        for (Map<String, Object> f : fields(form)) {
            String name = Docs.esc(gs(f, "internal_name"));
            String preset = Docs.esc(r.q.getOrDefault(gs(f, "internal_name"), ""));
            b.append("<p><label>").append(Docs.esc(gs(f, "title"))).append(" <input name=\"").append(name)
                    .append("\" value=\"").append(preset).append("\"></label></p>");
        }
        b.append("<button type=\"submit\">Send</button></form>");
        return html(gs(form, "title"), b.toString());
    }

    // ------------------------------------------------------------------ appointments

    private Map<String, Object> schedule() { return Json.map(dataObject("appointment_schedule")); }

    private long slotMs() { return gl(schedule(), "minutes", 30) * 60000L; }

    private boolean slotTaken(long slot) {
        for (Map<String, Object> a : kind("appointment").values()) {
            if (gl(a, "status", 0) != 1) continue;
            if (gl(a, "id", 0) == slot) return true;
            List<Object> merged = Json.list(a.get("_slots"));
            if (merged != null && merged.contains(slot)) return true;
        }
        return false;
    }

    /** Slot ids are the slot start in units of the slot length, so they stay the same for the run. */
    private boolean slotOpen(long slot) {
        Map<String, Object> s = schedule();
        long start = slot * slotMs();
        Date d = new Date(start);
        SimpleDateFormat hour = new SimpleDateFormat("H", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        int h = Integer.parseInt(hour.format(d));
        long horizon = ms() + gl(s, "days", 7) * 86400000L;
        return start > ms() && start < horizon && h >= gl(s, "start_hour", 9) && h < gl(s, "end_hour", 17);
    }

    private Map<String, Object> slotJson(long slot, Req r, List<Object> diagnoses) {
        Map<String, Object> doc = rec("doctor", gl(schedule(), "doctor_id", 0));
        return o("id", slot, "starts_at", iso(slot * slotMs()), "ends_at", iso((slot + 1) * slotMs()),
                "doctor", doc == null ? null : publicUser(doc, r), "diagnoses", diagnoses);
    }

    private Reply timeSlots(Req r) {
        long diagnosis = Json.num(r.args[0], 0);
        Map<String, Object> d = rec("diagnosis", diagnosis);
        if (d == null || !canReachPatient(r, patientOf(d))) return json(fail("No such case."));
        List<Object> out = new ArrayList<>();
        long first = ms() / slotMs() + 1;
        long last = first + gl(schedule(), "days", 7) * 86400000L / slotMs();
        for (long slot = first; slot < last; slot++) {
            if (slotOpen(slot) && !slotTaken(slot)) out.add(slotJson(slot, r, new ArrayList<>(Collections.singletonList(diagnosis))));
        }
        return json(ok(out));
    }

    private Reply confirmAppointment(Req r) {
        long slot = gl(r.body, "time_slot_to_reserve", 0);
        List<Object> merge = Json.list(g(r.body, "time_slots_to_merge"));
        List<Object> slots = new ArrayList<>(Collections.singletonList(slot));
        if (merge != null) for (Object m : merge) slots.add(Json.num(m, 0));
        for (Object s : slots) {
            if (!slotOpen((Long) s) || slotTaken((Long) s)) return json(fail(res.text("error_no_available_time_slot", "This time is no longer available.")));
        }
        List<Object> diagnoses = Json.list(g(r.body, "diagnoses"));
        if (diagnoses == null || diagnoses.isEmpty()) return json(fail("The appointment needs a case."));
        for (Object d : diagnoses) {
            Map<String, Object> dx = rec("diagnosis", Json.num(d, 0));
            if (dx == null || !canReachPatient(r, patientOf(dx))) return json(fail("No such case."));
        }
        long old = gl(r.body, "rescheduled_time_slot", 0);
        if (old > 0) {
            for (Map<String, Object> a : kind("appointment").values()) {
                if (gl(a, "id", 0) == old && gl(a, "user_id", 0) == r.uid() && gl(a, "status", 0) == 1) {
                    p(a, "status", -2);
                    p(a, "cancelled_by_id", r.uid());
                    p(a, "last_modified", now());
                }
            }
        }
        long key = nextId++;
        Map<String, Object> a = slotJson(slot, r, diagnoses);
        p(a, "status", 1);
        p(a, "user_id", r.uid());
        p(a, "diagnosis_type", o("id", Json.num(diagnoses.get(0), 0)));
        p(a, "meeting_join_url", r.base() + "/meetings/" + key);
        p(a, "last_modified", now());
        a.put("_slots", slots);
        kind("appointment").put(key, a);
        addNews(r.uid(), "appointment", "Appointment booked", "Your visit starts " + gs(a, "starts_at") + ".", slot);
        return json(ok(o("appointment", Json.copy(a))));
    }

    private Reply appointments(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : kind("appointment").values()) if (gl(a, "user_id", 0) == r.uid()) out.add(Json.copy(a));
        return json(ok(o("appointments", out)));
    }

    private Reply bookingPage(Req r) {
        Map<String, Object> user = webUser(r);
        if (user == null) return html("Book a visit", "<p>Please sign in again.</p>");
        List<Object> mine = new ArrayList<>();
        for (Map<String, Object> d : kind("diagnosis").values()) if (patientOf(d) == gl(user, "ssid", 0) && !Json.bool(g(d, "is_deleted"))) mine.add(d);
        if (mine.isEmpty()) return html("Book a visit", "<p>You have no open case to book a visit for.</p>");
        if ("POST".equals(r.method)) {
            Req inner = new Req();
            inner.user = user;
            inner.host = r.host;
            inner.body = o("time_slot_to_reserve", Json.num(r.body.get("slot"), 0),
                    "diagnoses", Collections.singletonList(gl(Json.map(mine.get(mine.size() - 1)), "ssid", 0)));
            Map<String, Object> reply = Json.parseObject(new String(confirmAppointment(inner).body, StandardCharsets.UTF_8));
            boolean booked = K("success").equals(Json.map(reply.get(K("response"))).get(K("result")));
            return html("Book a visit", booked ? "<p>Your visit is booked.</p>" : "<p>That time is no longer free.</p>");
        }
        StringBuilder b = new StringBuilder("<form method=\"post\">");
        if (r.q.get("sso") != null) b.append("<input type=\"hidden\" name=\"sso\" value=\"").append(Docs.esc(r.q.get("sso"))).append("\">");
        long first = ms() / slotMs() + 1;
        int shown = 0;
        for (long slot = first; shown < 12 && slot < first + 7 * 86400000L / slotMs(); slot++) {
            if (!slotOpen(slot) || slotTaken(slot)) continue;
            shown++;
            b.append("<p><label><input type=\"radio\" name=\"slot\" value=\"").append(slot).append("\"> ").append(iso(slot * slotMs())).append("</label></p>");
        }
        return html("Book a visit", b.append("<button type=\"submit\">Book</button></form>").toString());
    }

    // ------------------------------------------------------------------ reports

    private Reply pdfReply(List<String> lines) { return bytes(Docs.pdf(lines), "application/pdf"); }

    private Reply diagnosisReport(Req r) {
        Map<String, Object> user = webUser(r);
        Map<String, Object> d = rec("diagnosis", Json.num(r.args[0].replace(".pdf", ""), 0));
        if (user == null || d == null) return html("Report", "<p>This report is not available.</p>");
        Req who = new Req();
        who.user = user;
        if (!canReachPatient(who, patientOf(d))) return html("Report", "<p>This report is not available.</p>");
        Map<String, Object> pat = rec("patient", patientOf(d));
        List<String> lines = new ArrayList<>(Arrays.asList("WelleLor evaluation report", "",
                "Patient: " + (pat == null ? "" : fullName(pat)), "Provider: " + gs(d, "doctor"), "Date: " + gs(d, "date")));
        for (String level : new String[]{"primary", "secondary", "tertiary"}) {
            String n = gs(d, level + "_diagnosis_name");
            if (!n.isEmpty() && !n.equals("null")) lines.add(Character.toUpperCase(level.charAt(0)) + level.substring(1) + " diagnosis: " + n);
        }
        if (!gs(d, "notes").isEmpty()) lines.add("Notes: " + gs(d, "notes"));
        return pdfReply(lines);
    }

    private Reply healthRecordReport(Req r) {
        Map<String, Object> user = webUser(r);
        if (user == null || isDoctor(user)) return html("Report", "<p>This report is not available.</p>");
        long me = gl(user, "ssid", 0);
        List<String> lines = new ArrayList<>(Arrays.asList("WelleLor health record", "", "Patient: " + fullName(user),
                "Date of birth: " + gs(user, "dob"), ""));
        for (Map<String, Object> m : kind("mole").values()) {
            if (patientOf(m) != me || Json.bool(g(m, "is_deleted"))) continue;
            lines.add("Spot " + gs(m, "spot_order_json") + " at " + gs(m, "body_site") + " (added " + gs(m, "creation_date") + ")");
            for (Map<String, Object> d : kind("diagnosis").values()) {
                if (gl(d, "mole_id", 0) == gl(m, "ssid", 0) && !Json.bool(g(d, "is_deleted"))) {
                    lines.add("   " + gs(d, "date") + ": " + gs(d, "primary_diagnosis_name") + " " + gs(d, "doctor"));
                }
            }
        }
        return pdfReply(lines);
    }
}
