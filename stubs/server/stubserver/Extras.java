// Stands in for the attendance app's backend (Extras.java): red packets that come with a member's first sign-in of
// a day (grab once, logs), the feedback topics (list and add) and the app's newest version.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

public final class Extras {

    /** A team's red-packet pool (the app's "setting", RedPackageId / SettingId): pays amounts in turn. */
    public static final class Pool {
        public int id;
        public String remark;
        public double balance;
        public List<Double> amounts;
        public int grabs;

        double nextAmount() {
            return amounts.get(grabs % amounts.size());
        }
    }

    /** A grab ticket handed out with a sign-in. */
    public static final class Packet {
        public String guid;
        public int poolId;
        public int memberId;
        public int signInId;
        public boolean grabbed;
    }

    public static final class RpLog {
        public int id;
        public int settingId;
        public int teamId;
        public int memberId;
        public double money;
        public long time;
    }

    public static final class Topic {
        public int id;
        public int teamId;
        public int memberId;
        public long time;
        public String title;
        /** HTML, as the app shows it in a WebView. */
        public String content;
    }

    final Map<String, Packet> packets = new HashMap<>();
    private final StubServer s;

    Extras(StubServer s) {
        this.s = s;
        s.prefix("/redpackage/grab/", this::grab);
        s.route("/redpackage/querylog", this::logs);
        s.route("/topic/create", this::createTopic);
        s.route("/topic/list", this::topics);
        s.route("/version/getlatest", r -> s.latestVersion);
    }

    // ---- red packets

    /** A ticket for the member's first sign-in of the day, when the team's pool can still pay; else null. */
    Packet issue(Accounts.Member m, Signs.SignIn signIn) {
        Pool pool = s.team(m.teamId).pool;
        if (pool == null || pool.amounts.isEmpty() || pool.balance + 1e-9 < pool.nextAmount()) return null;
        Packet p = new Packet();
        p.guid = StubServer.uuid();
        p.poolId = pool.id;
        p.memberId = m.id;
        p.signInId = signIn.id;
        packets.put(p.guid, p);
        return p;
    }

    private Object grab(Req r) {
        Accounts.Member me = s.auth(r);
        Packet p = packets.get(r.tail);
        if (p == null || s.member(p.memberId).teamId != me.teamId) throw new Fail("红包不存在");
        Pool pool = s.team(me.teamId).pool;
        JSONObject o = new JSONObject(true);
        o.put("RedPackageId", p.poolId);
        if (p.memberId != me.id || p.grabbed) {
            o.put("IsGrabSuccess", false);
            o.put("Message", p.memberId != me.id ? "这不是您的红包" : "您已经领过这个红包了");
            return o;
        }
        if (pool == null || pool.id != p.poolId || pool.balance + 1e-9 < pool.nextAmount()) {
            o.put("IsGrabSuccess", false);
            o.put("Message", "来晚了，红包已经被领完了");
            return o;
        }
        double money = pool.nextAmount();
        pool.balance -= money;
        pool.grabs++;
        p.grabbed = true;
        RpLog log = new RpLog();
        log.id = s.nextId();
        log.settingId = p.poolId;
        log.teamId = me.teamId;
        log.memberId = me.id;
        log.money = money;
        log.time = s.now();
        s.rpLogs.add(log);
        o.put("IsGrabSuccess", true);
        o.put("Money", money(money));
        o.put("Message", "恭喜您获得" + money(money) + "元");
        return o;
    }

    /** With SettingId: every grab of that pool; else the caller's grabs (SearchCurrentMember) or the team's; paged. */
    private Object logs(Req r) {
        Accounts.Member me = s.auth(r);
        int settingId = r.integer("SettingId", 0);
        boolean mine = r.bool("SearchCurrentMember");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = s.rpLogs.size() - 1; i >= 0; i--) {
            RpLog l = s.rpLogs.get(i);
            if (l.teamId != me.teamId || settingId > 0 && l.settingId != settingId) continue;
            if (mine && l.memberId != me.id) continue;
            JSONObject o = new JSONObject(true);
            o.put("Id", l.id);
            o.put("SettingId", l.settingId);
            o.put("MemberId", l.memberId);
            o.put("MemberName", s.member(l.memberId).name);
            o.put("Money", l.money);
            o.put("MoneyString", money(l.money) + "元");
            o.put("HandoutDate", l.time);
            rows.add(o);
        }
        if (r.str("PageIndex").isEmpty()) {
            JSONObject all = new JSONObject(true);
            all.put("Collection", rows);
            return all;
        }
        return StubServer.page(rows, r.integer("PageIndex", 1));
    }

    private static String money(double m) {
        return String.format(Locale.ROOT, "%.2f", m);
    }

    // ---- feedback topics

    private Object createTopic(Req r) {
        Accounts.Member me = s.auth(r);
        String title = r.need("Title", "请输入标题");
        String content = r.need("Content", "请输入反馈内容");
        Topic t = new Topic();
        t.id = s.nextId();
        t.teamId = me.teamId;
        t.memberId = me.id;
        t.time = s.now();
        t.title = title;
        t.content = content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br/>");
        s.topics.add(t);
        return t.id;
    }

    /** The team's topics, newest first, 20 a page. */
    private Object topics(Req r) {
        Accounts.Member me = s.auth(r);
        List<JSONObject> rows = new ArrayList<>();
        for (int i = s.topics.size() - 1; i >= 0; i--) {
            Topic t = s.topics.get(i);
            if (t.teamId != me.teamId) continue;
            JSONObject o = new JSONObject(true);
            o.put("Id", t.id);
            o.put("CreateMemberId", t.memberId);
            o.put("CreateMemberName", s.member(t.memberId).name);
            o.put("CreateTime", t.time);
            o.put("Title", t.title);
            o.put("Content", t.content);
            o.put("ForumId", 1);
            o.put("ForumName", "意见反馈");
            o.put("ClickCount", 0);
            o.put("ReplyCount", 0);
            o.put("LastReplyMemberId", t.memberId);
            o.put("LastReplyTime", t.time);
            o.put("IsTop", false);
            o.put("Hot", 0);
            rows.add(o);
        }
        return StubServer.page(rows, r.integer("PageIndex", 1));
    }
}
