// Stands in for the attendance app's backend (Workflow.java): leave and overtime requests (create, update, get,
// list, cancel, delete), their balances and the approval workflow: 开始 → 部门审批 → 经理审批, candidates are the
// team members other than the requester, the requester picks the auditors of the first step.
// States: 1 待审批 (submitted), 2 审批中 / 已驳回, 4 已通过, 8 已取消; 64 in a list filter means all.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

/**
 * Registers handlers on the given server for leave and overtime requests, which live in the
 * server's two lists and are looked up only within the caller's team. Each state change first
 * calls log, which appends an Audit to the history and, except for a submission, records the last
 * auditor. It then calls moveTo, which sets the step, auditors and state, and keeps non-empty
 * auditors per step so a rejection can restore them. Only a listed auditor at a step above 0 may
 * pass or reject, and a stale CurrentActivityID is refused. Balances are recomputed from approved
 * requests on each call, and pending leave holds days against new requests.
 */
public final class Workflow {

    public static final int LEAVE = 1, OVERTIME = 2;
    public static final int SUBMITTED = 1, IN_PROGRESS = 2, APPROVED = 4, CANCELLED = 8, ALL_STATES = 64;
    static final String[] STEPS = {"开始", "部门审批", "经理审批"};
    static final int LAST = STEPS.length - 1;
    static final List<Integer> LEAVE_TYPES = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 13, 14, 15);

    /** A leave (kind 1) or overtime (kind 2) request with its workflow instance. */
    public static final class Request {
        public int kind;
        public int id;
        public int teamId;
        public int memberId;
        public long reqDate;
        public long dateStart;
        public long dateEnd;
        public double days;
        /** 0 days, 1 hours. */
        public int unit;
        public int leaveType;
        public String remark;
        public int workflowId;
        public int state;
        public String stateText;
        /** Index in STEPS of the step waiting for approval (0 = back with the requester). */
        public int activity;
        public List<Integer> auditors = new ArrayList<>();
        public List<Integer> notifiers = new ArrayList<>();
        public Map<Integer, List<Integer>> stepAuditors = new HashMap<>();
        public List<Audit> history = new ArrayList<>();
        public int lastAuditMemberId;
        public long lastAuditTime;
        public String lastAuditMessage = "";
    }

    /** One entry of a workflow's history. */
    public static final class Audit {
        public int id;
        public int memberId;
        public long time;
        public String activity;
        public String next;
        /** 0 submitted, 1 passed, 2 rejected, 3 cancelled, 4 un-audited. */
        public int result;
        public String message;
        public boolean last;
        public String stateText;
    }

    private final StubServer s;

    Workflow(StubServer s) {
        this.s = s;
        for (int kind = LEAVE; kind <= OVERTIME; kind++) {
            final int k = kind;
            String base = kind == LEAVE ? "/leave/" : "/overtime/";
            s.route(base + "create", r -> save(r, k, true));
            s.route(base + "update", r -> save(r, k, false));
            s.route(base + "getsingle", r -> {
                Accounts.Member me = s.auth(r);
                return json(request(me, k, r.integer("id", 0)), me);
            });
            s.route(base + "list", r -> list(r, k));
            s.route(base + "cancel", r -> cancel(r, k));
            s.route(base + "delete", r -> delete(r, k));
        }
        s.route("/check/annualleave/getuseannunalleave", r -> balance(annualLeft(s.auth(r))));
        s.route("/overtime/getuseovertime", r -> balance(compTimeLeft(s.auth(r))));
        s.route("/workflowapi/GetSysDefNextActivities", this::nextActivities);
        s.route("/workflowapi/getworkflowauditinfo", this::auditInfo);
        s.route("/workflowapi/getworkflowauditinfos", this::history);
        s.route("/workflowapi/auditActivity", r -> audit(r, false));
        s.route("/workflowapi/endActivity", r -> audit(r, true));
        s.route("/workflowapi/getRejectActivities", this::rejectActivities);
        s.route("/workflowapi/rejectActivity", this::reject);
        s.route("/overtime/auditing", this::overtimeAudit);
        s.route("/overtime/reject", this::overtimeReject);
        s.route("/overtime/unauditing", this::overtimeUnaudit);
    }

    // ---- requests

    private Object save(Req r, int kind, boolean create) {
        Accounts.Member me = s.auth(r);
        Request q = create ? new Request() : request(me, kind, r.integer("ID", 0));
        if (!create && q.memberId != me.id) throw new Fail("只能修改自己的申请");
        if (!create && !pending(q)) throw new Fail("该申请" + q.stateText + "，不能修改");
        long reqDate = s.parseTime(r.need("ReqDate", "请选择申请日期"), "申请日期");
        long start = s.parseTime(r.need("DateStart", "请选择开始时间"), "开始时间");
        long end = s.parseTime(r.need("DateEnd", "请选择结束时间"), "结束时间");
        if (end <= start) throw new Fail("结束时间必须大于开始时间");
        double days;
        try {
            days = Double.parseDouble(r.need("Days", "请输入时长"));
        } catch (NumberFormatException e) {
            throw new Fail("时长不正确");
        }
        if (days <= 0) throw new Fail("时长必须大于0");
        String unitText = r.need("Unit", "请选择单位");
        int unitIndex = Arrays.asList("天", "0", "小时", "1").indexOf(unitText);
        if (unitIndex < 0) throw new Fail("单位不正确：" + unitText);
        int unit = unitIndex / 2; // 0 days, 1 hours
        String remark = r.need("ReqRemark", "请输入申请备注");
        int leaveType = kind == LEAVE ? r.integer("LeaveType", 1) : 0;
        if (!LEAVE_TYPES.contains(leaveType)) throw new Fail("请假类型不正确");
        double asked = unit == 0 ? days : days / 8;
        if (kind == LEAVE && leaveType == 3 && asked > annualLeft(me) - reserved(me, 3, q) + 1e-9) {
            throw new Fail("可用年休假不足，剩余" + fmt(annualLeft(me) - reserved(me, 3, q)) + "天");
        }
        if (kind == LEAVE && leaveType == 7 && asked > compTimeLeft(me) - reserved(me, 7, q) + 1e-9) {
            throw new Fail("可用加班不足，剩余" + fmt(compTimeLeft(me) - reserved(me, 7, q)) + "天");
        }
        List<Integer> auditors = members(r, "CustomMembers", me.teamId, me.id);
        int next = r.integer("NextActivityId", -1);
        if (next != 1 && next != -1) throw new Fail("下一步审批节点不正确");
        if (auditors.isEmpty()) throw new Fail("请选择审批人");
        if (create) {
            q.kind = kind;
            q.id = s.nextId();
            q.workflowId = s.nextId();
            q.teamId = me.teamId;
            q.memberId = me.id;
            (kind == LEAVE ? s.leaves : s.overtimes).add(q);
        }
        q.reqDate = reqDate;
        q.dateStart = start;
        q.dateEnd = end;
        q.days = days;
        q.unit = unit;
        q.leaveType = leaveType;
        q.remark = remark;
        q.notifiers = members(r, "NotifierMembers", me.teamId, 0);
        log(q, me, STEPS[0], STEPS[1], 0, create ? "提交申请" : "修改后重新提交", create ? "提交" : "重新提交", false);
        moveTo(q, 1, auditors, SUBMITTED, "待审批");
        return q.id;
    }

    private Object list(Req r, int kind) {
        Accounts.Member me = s.auth(r);
        boolean myAudit = "MyAudit".equalsIgnoreCase(r.str("DataType"));
        boolean onlyMe = r.bool("onlyme");
        int mask = r.integer("WorkflowProcessState", ALL_STATES);
        List<JSONObject> rows = new ArrayList<>();
        List<Request> all = kind == LEAVE ? s.leaves : s.overtimes;
        for (int i = all.size() - 1; i >= 0; i--) {
            Request q = all.get(i);
            if (q.teamId != me.teamId || mask != ALL_STATES && (q.state & mask) == 0) continue;
            if (myAudit ? canAudit(q, me) : !onlyMe || q.memberId == me.id) rows.add(json(q, me));
        }
        return StubServer.page(rows, r.integer("PageIndex", 1));
    }

    private Object cancel(Req r, int kind) {
        Accounts.Member me = s.auth(r);
        Request q = request(me, kind, r.integer("id", 0));
        if (q.memberId != me.id) throw new Fail("只能取消自己的申请");
        if (!pending(q)) throw new Fail("该申请" + q.stateText + "，不能取消");
        log(q, me, STEPS[q.activity], "", 3, "取消申请", "取消", false);
        moveTo(q, 0, new ArrayList<>(), CANCELLED, "已取消");
        return "";
    }

    private Object delete(Req r, int kind) {
        Accounts.Member me = s.auth(r);
        Request q = request(me, kind, r.integer("id", 0));
        if (q.memberId != me.id) throw new Fail("只能删除自己的申请");
        if (q.state != CANCELLED) throw new Fail("只有已取消的申请才能删除");
        (kind == LEAVE ? s.leaves : s.overtimes).remove(q);
        return "";
    }

    private Request request(Accounts.Member me, int kind, int id) {
        for (Request q : kind == LEAVE ? s.leaves : s.overtimes) if (q.id == id && q.teamId == me.teamId) return q;
        throw new Fail(kind == LEAVE ? "请假单不存在" : "加班单不存在");
    }

    private Request byWorkflow(Accounts.Member me, int workflowId) {
        for (List<Request> all : List.of(s.leaves, s.overtimes)) {
            for (Request q : all) if (q.workflowId == workflowId && q.teamId == me.teamId) return q;
        }
        throw new Fail("流程不存在");
    }

    // ---- balances

    private static JSONObject balance(double days) {
        JSONObject o = new JSONObject(true);
        o.put("DaysTotal", days);
        return o;
    }

    /** This year's annual leave days less the approved annual leave taken this year. */
    double annualLeft(Accounts.Member m) {
        double left = s.team(m.teamId).annualLeaveDays;
        for (Request q : s.leaves) {
            boolean thisYear = s.day(q.dateStart).getYear() == s.today().getYear();
            if (q.memberId == m.id && q.leaveType == 3 && q.state == APPROVED && thisYear) left -= days(q);
        }
        return left;
    }

    /** Approved overtime days less the approved time off (调休) taken. */
    double compTimeLeft(Accounts.Member m) {
        double left = 0;
        for (Request q : s.overtimes) if (q.memberId == m.id && q.state == APPROVED) left += days(q);
        for (Request q : s.leaves) if (q.memberId == m.id && q.leaveType == 7 && q.state == APPROVED) left -= days(q);
        return left;
    }

    /** Days of this leave type that pending requests other than {@code except} hold. */
    private double reserved(Accounts.Member m, int leaveType, Request except) {
        double held = 0;
        for (Request q : s.leaves) {
            if (q != except && q.memberId == m.id && q.leaveType == leaveType && pending(q)) held += days(q);
        }
        return held;
    }

    /** Length in days (8 hours a day). */
    static double days(Request q) {
        return q.unit == 0 ? q.days : q.days / 8;
    }

    static boolean pending(Request q) {
        return q.state == SUBMITTED || q.state == IN_PROGRESS;
    }

    Request approvedOvertimeOn(Accounts.Member m, LocalDate d) {
        for (Request q : s.overtimes) if (q.memberId == m.id && q.state == APPROVED && covers(q, d)) return q;
        return null;
    }

    /** A leave of the member on that day: approved only, or any not cancelled (approved first). */
    Request leaveOn(Accounts.Member m, LocalDate d, boolean approvedOnly) {
        Request found = null;
        for (Request q : s.leaves) {
            if (q.memberId != m.id || !covers(q, d) || q.state == CANCELLED) continue;
            if (q.state == APPROVED) return q;
            if (!approvedOnly && found == null) found = q;
        }
        return found;
    }

    private boolean covers(Request q, LocalDate d) {
        return q.dateStart < s.at(d.plusDays(1), LocalTime.MIDNIGHT) && q.dateEnd > s.at(d, LocalTime.MIDNIGHT);
    }

    // ---- workflow

    private Object nextActivities(Req r) {
        Accounts.Member me = s.auth(r);
        int type = r.integer("type", 0);
        if (type != LEAVE && type != OVERTIME) throw new Fail("流程类型不正确");
        int current = r.integer("current", 0);
        JSONArray nodes = new JSONArray();
        if (current >= 0 && current < LAST) nodes.add(node(current + 1, refs(candidates(me.teamId, me.id))));
        return nodes;
    }

    private Object auditInfo(Req r) {
        Accounts.Member me = s.auth(r);
        Request q = byWorkflow(me, r.integer("id", 0));
        if (!pending(q) || q.activity == 0) throw new Fail("该流程没有待审批的步骤");
        JSONArray next = new JSONArray();
        if (q.activity < LAST) next.add(node(q.activity + 1, refs(candidates(q.teamId, q.memberId))));
        JSONObject o = new JSONObject(true);
        o.put("AuditMode", 0);
        o.put("WorkflowDefinationID", q.kind);
        o.put("CurrentActivityID", q.activity);
        o.put("CurrentActivityName", STEPS[q.activity]);
        o.put("IsEndActivity", q.activity == LAST);
        o.put("CanRate", false);
        o.put("ActivityNormalAudit", true);
        o.put("NextActivity", next);
        return o;
    }

    private Object history(Req r) {
        Accounts.Member me = s.auth(r);
        JSONArray list = new JSONArray();
        for (Audit a : byWorkflow(me, r.integer("id", 0)).history) {
            Accounts.Member m = s.member(a.memberId);
            JSONObject who = new JSONObject(true);
            who.put("ID", a.memberId);
            who.put("Name", m == null ? "" : m.name);
            JSONObject o = new JSONObject(true);
            o.put("ID", a.id);
            o.put("AuditMember", who);
            o.put("CreateTimeUtc", a.time);
            o.put("Location", "");
            o.put("ActivityName", a.activity);
            o.put("NextActivityName", a.next);
            o.put("AuditResult", a.result);
            o.put("AuditMessage", a.message);
            o.put("IsLastAudit", a.last);
            o.put("StateText", a.stateText);
            list.add(o);
        }
        return list;
    }

    /** auditActivity (pass to the next step with its auditors) or endActivity (the last step: approved). */
    private Object audit(Req r, boolean end) {
        Accounts.Member me = s.auth(r);
        Request q = byWorkflow(me, r.integer("WorkflowID", 0));
        checkAuditor(q, me, r);
        String message = r.str("Message");
        if (end) {
            if (q.activity != LAST) throw new Fail("当前步骤不是最后一步，请选择下一步审批人");
            for (int id : members(r, "NotifierMembers", q.teamId, 0)) if (!q.notifiers.contains(id)) q.notifiers.add(id);
            log(q, me, STEPS[q.activity], "", 1, message, "通过", true);
            moveTo(q, q.activity, new ArrayList<>(), APPROVED, "已通过");
            return "";
        }
        if (q.activity == LAST) throw new Fail("已是最后一步，请直接结束审批");
        int next = r.integer("NextActivityId", -1);
        if (next != -1 && next != q.activity + 1) throw new Fail("下一步审批节点不正确");
        List<Integer> auditors = members(r, "CustomMembers", q.teamId, q.memberId);
        if (auditors.isEmpty()) throw new Fail("请选择审批人");
        log(q, me, STEPS[q.activity], STEPS[q.activity + 1], 1, message, "通过", false);
        moveTo(q, q.activity + 1, auditors, IN_PROGRESS, "审批中");
        return "";
    }

    /** The steps before the current one; 开始 (back to the requester) first, so its ID 0 is the default. */
    private Object rejectActivities(Req r) {
        Accounts.Member me = s.auth(r);
        Request q = byWorkflow(me, r.integer("id", 0));
        checkAuditor(q, me, r);
        JSONArray previous = new JSONArray();
        for (int step = 0; step < q.activity; step++) {
            previous.add(node(step, refs(step == 0 ? new ArrayList<>() : q.stepAuditors.get(step))));
        }
        JSONObject o = new JSONObject(true);
        o.put("CurrentActivityID", q.activity);
        o.put("PreviousActivities", previous);
        return o;
    }

    private Object reject(Req r) {
        Accounts.Member me = s.auth(r);
        Request q = byWorkflow(me, r.integer("WorkflowID", 0));
        checkAuditor(q, me, r);
        int back = Math.max(0, r.integer("PreviousActivityID", 0));
        if (back >= q.activity) throw new Fail("驳回的步骤不正确");
        List<Integer> auditors = back == 0 ? new ArrayList<>() : members(r, "CustomMembers", q.teamId, q.memberId);
        if (back > 0 && auditors.isEmpty()) auditors = new ArrayList<>(q.stepAuditors.get(back));
        log(q, me, STEPS[q.activity], STEPS[back], 2, r.str("Message"), "驳回", false);
        moveTo(q, back, auditors, IN_PROGRESS, "已驳回");
        return "";
    }

    /** One-shot approval of overtime: the next step gets its candidates as auditors; the last step approves. */
    private Object overtimeAudit(Req r) {
        Accounts.Member me = s.auth(r);
        Request q = request(me, OVERTIME, r.integer("id", 0));
        checkAuditor(q, me, r);
        if (q.activity == LAST) {
            log(q, me, STEPS[q.activity], "", 1, "", "通过", true);
            moveTo(q, q.activity, new ArrayList<>(), APPROVED, "已通过");
        } else {
            log(q, me, STEPS[q.activity], STEPS[q.activity + 1], 1, "", "通过", false);
            List<Integer> next = new ArrayList<>();
            for (Accounts.Member m : s.teamMembers(q.teamId)) if (m.id != q.memberId) next.add(m.id);
            moveTo(q, q.activity + 1, next, IN_PROGRESS, "审批中");
        }
        return "";
    }

    private Object overtimeReject(Req r) {
        Accounts.Member me = s.auth(r);
        Request q = request(me, OVERTIME, r.integer("id", 0));
        checkAuditor(q, me, r);
        log(q, me, STEPS[q.activity], STEPS[0], 2, "", "驳回", false);
        moveTo(q, 0, new ArrayList<>(), IN_PROGRESS, "已驳回");
        return "";
    }

    /** Takes back an approval: only the last auditor of an approved overtime; it waits at the last step again. */
    private Object overtimeUnaudit(Req r) {
        Accounts.Member me = s.auth(r);
        Request q = request(me, OVERTIME, r.integer("id", 0));
        if (q.state != APPROVED || q.lastAuditMemberId != me.id) throw new Fail("只有最后审批人才能反审批已通过的加班");
        log(q, me, STEPS[LAST], STEPS[LAST], 4, "反审批", "反审批", false);
        moveTo(q, LAST, new ArrayList<>(List.of(me.id)), IN_PROGRESS, "审批中");
        return "";
    }

    private void checkAuditor(Request q, Accounts.Member me, Req r) {
        if (!canAudit(q, me)) throw new Fail("您不是该申请当前的审批人");
        int current = r.integer("CurrentActivityID", q.activity);
        if (current != q.activity) throw new Fail("审批步骤已变化，请刷新后重试");
    }

    private static boolean canAudit(Request q, Accounts.Member me) {
        return pending(q) && q.activity > 0 && q.auditors.contains(me.id);
    }

    private void moveTo(Request q, int activity, List<Integer> auditors, int state, String text) {
        q.activity = activity;
        q.auditors = auditors;
        if (activity > 0 && !auditors.isEmpty()) q.stepAuditors.put(activity, new ArrayList<>(auditors));
        q.state = state;
        q.stateText = text;
    }

    private void log(Request q, Accounts.Member me, String activity, String next, int result, String message,
                     String stateText, boolean last) {
        Audit a = new Audit();
        a.id = s.nextId();
        a.memberId = me.id;
        a.time = s.now();
        a.activity = activity;
        a.next = next;
        a.result = result;
        a.message = message;
        a.stateText = stateText;
        a.last = last;
        q.history.add(a);
        if (result != 0) {
            q.lastAuditMemberId = me.id;
            q.lastAuditTime = a.time;
            q.lastAuditMessage = message;
        }
    }

    /** The members of the team named by an array parameter, without {@code exceptId}. */
    private List<Integer> members(Req r, String key, int teamId, int exceptId) {
        List<Integer> ids = new ArrayList<>();
        for (String v : r.list(key)) {
            try {
                Accounts.Member m = s.member(Integer.parseInt(v.trim()));
                if (m != null && m.teamId == teamId && m.id != exceptId && !ids.contains(m.id)) ids.add(m.id);
            } catch (NumberFormatException e) {
                throw new Fail("成员编号不正确：" + v);
            }
        }
        return ids;
    }

    private List<Integer> candidates(int teamId, int requesterId) {
        List<Integer> ids = new ArrayList<>();
        for (Accounts.Member m : s.teamMembers(teamId)) if (m.id != requesterId) ids.add(m.id);
        return ids;
    }

    /** [{ID, Name}] of members. */
    private JSONArray refs(List<Integer> ids) {
        JSONArray list = new JSONArray();
        for (int id : ids == null ? new ArrayList<Integer>() : ids) {
            JSONObject o = new JSONObject(true);
            o.put("ID", id);
            o.put("Name", s.member(id).name);
            list.add(o);
        }
        return list;
    }

    private static JSONObject node(int step, JSONArray candidates) {
        JSONObject o = new JSONObject(true);
        o.put("ID", step);
        o.put("Name", STEPS[step]);
        o.put("FreeSelect", true);
        o.put("ReportMember", "");
        o.put("CandicateAuditor", candidates);
        return o;
    }

    /** The Leave or Overtime bean as the viewer sees it (the Can* flags are per viewer). */
    private JSONObject json(Request q, Accounts.Member viewer) {
        Accounts.Member requester = s.member(q.memberId);
        Accounts.Member last = s.member(q.lastAuditMemberId);
        boolean mine = q.memberId == viewer.id;
        JSONObject o = new JSONObject(true);
        o.put("Id", q.id);
        o.put("TeamId", q.teamId);
        o.put("MemberId", q.memberId);
        o.put("MemberName", requester == null ? "" : requester.name);
        o.put("ReqDate", q.reqDate);
        if (q.kind == LEAVE) {
            o.put("LeaveType", q.leaveType);
            o.put("LeaveTypes", leaveTypeName(q.leaveType));
        }
        o.put("DateStart", q.dateStart);
        o.put("DateEnd", q.dateEnd);
        o.put("Days", q.kind == LEAVE && q.days == Math.rint(q.days) ? (Object) (int) q.days : (Object) q.days);
        o.put("Unit", q.unit);
        o.put("ReqRemark", q.remark);
        o.put("WorkflowID", q.workflowId);
        o.put("WorkflowProcessState", q.state);
        o.put("WorkflowProcessStateText", q.stateText);
        o.put("LastAuditMemberID", q.lastAuditMemberId);
        o.put("LastAuditMemberName", last == null ? "" : last.name);
        o.put("LastApprovalTimeUtc", q.lastAuditTime);
        o.put("LastAuditMessage", q.lastAuditMessage);
        o.put("CanModify", mine && pending(q));
        o.put("CanCancel", mine && pending(q));
        o.put("CanDelete", mine && q.state == CANCELLED);
        o.put("CanReject", canAudit(q, viewer));
        o.put("CanAuditing", canAudit(q, viewer));
        if (q.kind == LEAVE) {
            o.put("CanUnAuditing", q.state == APPROVED && q.lastAuditMemberId == viewer.id);
        } else {
            o.put("UseDays", 0);
            o.put("OccupyDays", 0);
            o.put("CanChange", false);
            o.put("CanUnChange", false);
            o.put("ChangeStatus", 0);
            o.put("ChangeMoney", 0);
            o.put("ChangeRemark", "");
        }
        return o;
    }

    static String leaveTypeName(int type) {
        switch (type) {
            case 0: return "病假";
            case 1: return "事假";
            case 2: return "出差";
            case 3: return "年休假";
            case 4: return "婚假";
            case 5: return "产假";
            case 6: return "其它";
            case 7: return "调休";
            case 13: return "外出办公";
            case 14: return "陪产假";
            case 15: return "丧假";
            default: return "";
        }
    }

    private static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
