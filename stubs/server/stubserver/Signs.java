// Stands in for the attendance app's backend (Signs.java): attendance places, the sign-in settings for a location,
// sign-in with its photo upload, the records (one row per member per day, computed from the punches), a day's
// detail and the personal statistics of a year.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

public final class Signs {

    /** An attendance place; "Positions" on the wire is "lng,lat". */
    public static final class Position {
        public int id;
        public int teamId;
        public String name;
        public String address = "";
        public double lng;
        public double lat;
        /** Radius in metres. */
        public int errorScope;
        public boolean allowedOutsideScope;
        public boolean isMobile;
        public boolean isFingerprint;
        public boolean deleted;
        public long createTime;
        public int createMemberId;
    }

    /** One punch. */
    public static final class SignIn {
        public int id;
        public int memberId;
        public int teamId;
        public long time;
        public double lng;
        public double lat;
        public String address;
        public String facePic;
        public String ip;
        /** 0 web, 1 phone (the app's own), 2 fingerprint. */
        public int checkType = 1;
        public int positionId;
        public String positionName;
        /** Metres to the position (0 without one). */
        public int distance;
        public boolean inScope;
        /** The red packet that came with this sign-in, or null. */
        public String redPacketGuid;
    }

    /** A member's attendance on one day, computed from that day's punches. */
    static final class Day {
        Accounts.Member member;
        LocalDate date;
        List<SignIn> punches;
        long in;
        long out;
        int status;
        int curStatus;
        int shiftId;
        String shiftName;
        String remark;
        Workflow.Request overtime;
        Workflow.Request leave;
    }

    private static final String[] WEEKDAYS = {"星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日"};
    private final StubServer s;

    Signs(StubServer s) {
        this.s = s;
        s.route("/check/GetCheckCfg", this::checkConfig);
        s.route("/check/signin", this::signIn);
        s.route("/handlers/fileuploader.ashx", this::upload);
        s.route("/check/list", this::records);
        s.route("/check/GetDetail", this::detail);
        s.route("/check/position/list", this::positionList);
        s.route("/check/position/getsingle", r -> positionJson(position(s.auth(r), r.integer("id", 0))));
        s.route("/check/position/create", r -> savePosition(r, true));
        s.route("/check/position/update", r -> savePosition(r, false));
        s.route("/check/stat/personalyear", this::personalYear);
    }

    // ---- sign-in

    /** Today's work day or approved overtime; refuses with 20001 (offer an overtime request) otherwise. */
    private String[] workTime(Accounts.Member me) {
        Accounts.Team t = s.team(me.teamId);
        LocalDate today = s.today();
        String weekday = WEEKDAYS[today.getDayOfWeek().getValue() - 1];
        if (t.workDays.contains(today.getDayOfWeek())) {
            return new String[]{weekday, t.shiftName + " " + t.shiftStart + "-" + t.shiftEnd};
        }
        if (s.workflow.approvedOvertimeOn(me, today) != null) return new String[]{weekday, "加班"};
        throw new Fail(20001, "今天（" + weekday + "）不是工作日，需要签到请先提交加班申请");
    }

    private Object checkConfig(Req r) {
        Accounts.Member me = s.auth(r);
        if (!r.str("positions").isEmpty()) lngLat(r.str("positions"));
        String[] work = workTime(me);
        JSONArray places = new JSONArray();
        for (Position p : s.positions) {
            if (p.teamId == me.teamId && !p.deleted && p.isMobile) places.add(positionJson(p));
        }
        JSONObject o = new JSONObject(true);
        o.put("SignInNeedFace", s.team(me.teamId).signInNeedFace);
        o.put("Positions", places);
        o.put("WorkDayName", work[0]);
        o.put("WorkShiftName", work[1]);
        return o;
    }

    private Object signIn(Req r) {
        Accounts.Member me = s.auth(r);
        Accounts.Team t = s.team(me.teamId);
        double[] at = lngLat(r.need("Positions", "无法获取您的位置，请重新定位"));
        String address = r.need("Address", "无法获取您的地址，请重新定位");
        workTime(me);
        String facePic = r.str("FacePic");
        if (t.signInNeedFace && facePic.isEmpty()) throw new Fail("请先拍照后签到");
        Position place = null;
        int positionId = r.integer("PositionId", 0);
        if (positionId > 0) {
            place = position(me, positionId);
        } else {
            for (Position p : s.positions) {
                if (p.teamId == me.teamId && !p.deleted && p.isMobile && (place == null
                        || distance(at, p) - p.errorScope < distance(at, place) - place.errorScope)) place = p;
            }
        }
        SignIn x = new SignIn();
        x.distance = place == null ? 0 : distance(at, place);
        x.inScope = place != null && x.distance <= place.errorScope;
        if (place != null && !x.inScope && !place.allowedOutsideScope) {
            throw new Fail("距离" + place.name + " " + x.distance + "米，不在指定范围内，不能签到");
        }
        boolean firstToday = punches(me.id, s.today()).isEmpty();
        x.id = s.nextId();
        x.memberId = me.id;
        x.teamId = me.teamId;
        x.time = s.now();
        x.lng = at[0];
        x.lat = at[1];
        x.address = address;
        x.facePic = facePic;
        x.ip = r.remote;
        x.positionId = place == null ? 0 : place.id;
        x.positionName = place == null ? "" : place.name;
        s.signIns.add(x);
        Extras.Packet packet = firstToday ? s.extras.issue(me, x) : null;
        x.redPacketGuid = packet == null ? null : packet.guid;
        JSONObject o = new JSONObject(true);
        o.put("Id", x.id);
        o.put("Guid", packet == null ? "" : packet.guid);
        o.put("Remark", packet == null ? "" : t.pool.remark);
        o.put("RedPackageId", packet == null ? 0 : packet.poolId);
        return o;
    }

    private Object upload(Req r) {
        s.auth(r);
        byte[] bytes = r.files.get("profile_picture");
        if (bytes == null || bytes.length == 0) throw new Fail("请选择要上传的图片");
        String original = r.fileNames.get("profile_picture");
        String ext = (bytes[0] & 0xff) == 0x89 ? ".png" : (bytes[0] & 0xff) == 0xff ? ".jpg"
                : original.contains(".") ? original.substring(original.lastIndexOf('.')).toLowerCase(Locale.ROOT)
                : ".bin";
        JSONObject o = new JSONObject(true);
        o.put("FileName", original);
        o.put("Size", bytes.length);
        o.put("DownloadUrl", s.storeFile(StubServer.uuid() + ext, bytes));
        JSONArray list = new JSONArray();
        list.add(o);
        return list;
    }

    // ---- records

    private Object records(Req r) {
        Accounts.Member me = s.auth(r);
        boolean onlyMe = r.bool("onlyme");
        boolean exceptions = "Exception".equalsIgnoreCase(r.str("DataType"));
        Map<String, List<SignIn>> groups = new LinkedHashMap<>();
        for (SignIn x : s.signIns) {
            if (x.teamId == me.teamId && (!onlyMe || x.memberId == me.id)) {
                groups.computeIfAbsent(x.memberId + "/" + s.day(x.time), k -> new ArrayList<>()).add(x);
            }
        }
        List<Day> days = new ArrayList<>();
        for (List<SignIn> g : groups.values()) {
            Day d = evaluate(s.member(g.get(0).memberId), s.day(g.get(0).time), g);
            if (!exceptions || d.status != 0 && d.status != 6 || d.curStatus != 0) days.add(d);
        }
        days.sort(Comparator.comparing((Day d) -> d.date).reversed().thenComparing(d -> d.member.id));
        List<JSONObject> rows = new ArrayList<>();
        for (Day d : days) rows.add(signJson(d));
        return StubServer.page(rows, r.integer("PageIndex", 1));
    }

    private Object detail(Req r) {
        Accounts.Member me = s.auth(r);
        long id = r.longValue("ID", 0);
        for (SignIn x : s.signIns) {
            if (x.id == id && x.teamId == me.teamId) {
                Day d = evaluate(s.member(x.memberId), s.day(x.time), punches(x.memberId, s.day(x.time)));
                JSONObject o = detailJson(d);
                o.put("MemberId", d.member.id);
                o.put("No", d.member.no);
                o.put("CheckDate", s.at(d.date, LocalTime.MIDNIGHT));
                return o;
            }
        }
        throw new Fail("签到记录不存在");
    }

    List<SignIn> punches(int memberId, LocalDate date) {
        List<SignIn> list = new ArrayList<>();
        for (SignIn x : s.signIns) if (x.memberId == memberId && s.day(x.time).equals(date)) list.add(x);
        return list;
    }

    /** In/out, late/early against the shift (or the approved overtime on a rest day), doubt when out of scope. */
    Day evaluate(Accounts.Member m, LocalDate date, List<SignIn> punches) {
        Accounts.Team t = s.team(m.teamId);
        Day d = new Day();
        d.member = m;
        d.date = date;
        d.punches = punches;
        d.in = punches.get(0).time;
        d.out = punches.size() > 1 ? punches.get(punches.size() - 1).time : 0;
        d.leave = s.workflow.leaveOn(m, date, false);
        long start = -1, end = -1, midnight = s.at(date.plusDays(1), LocalTime.MIDNIGHT);
        if (t.workDays.contains(date.getDayOfWeek())) {
            start = s.at(date, t.shiftStart);
            end = s.at(date, t.shiftEnd);
            d.shiftId = t.shiftId;
            d.shiftName = t.shiftName;
        } else {
            d.overtime = s.workflow.approvedOvertimeOn(m, date);
            d.shiftName = d.overtime == null ? "休息日" : "加班";
            if (d.overtime != null) {
                start = Math.max(d.overtime.dateStart, s.at(date, LocalTime.MIDNIGHT));
                end = Math.min(d.overtime.dateEnd, midnight);
            }
        }
        boolean over = s.now() >= (end > 0 ? end : midnight);
        boolean late = start > 0 && d.in > start;
        boolean early = end > 0 && (d.out > 0 ? d.out < end : over);
        if (!over && d.out == 0) d.status = late ? 1 : 0;
        else d.status = late && early ? 3 : late ? 1 : early ? 2 : 6;
        List<String> notes = new ArrayList<>();
        if (late) notes.add("迟到" + minutes(d.in - start) + "分钟");
        if (early) notes.add(d.out > 0 ? "早退" + minutes(end - d.out) + "分钟" : "未签退");
        int outside = 0;
        for (SignIn x : punches) if (!x.inScope) outside++;
        if (outside > 0) notes.add(outside + "次签到不在考勤范围内");
        d.curStatus = outside > 0 ? 1 : 0;
        d.remark = String.join("；", notes);
        return d;
    }

    private static long minutes(long ms) {
        return (ms + 59999) / 60000;
    }

    private JSONObject signJson(Day d) {
        JSONObject o = new JSONObject(true);
        o.put("Id", d.punches.get(0).id);
        o.put("MemberId", d.member.id);
        o.put("MemberName", d.member.name);
        o.put("No", d.member.no);
        o.put("CheckDate", s.at(d.date, LocalTime.MIDNIGHT));
        JSONArray details = new JSONArray();
        details.add(detailJson(d));
        o.put("CheckDeatils", details);
        o.put("LeaveId", d.leave == null ? 0 : d.leave.id);
        o.put("LeaveType", d.leave == null ? 0 : d.leave.leaveType);
        o.put("LeaveWorkflowId", d.leave == null ? 0 : d.leave.workflowId);
        o.put("LeaveWorkflowProcessState", d.leave == null ? 0 : d.leave.state);
        return o;
    }

    private JSONObject detailJson(Day d) {
        JSONObject o = new JSONObject(true);
        o.put("Id", d.punches.get(0).id);
        o.put("CheckId", d.punches.get(0).id);
        o.put("WorkShiftId", d.shiftId);
        o.put("WorkShiftName", d.shiftName);
        o.put("InTime", d.in);
        o.put("OutTime", d.out);
        o.put("CheckStatus", d.status);
        o.put("Remark", d.remark);
        o.put("CurStatus", d.curStatus);
        o.put("OverTimeId", d.overtime == null ? 0 : d.overtime.id);
        o.put("OverTimeWorkflowId", d.overtime == null ? 0 : d.overtime.workflowId);
        o.put("OverTimeWorkflowProcessState", d.overtime == null ? 0 : d.overtime.state);
        o.put("LeaveId", d.leave == null ? 0 : d.leave.id);
        JSONArray infos = new JSONArray();
        for (int i = 0; i < d.punches.size(); i++) {
            SignIn x = d.punches.get(i);
            JSONObject c = new JSONObject(true);
            c.put("Id", x.id);
            c.put("CheckType", x.checkType);
            c.put("CheckTime", x.time);
            c.put("SignInType", i == 0 ? " 上班签到" : " 下班签到");
            c.put("PositionsId", x.positionId);
            c.put("PositionName", x.positionName);
            c.put("Address", x.address);
            c.put("Positions", x.lng + "," + x.lat);
            c.put("ErrorScope", x.distance);
            c.put("FacePic", x.facePic);
            c.put("IpAdr", x.ip);
            infos.add(c);
        }
        o.put("CheckInfos", infos);
        return o;
    }

    // ---- attendance places

    private Object positionList(Req r) {
        Accounts.Member me = s.auth(r);
        List<JSONObject> list = new ArrayList<>();
        for (Position p : s.positions) if (p.teamId == me.teamId && !p.deleted) list.add(positionJson(p));
        return StubServer.page(list, r.integer("PageIndex", 1));
    }

    private Position position(Accounts.Member me, int id) {
        for (Position p : s.positions) if (p.id == id && p.teamId == me.teamId && !p.deleted) return p;
        throw new Fail("考勤地点不存在");
    }

    /** Create, or update (where "0.0,0.0" means the place was not re-located: keep it). */
    private Object savePosition(Req r, boolean create) {
        Accounts.Member me = s.auth(r);
        if (!me.teamManager) throw new Fail("只有团队管理员才能设置考勤地点");
        Position p = create ? new Position() : position(me, r.integer("Id", 0));
        String name = r.need("Name", "请输入位置名称");
        if (!r.bool("IsMobile") && !r.bool("IsFingerprint")) throw new Fail("请勾选考勤方式");
        int scope = r.integer("ErrorScope", 0);
        if (scope < 0) throw new Fail("误差范围不能小于0");
        double[] at = r.str("Positions").isEmpty() ? new double[2] : lngLat(r.str("Positions"));
        boolean located = at[0] != 0 || at[1] != 0;
        if (create && !located) throw new Fail("请先获取考勤地点的位置");
        if (create) {
            p.id = s.nextId();
            p.teamId = me.teamId;
            p.createTime = s.now();
            p.createMemberId = me.id;
            s.positions.add(p);
        }
        if (located) {
            p.lng = at[0];
            p.lat = at[1];
        }
        p.name = name;
        p.errorScope = scope;
        p.isMobile = r.bool("IsMobile");
        p.isFingerprint = r.bool("IsFingerprint");
        p.allowedOutsideScope = r.bool("AllowedOutsideScope");
        return p.id;
    }

    private static JSONObject positionJson(Position p) {
        JSONObject o = new JSONObject(true);
        o.put("Id", p.id);
        o.put("TeamId", p.teamId);
        o.put("Name", p.name);
        o.put("Address", p.address);
        o.put("Positions", p.lng + "," + p.lat);
        o.put("ErrorScope", p.errorScope);
        o.put("AllowedOutsideScope", p.allowedOutsideScope);
        o.put("IsMobile", p.isMobile);
        o.put("IsFingerprint", p.isFingerprint);
        o.put("IsWeb", false);
        o.put("IpAddress", "");
        o.put("IsDeleted", p.deleted);
        o.put("CreateTime", p.createTime);
        o.put("CreateMemberId", p.createMemberId);
        return o;
    }

    /** "lng,lat" as {lng, lat}. */
    static double[] lngLat(String text) {
        String[] parts = text.split(",");
        try {
            double lng = Double.parseDouble(parts[0].trim()), lat = Double.parseDouble(parts[1].trim());
            if (parts.length == 2 && Math.abs(lng) <= 180 && Math.abs(lat) <= 90) return new double[]{lng, lat};
        } catch (RuntimeException e) {
            // falls through to the refusal
        }
        throw new Fail("位置信息不正确：" + text);
    }

    /** Metres between a "lng,lat" point and a place (haversine). */
    private static int distance(double[] at, Position p) {
        double dLat = Math.toRadians(p.lat - at[1]), dLng = Math.toRadians(p.lng - at[0]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(at[1])) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    // ---- statistics

    /** The year's figures of the caller: attendance counts with team rankings, leave and overtime days. */
    private Object personalYear(Req r) {
        Accounts.Member me = s.auth(r);
        int year = s.today().getYear();
        LocalDate from = r.str("CheckDateStart").isEmpty() ? LocalDate.of(year, 1, 1)
                : s.day(s.parseTime(r.str("CheckDateStart"), "开始日期"));
        LocalDate to = r.str("CheckDateEnd").isEmpty() ? LocalDate.of(year, 12, 31)
                : s.day(s.parseTime(r.str("CheckDateEnd"), "结束日期"));
        Map<Integer, int[]> tallies = new HashMap<>();
        for (Accounts.Member m : s.teamMembers(me.teamId)) tallies.put(m.id, tally(m, from, to));
        int[] mine = tallies.get(me.id);
        Map<Integer, Double> leaveDays = new HashMap<>();
        double annualPending = 0;
        for (Workflow.Request q : s.leaves) {
            LocalDate d = s.day(q.dateStart);
            if (q.memberId != me.id || d.isBefore(from) || d.isAfter(to)) continue;
            if (q.state == Workflow.APPROVED) leaveDays.merge(q.leaveType, Workflow.days(q), Double::sum);
            if (q.leaveType == 3 && Workflow.pending(q)) annualPending += Workflow.days(q);
        }
        double overtimeDays = 0;
        for (Workflow.Request q : s.overtimes) {
            LocalDate d = s.day(q.dateStart);
            if (q.memberId == me.id && q.state == Workflow.APPROVED && !d.isBefore(from) && !d.isAfter(to)) {
                overtimeDays += Workflow.days(q);
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("DaysTotal", s.team(me.teamId).annualLeaveDays);
        o.put("DaysPass", leaveDays.getOrDefault(3, 0.0));
        o.put("OccupyDays", annualPending);
        o.put("Normal", mine[0]);
        o.put("NormalRanking", rank(tallies, 0, mine[0]));
        o.put("Late", mine[1]);
        o.put("LeaveEarly", mine[2]);
        o.put("LateLeaveEarly", mine[3]);
        o.put("Absence", mine[4]);
        o.put("AbsenceRanking", rank(tallies, 4, mine[4]));
        String[] keys = {"SickLeaveDays", "AffairLeaveDays", "BusinessOfficeDays", "AnnualLeaveDays", "MaritalLeaveDays",
                "MaternityLeaveDays", "OtherLeaveDays", "CompTimeDays"};
        for (int type = 0; type < keys.length; type++) o.put(keys[type], leaveDays.getOrDefault(type, 0.0));
        o.put("GoOutToWorkDays", leaveDays.getOrDefault(13, 0.0));
        o.put("AccompanyMaternityLeaveDays", leaveDays.getOrDefault(14, 0.0));
        o.put("FuneralLeaveDays", leaveDays.getOrDefault(15, 0.0));
        o.put("OverTimeDays", overtimeDays);
        return o;
    }

    /** {normal, late, early, late and early, absent} days of a member between two dates. */
    private int[] tally(Accounts.Member m, LocalDate from, LocalDate to) {
        int[] t = new int[5];
        Map<LocalDate, List<SignIn>> days = new HashMap<>();
        for (SignIn x : s.signIns) {
            LocalDate d = s.day(x.time);
            if (x.memberId == m.id && !d.isBefore(from) && !d.isAfter(to)) {
                days.computeIfAbsent(d, k -> new ArrayList<>()).add(x);
            }
        }
        for (Map.Entry<LocalDate, List<SignIn>> e : days.entrySet()) {
            int status = evaluate(m, e.getKey(), e.getValue()).status;
            if (status == 6) t[0]++;
            else if (status >= 1 && status <= 3) t[status]++;
        }
        LocalDate joined = s.day(m.created), yesterday = s.today().minusDays(1);
        Accounts.Team team = s.team(m.teamId);
        LocalDate last = to.isBefore(yesterday) ? to : yesterday;
        for (LocalDate d = from.isBefore(joined) ? joined : from; !d.isAfter(last); d = d.plusDays(1)) {
            boolean workDay = team.workDays.contains(d.getDayOfWeek());
            if (workDay && !days.containsKey(d) && s.workflow.leaveOn(m, d, true) == null) t[4]++;
        }
        return t;
    }

    /** 1 + the number of team members with more than {@code value} at {@code index}. */
    private static int rank(Map<Integer, int[]> tallies, int index, int value) {
        int rank = 1;
        for (int[] t : tallies.values()) if (t[index] > value) rank++;
        return rank;
    }
}
