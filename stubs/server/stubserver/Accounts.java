// Stands in for the attendance app's backend (Accounts.java): captcha, SMS verify codes (printed on the console
// in place of an SMS gateway), team registration, login, device binding, passwords, the member list and the
// team invite image.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import javax.imageio.ImageIO;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

public final class Accounts {

    public static final class Team {
        public int id;
        public String name;
        public String inviteCode;
        /** Annual leave days each member gets per year. */
        public double annualLeaveDays;
        public boolean signInNeedFace;
        public boolean deviceSwitchAccount;
        public int shiftId;
        public String shiftName;
        public LocalTime shiftStart;
        public LocalTime shiftEnd;
        public Set<DayOfWeek> workDays;
        /** The red-packet pool that sign-ins draw from, or null. */
        public Extras.Pool pool;
    }

    public static final class Member {
        public int id;
        public int teamId;
        public String loginName;
        /** Lowercase hex MD5 of the password. */
        public String password;
        public String mobile;
        public String name;
        public String no;
        public boolean teamManager;
        public boolean systemManager;
        public long created;
    }

    static final class Sms {
        String code;
        int type; // 0 registration, 1 password reset
        long time;
        boolean used;
    }

    private static final long SMS_VALID_MS = 10 * 60 * 1000;

    final Map<String, String> captchas = new HashMap<>(); // vid -> 4 digits
    final Map<String, Sms> sms = new HashMap<>(); // mobile -> last code sent
    final Map<String, Integer> tokens = new HashMap<>(); // access token -> member id
    final Map<String, String> devices = new HashMap<>(); // device token -> access token
    private final StubServer s;
    private final Random random = new SecureRandom();

    Accounts(StubServer s) {
        this.s = s;
        s.route("/account/getcode", this::captcha);
        s.route("/account/GetVerifyCode", this::sendSmsCode);
        s.route("/account/Register", this::register);
        s.route("/account/ResetPwd", this::resetPassword);
        s.route("/account/Login", this::login);
        s.route("/device/CheckDeviceIsRegistered", this::checkDevice);
        s.route("/device/UnRegisterDevice", this::unregisterDevice);
        s.route("/member/resetpassword", this::changePassword);
        s.route("/Member/Get", this::memberList);
        s.route("/team/getsingle", this::team);
    }

    private Object captcha(Req r) throws IOException {
        String vid = StubServer.uuid();
        String code = digits(4);
        captchas.put(vid, code);
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(235, 240, 245));
        g.fillRect(0, 0, 100, 40);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        }
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            drawDigit(g, code.charAt(i), 10 + i * 22, 7 + random.nextInt(5), 13, 24);
        }
        g.dispose();
        JSONObject o = new JSONObject(true);
        o.put("IsError", false);
        o.put("Msg", "");
        o.put("Vid", vid);
        o.put("Code", Base64.getEncoder().encodeToString(png(img)));
        return StubServer.Reply.json(o);
    }

    private Object sendSmsCode(Req r) {
        String expected = captchas.get(r.str("vid"));
        if (expected == null) throw new Fail("图片校验码已失效，请点击图片刷新");
        if (!expected.equalsIgnoreCase(r.str("validateCode"))) throw new Fail("图片校验码错误");
        String mobile = mobile(r.str("sndTo"));
        int type = r.integer("type", 0);
        Member m = byMobile(mobile);
        if (type == 1 && m == null) throw new Fail("该手机号尚未注册");
        if (type != 1 && m != null) throw new Fail("该手机号已注册");
        Sms x = new Sms();
        x.code = digits(6);
        x.type = type;
        x.time = s.now();
        sms.put(mobile, x);
        System.out.println("SMS to " + mobile + ": " + x.code);
        return "";
    }

    private void checkSmsCode(String mobile, String code, int type) {
        Sms x = sms.get(mobile);
        if (x == null || x.type != type || !x.code.equals(code)) throw new Fail("短信验证码错误");
        if (x.used || s.now() - x.time > SMS_VALID_MS) throw new Fail("短信验证码已失效，请重新获取");
        x.used = true;
    }

    private Object register(Req r) {
        String teamName = r.need("TeamName", "请输入企业名称");
        String loginName = r.need("LoginName", "请输入管理员账号");
        if (loginName.length() < 2 || loginName.length() > 16) throw new Fail("账号长度为2-16个字符");
        String password = newPassword(r.need("Password", "请输入密码"), r.str("ConfirmPassword"));
        String mobile = mobile(r.str("Mobile"));
        if (byLoginName(loginName) != null) throw new Fail("该账号已被使用");
        if (byMobile(mobile) != null) throw new Fail("该手机号已注册");
        checkSmsCode(mobile, r.need("ValidCode", "请输入短信验证码"), 0);
        Team t = new Team();
        t.id = s.nextId();
        t.name = teamName;
        do {
            t.inviteCode = digits(6);
        } while (byInviteCode(t.inviteCode) != null);
        t.annualLeaveDays = 5;
        t.deviceSwitchAccount = true;
        t.shiftId = s.nextId();
        t.shiftName = "正常班";
        t.shiftStart = LocalTime.of(9, 0);
        t.shiftEnd = LocalTime.of(18, 0);
        t.workDays = EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.FRIDAY);
        s.teams.add(t);
        Member m = new Member();
        m.id = s.nextId();
        m.teamId = t.id;
        m.loginName = loginName;
        m.password = password;
        m.mobile = mobile;
        m.name = loginName;
        m.no = "0001";
        m.teamManager = true;
        m.created = s.now();
        s.members.add(m);
        JSONObject o = new JSONObject(true);
        o.put("TeamId", t.id);
        o.put("MemberId", m.id);
        return o;
    }

    private Object resetPassword(Req r) {
        String mobile = mobile(r.str("Mobile"));
        Member m = byMobile(mobile);
        if (m == null) throw new Fail("该手机号尚未注册");
        String password = newPassword(r.need("Password", "请输入新密码"), r.str("ConfirmPassword"));
        checkSmsCode(mobile, r.need("ValidCode", "请输入短信验证码"), 1);
        m.password = password;
        revoke(m);
        return "";
    }

    private Object login(Req r) {
        String name = r.need("LoginName", "请输入账号");
        String password = r.need("Password", "请输入密码");
        Member m = byLoginName(name);
        if (m == null) m = byMobile(name);
        if (m == null || !m.password.equalsIgnoreCase(password)) throw new Fail("账号或密码错误");
        String token = StubServer.uuid();
        tokens.put(token, m.id);
        String device = r.str("deviceToken");
        if (!device.isEmpty()) {
            String old = devices.put(device, token);
            if (old != null) tokens.remove(old);
        }
        Team t = s.team(m.teamId);
        JSONObject o = new JSONObject(true);
        o.put("MemberId", m.id);
        o.put("MemberName", m.name);
        o.put("TeamId", t.id);
        o.put("TeamName", t.name);
        o.put("Token", token);
        o.put("IsTeamManager", m.teamManager);
        o.put("IsSystemManager", m.systemManager);
        o.put("DeviceSwitchAccount", t.deviceSwitchAccount);
        o.put("IsError", false);
        o.put("Message", "");
        return o;
    }

    private Object checkDevice(Req r) {
        String token = devices.get(r.str("deviceToken"));
        Integer id = token == null ? null : tokens.get(token);
        Member m = id == null ? null : s.member(id);
        JSONObject o = new JSONObject(true);
        o.put("CheckResult", m != null);
        o.put("CanSwitchAccount", m != null && s.team(m.teamId).deviceSwitchAccount);
        o.put("IsTeamManager", m != null && m.teamManager);
        o.put("MemberName", m == null ? "" : m.name);
        o.put("Token", m == null ? "" : token);
        return o;
    }

    private Object unregisterDevice(Req r) {
        String token = devices.remove(r.str("deviceToken"));
        if (token == null) throw new Fail("该设备未登录");
        tokens.remove(token);
        return "";
    }

    private Object changePassword(Req r) {
        Member me = s.auth(r);
        if (!me.password.equalsIgnoreCase(r.need("CurrentPassword", "请输入当前密码"))) throw new Fail("当前密码错误");
        String plain = r.raw("NewPassword");
        if (plain.length() < 6 || plain.length() > 16) throw new Fail("新密码长度为6-16位");
        if (!plain.equals(r.raw("ConfirmPassword"))) throw new Fail("两次输入的新密码不一致");
        me.password = StubServer.md5(plain);
        revoke(me);
        return "";
    }

    /** Team members as {id, text}: the client rewrites "id" to "MemberId", so no other field is sent. */
    private Object memberList(Req r) {
        Member me = s.auth(r);
        int size = Math.max(1, Math.min(100, r.integer("PageSize", StubServer.PAGE_SIZE)));
        int pageIndex = Math.max(1, r.integer("PageIndex", 1));
        List<Member> all = s.teamMembers(me.teamId);
        JSONArray list = new JSONArray();
        for (int i = (pageIndex - 1) * size; i < Math.min(all.size(), pageIndex * size); i++) {
            JSONObject o = new JSONObject(true);
            o.put("id", all.get(i).id);
            o.put("text", all.get(i).name);
            list.add(o);
        }
        return list;
    }

    /** The caller's team (the client sends the token again as id) with its invite image URL. */
    private Object team(Req r) throws IOException {
        Member me = s.auth(r);
        Team t = s.team(me.teamId);
        String name = "invite-" + t.id + "-" + t.inviteCode + ".png";
        String url = s.files.containsKey(name) ? s.origin() + "/files/" + name
                : s.storeFile(name, inviteImage(t.inviteCode));
        JSONObject o = new JSONObject(true);
        o.put("Id", t.id);
        o.put("Name", t.name);
        o.put("InviteCode", t.inviteCode);
        o.put("InviteLink", url);
        o.put("MemberCount", s.teamMembers(t.id).size());
        return o;
    }

    /** A QR-like square pattern derived from the code, with the code drawn under it. */
    private static byte[] inviteImage(String code) throws IOException {
        int n = 21, cell = 10, w = n * cell + 40;
        BufferedImage img = new BufferedImage(w, w + 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        Random bits = new Random(code.hashCode());
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                boolean finder = (x < 7 || x >= n - 7) && y < 7 || x < 7 && y >= n - 7;
                int fx = x >= n - 7 ? x - (n - 7) : x, fy = y >= n - 7 ? y - (n - 7) : y;
                boolean on = finder ? (fx == 0 || fx == 6 || fy == 0 || fy == 6 || fx >= 2 && fx <= 4 && fy >= 2 && fy <= 4)
                        : bits.nextBoolean();
                if (on) g.fillRect(20 + x * cell, 20 + y * cell, cell, cell);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            drawDigit(g, code.charAt(i), 35 + i * 30, w + 5, 16, 32);
        }
        g.dispose();
        return png(img);
    }

    /** Draws a digit as seven segments, so no font is needed in headless mode. */
    private static void drawDigit(Graphics2D g, char c, int x, int y, int w, int h) {
        int[] masks = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int m = masks[c - '0'], mid = y + h / 2;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int[][] seg = {{x, y, x + w, y}, {x + w, y, x + w, mid}, {x + w, mid, x + w, y + h}, {x, y + h, x + w, y + h},
                {x, mid, x, y + h}, {x, y, x, mid}, {x, mid, x + w, mid}};
        for (int i = 0; i < 7; i++) {
            if ((m & (1 << i)) != 0) g.drawLine(seg[i][0], seg[i][1], seg[i][2], seg[i][3]);
        }
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Ends every session of the member: its tokens and the devices bound to them. */
    private void revoke(Member m) {
        for (Iterator<Map.Entry<String, Integer>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue() == m.id) it.remove();
        }
        devices.values().removeIf(token -> !tokens.containsKey(token));
    }

    private static String newPassword(String hashed, String confirm) {
        if (!hashed.equalsIgnoreCase(confirm)) throw new Fail("两次输入的密码不一致");
        return hashed.toLowerCase();
    }

    private static String mobile(String mobile) {
        if (!mobile.matches("1[3-9]\\d{9}")) throw new Fail("请输入正确的手机号码");
        return mobile;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private Member byMobile(String mobile) {
        for (Member m : s.members) if (mobile.equals(m.mobile)) return m;
        return null;
    }

    private Member byLoginName(String name) {
        for (Member m : s.members) if (name.equalsIgnoreCase(m.loginName)) return m;
        return null;
    }

    private Team byInviteCode(String code) {
        for (Team t : s.teams) if (code.equals(t.inviteCode)) return t;
        return null;
    }
}
