// Stands in for the attendance app's backend (StubServer.java): the HTTP plumbing, routing, form and multipart
// parsing, the {IsError, Msg, Data} envelope, the in-memory state and the seed (seed.json beside this class).
// The domains live in Accounts, Signs, Workflow and Extras. JDK com.sun.net.httpserver and fastjson only.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    static final int PAGE_SIZE = 20;

    // State, public for tests. Everything lives in memory; the seed fills it at start.
    public final List<Accounts.Team> teams = new ArrayList<>();
    public final List<Accounts.Member> members = new ArrayList<>();
    public final List<Signs.Position> positions = new ArrayList<>();
    public final List<Signs.SignIn> signIns = new ArrayList<>();
    public final List<Workflow.Request> leaves = new ArrayList<>();
    public final List<Workflow.Request> overtimes = new ArrayList<>();
    public final List<Extras.Topic> topics = new ArrayList<>();
    public final List<Extras.RpLog> rpLogs = new ArrayList<>();
    /** The newest release of the app (VersionCode, VersionName, Notes, DownloadUrl), as the update check reads it. */
    public JSONObject latestVersion;
    /** "Now" for every answer (work days, late/early, balances); tests may fix it. */
    public volatile Clock clock = Clock.systemDefaultZone();

    final Map<String, byte[]> files = new HashMap<>();
    final Accounts accounts;
    final Signs signs;
    final Workflow workflow;
    final Extras extras;

    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Handler> prefixRoutes = new HashMap<>();
    private int seq = 100;
    private HttpServer http;

    /** One path's work: returns the envelope's Data (null is sent as ""), or a Reply sent as it is. */
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An answer outside the envelope (the captcha, served files). */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(JSONObject o) {
            return new Reply(200, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A refused request: answered with IsError true, this Msg and, when not 0, ErrorCode. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(String msg) {
            this(0, msg);
        }

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: parameters by case-insensitive name (Key[n], Key[] and repeated Key gathered), files, path tail. */
    static final class Req {
        final Map<String, List<String>> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String tail = "";
        String remote = "";

        void add(String key, String value) {
            key = key.replaceFirst("\\[\\d*\\]$", "");
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        String str(String key) {
            return raw(key).trim();
        }

        /** The value as sent (not trimmed), or "". */
        String raw(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        String need(String key, String msg) {
            String v = str(key);
            if (v.isEmpty()) throw new Fail(msg);
            return v;
        }

        List<String> list(String key) {
            List<String> v = params.get(key);
            return v == null ? new ArrayList<>() : v;
        }

        long longValue(String key, long def) {
            String v = str(key);
            if (v.isEmpty()) return def;
            try {
                return (long) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new Fail("参数" + key + "不正确");
            }
        }

        int integer(String key, int def) {
            return (int) longValue(key, def);
        }

        boolean bool(String key) {
            String v = str(key);
            return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("on");
        }
    }

    private StubServer() {
        accounts = new Accounts(this);
        signs = new Signs(this);
        workflow = new Workflow(this);
        extras = new Extras(this);
        prefix("/files/", this::serveFile);
        loadSeed();
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Attendance backend stand-in at " + s.origin());
    }

    /** The last SMS code "sent" to this mobile number, or null. */
    public synchronized String lastSmsCode(String mobile) {
        Accounts.Sms sms = accounts.sms.get(mobile);
        return sms == null ? null : sms.code;
    }

    /** The answer to the captcha image issued under this vid, or null. */
    public synchronized String captchaCode(String vid) {
        return accounts.captchas.get(vid);
    }

    // ---- routing and plumbing

    void route(String path, Handler h) {
        routes.put(path.toLowerCase(Locale.ROOT), h);
    }

    void prefix(String path, Handler h) {
        prefixRoutes.put(path.toLowerCase(Locale.ROOT), h);
    }

    private synchronized void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Req r = parse(ex);
            Handler h = routes.get(path);
            for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
                if (h == null && path.startsWith(e.getKey())) {
                    h = e.getValue();
                    r.tail = ex.getRequestURI().getPath().substring(e.getKey().length());
                }
            }
            if (h == null) throw new Fail("接口不存在：" + ex.getRequestURI().getPath());
            Object data = h.handle(r);
            reply = data instanceof Reply ? (Reply) data : Reply.json(envelope(false, "", data, 0));
        } catch (Fail f) {
            reply = Reply.json(envelope(true, f.getMessage(), null, f.code));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(envelope(true, "服务器内部错误：" + e, null, 0));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    static JSONObject envelope(boolean error, String msg, Object data, int code) {
        JSONObject o = new JSONObject(true);
        o.put("IsError", error);
        o.put("Msg", msg == null ? "" : msg);
        if (code != 0) o.put("ErrorCode", code);
        o.put("Data", data == null ? "" : data);
        return o;
    }

    static String toJson(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.remote = ex.getRemoteAddress().getAddress().getHostAddress();
        parseForm(ex.getRequestURI().getRawQuery(), r);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) parseMultipart(body, m.group(1), r);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), r);
        }
        return r;
    }

    private static void parseForm(String text, Req r) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past the delimiter and its CRLF (or "--" at the end)
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, blank, start);
            if (next < 0 || headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            Matcher name = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) {
                    r.files.put(name.group(1), data);
                    r.fileNames.put(name.group(1), file.group(1));
                } else {
                    r.add(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Object serveFile(Req r) {
        byte[] b = files.get(r.tail);
        if (b == null) {
            return new Reply(404, "application/json; charset=utf-8",
                    toJson(envelope(true, "文件不存在", null, 0)).getBytes(StandardCharsets.UTF_8));
        }
        String type = b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' ? "image/png"
                : b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 ? "image/jpeg"
                : "application/octet-stream";
        return new Reply(200, type, b);
    }

    /** Keeps bytes to be served back at the returned URL on this server's origin. */
    String storeFile(String name, byte[] bytes) {
        files.put(name, bytes);
        return origin() + "/files/" + name;
    }

    // ---- helpers shared by the domains

    int nextId() {
        return ++seq;
    }

    long now() {
        return clock.millis();
    }

    ZoneId zone() {
        return clock.getZone();
    }

    LocalDate today() {
        return LocalDate.now(clock);
    }

    LocalDate day(long ms) {
        return java.time.Instant.ofEpochMilli(ms).atZone(zone()).toLocalDate();
    }

    long at(LocalDate d, LocalTime t) {
        return d.atTime(t).atZone(zone()).toInstant().toEpochMilli();
    }

    /** The member that this request's accesstoken belongs to. */
    Accounts.Member auth(Req r) {
        Integer id = accounts.tokens.get(r.str("accesstoken"));
        if (id == null) throw new Fail("登录已失效，请重新登录");
        return member(id);
    }

    Accounts.Member member(int id) {
        for (Accounts.Member m : members) if (m.id == id) return m;
        return null;
    }

    Accounts.Team team(int id) {
        for (Accounts.Team t : teams) if (t.id == id) return t;
        return null;
    }

    List<Accounts.Member> teamMembers(int teamId) {
        List<Accounts.Member> list = new ArrayList<>();
        for (Accounts.Member m : members) if (m.teamId == teamId) list.add(m);
        return list;
    }

    /** Page {@code pageIndex} (1-based) of 20 as {"Collection": [...]}. */
    static JSONObject page(List<?> items, int pageIndex) {
        int from = Math.min(items.size(), (Math.max(1, pageIndex) - 1) * PAGE_SIZE);
        JSONObject o = new JSONObject(true);
        int to = Math.min(items.size(), from + PAGE_SIZE);
        o.put("Collection", new JSONArray(new ArrayList<Object>(items.subList(from, to))));
        return o;
    }

    private static final Pattern DATE = Pattern.compile(
            "(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})\\D*?(?:(\\d{1,2})\\D(\\d{1,2})(?:\\D(\\d{1,2}))?)?\\D*");

    /** "yyyy年MM月dd日 HH:mm", "yyyy-M-d", "yyyy-MM-dd HH:mm[:ss]", ... or epoch ms, as epoch ms. */
    long parseTime(String text, String what) {
        String s = text.trim();
        if (s.matches("\\d{10,}")) return Long.parseLong(s);
        Matcher m = DATE.matcher(s);
        try {
            if (m.matches()) {
                LocalDateTime t = LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                        m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                        m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
                return t.atZone(zone()).toInstant().toEpochMilli();
            }
        } catch (java.time.DateTimeException e) {
            // falls through to the refusal
        }
        throw new Fail(what + "格式不正确：" + text);
    }

    /** Lowercase hex MD5 of the UTF-8 bytes, as the app's PasswordUtil sends passwords. */
    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- seed

    private void loadSeed() {
        JSONObject seed;
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("stubserver/seed.json is not on the class path");
            seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        latestVersion = seed.getJSONObject("LatestVersion");
        int maxId = 0;
        for (Object o : seed.getJSONArray("Teams")) {
            JSONObject tj = (JSONObject) o;
            Accounts.Team t = new Accounts.Team();
            t.id = tj.getIntValue("Id");
            t.name = tj.getString("Name");
            t.inviteCode = tj.getString("InviteCode");
            t.annualLeaveDays = tj.getDoubleValue("AnnualLeaveDays");
            t.signInNeedFace = tj.getBooleanValue("SignInNeedFace");
            t.deviceSwitchAccount = tj.getBooleanValue("DeviceSwitchAccount");
            JSONObject shift = tj.getJSONObject("WorkShift");
            t.shiftId = shift.getIntValue("Id");
            t.shiftName = shift.getString("Name");
            t.shiftStart = LocalTime.parse(shift.getString("Start"));
            t.shiftEnd = LocalTime.parse(shift.getString("End"));
            t.workDays = EnumSet.noneOf(DayOfWeek.class);
            for (Object d : shift.getJSONArray("WorkDays")) t.workDays.add(DayOfWeek.of((Integer) d));
            JSONObject pool = tj.getJSONObject("RedPacket");
            if (pool != null) {
                t.pool = new Extras.Pool();
                t.pool.id = pool.getIntValue("Id");
                t.pool.remark = pool.getString("Remark");
                t.pool.balance = pool.getDoubleValue("Balance");
                t.pool.amounts = pool.getJSONArray("Amounts").toJavaList(Double.class);
                maxId = Math.max(maxId, t.pool.id);
            }
            teams.add(t);
            maxId = Math.max(maxId, t.id);
            for (Object mo : tj.getJSONArray("Members")) {
                JSONObject mj = (JSONObject) mo;
                Accounts.Member m = new Accounts.Member();
                m.id = mj.getIntValue("Id");
                m.teamId = t.id;
                m.loginName = mj.getString("LoginName");
                m.password = mj.getString("Password").toLowerCase(Locale.ROOT);
                m.mobile = mj.getString("Mobile");
                m.name = mj.getString("Name");
                m.no = mj.getString("No");
                m.teamManager = mj.getBooleanValue("IsTeamManager");
                m.created = now();
                members.add(m);
                maxId = Math.max(maxId, m.id);
            }
            for (Object po : tj.getJSONArray("Positions")) {
                JSONObject pj = (JSONObject) po;
                Signs.Position p = new Signs.Position();
                p.id = pj.getIntValue("Id");
                p.teamId = t.id;
                p.name = pj.getString("Name");
                p.address = pj.getString("Address");
                double[] lngLat = Signs.lngLat(pj.getString("Positions"));
                p.lng = lngLat[0];
                p.lat = lngLat[1];
                p.errorScope = pj.getIntValue("ErrorScope");
                p.allowedOutsideScope = pj.getBooleanValue("AllowedOutsideScope");
                p.isMobile = pj.getBooleanValue("IsMobile");
                p.isFingerprint = pj.getBooleanValue("IsFingerprint");
                p.createTime = now();
                positions.add(p);
                maxId = Math.max(maxId, p.id);
            }
        }
        seq = Math.max(seq, maxId);
    }
}
