/*
 * Holds one overtime record: owner and team ids, a requested period with a day count and unit,
 * workflow and last-audit state, used and occupied day totals, a set of Can* flags and change
 * details. Every getter returns its field unchanged and every setter overwrites it with no checks,
 * so any consistency between fields must come from whoever fills the object.
 */
package com.calretor.attendance.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape; adding, removing
 * or retyping a field makes previously serialized Overtime instances fail to deserialize.
 */
public class Overtime implements Serializable {

    /**
     * Fields start with a capital letter while accessors use standard bean names, so reflection on
     * fields sees Id and TeamId, and bean introspection sees id and teamId.
     */
    private int Id;
    private int TeamId;
    private int MemberId;
    private String MemberName;
    private long ReqDate;
    /**
     * DateStart and DateEnd are independent longs; nothing here orders them or ties them to Days,
     * so a start after the end is stored as given.
     */
    private long DateStart;
    private long DateEnd;
    /**
     * Days is a double, so fractional values such as 0.5 are kept; Unit is a separate int and is
     * never applied to Days by this class.
     */
    private double Days;
    private int Unit;
    private String ReqRemark;
    private int WorkflowID;
    private int WorkflowProcessState;
    private int LastAuditMemberID;
    private String LastAuditMemberName;
    private long LastApprovalTimeUtc;
    /**
     * This text and the numeric WorkflowProcessState are set independently; updating one leaves
     * the other unchanged.
     */
    private String WorkflowProcessStateText;
    private String LastAuditMessage;
    /**
     * UseDays and OccupyDays are not linked to Days here, and all three stay 0.0 until set.
     */
    private double UseDays;
    private double OccupyDays;
    /**
     * The Can* flags are stored, not computed: nothing in this class derives them from
     * WorkflowProcessState, and each defaults to false, so an unfilled instance permits none of
     * these actions.
     */
    private boolean CanModify;
    private boolean CanCancel;
    private boolean CanDelete;
    private boolean CanReject;
    private boolean CanAuditing;
    private boolean CanChange;
    private boolean CanUnChange;
    private int ChangeStatus;
    /**
     * ChangeMoney is an int, so values with a fractional part cannot be held; it and ChangeStatus
     * stay 0 until set.
     */
    private int ChangeMoney;
    private String ChangeRemark;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getTeamId() {
        return TeamId;
    }

    public void setTeamId(int teamId) {
        TeamId = teamId;
    }

    public int getMemberId() {
        return MemberId;
    }

    public void setMemberId(int memberId) {
        MemberId = memberId;
    }

    public String getMemberName() {
        return MemberName;
    }

    public void setMemberName(String memberName) {
        MemberName = memberName;
    }

    public long getReqDate() {
        return ReqDate;
    }

    public void setReqDate(long reqDate) {
        ReqDate = reqDate;
    }

    public long getDateStart() {
        return DateStart;
    }

    public void setDateStart(long dateStart) {
        DateStart = dateStart;
    }

    public long getDateEnd() {
        return DateEnd;
    }

    public void setDateEnd(long dateEnd) {
        DateEnd = dateEnd;
    }

    public double getDays() {
        return Days;
    }

    public void setDays(double days) {
        Days = days;
    }

    public int getUnit() {
        return Unit;
    }

    public void setUnit(int unit) {
        Unit = unit;
    }

    public String getReqRemark() {
        return ReqRemark;
    }

    public void setReqRemark(String reqRemark) {
        ReqRemark = reqRemark;
    }

    public int getWorkflowID() {
        return WorkflowID;
    }

    public void setWorkflowID(int workflowID) {
        WorkflowID = workflowID;
    }

    public int getWorkflowProcessState() {
        return WorkflowProcessState;
    }

    public void setWorkflowProcessState(int workflowProcessState) {
        WorkflowProcessState = workflowProcessState;
    }

    public int getLastAuditMemberID() {
        return LastAuditMemberID;
    }

    public void setLastAuditMemberID(int lastAuditMemberID) {
        LastAuditMemberID = lastAuditMemberID;
    }

    public String getLastAuditMemberName() {
        return LastAuditMemberName;
    }

    public void setLastAuditMemberName(String lastAuditMemberName) {
        LastAuditMemberName = lastAuditMemberName;
    }

    public long getLastApprovalTimeUtc() {
        return LastApprovalTimeUtc;
    }

    public void setLastApprovalTimeUtc(long lastApprovalTimeUtc) {
        LastApprovalTimeUtc = lastApprovalTimeUtc;
    }

    public String getWorkflowProcessStateText() {
        return WorkflowProcessStateText;
    }

    public void setWorkflowProcessStateText(String workflowProcessStateText) {
        WorkflowProcessStateText = workflowProcessStateText;
    }

    public String getLastAuditMessage() {
        return LastAuditMessage;
    }

    public void setLastAuditMessage(String lastAuditMessage) {
        LastAuditMessage = lastAuditMessage;
    }

    public double getUseDays() {
        return UseDays;
    }

    public void setUseDays(double useDays) {
        UseDays = useDays;
    }

    public double getOccupyDays() {
        return OccupyDays;
    }

    public void setOccupyDays(double occupyDays) {
        OccupyDays = occupyDays;
    }

    /**
     * With the is prefix, bean introspection names this property canModify, matching setCanModify
     * below.
     */
    public boolean isCanModify() {
        return CanModify;
    }

    public void setCanModify(boolean canModify) {
        CanModify = canModify;
    }

    public boolean isCanCancel() {
        return CanCancel;
    }

    public void setCanCancel(boolean canCancel) {
        CanCancel = canCancel;
    }

    public boolean isCanDelete() {
        return CanDelete;
    }

    public void setCanDelete(boolean canDelete) {
        CanDelete = canDelete;
    }

    public boolean isCanReject() {
        return CanReject;
    }

    public void setCanReject(boolean canReject) {
        CanReject = canReject;
    }

    public boolean isCanAuditing() {
        return CanAuditing;
    }

    public void setCanAuditing(boolean canAuditing) {
        CanAuditing = canAuditing;
    }

    public boolean isCanChange() {
        return CanChange;
    }

    public void setCanChange(boolean canChange) {
        CanChange = canChange;
    }

    public boolean isCanUnChange() {
        return CanUnChange;
    }

    public void setCanUnChange(boolean canUnChange) {
        CanUnChange = canUnChange;
    }

    public int getChangeStatus() {
        return ChangeStatus;
    }

    public void setChangeStatus(int changeStatus) {
        ChangeStatus = changeStatus;
    }

    public int getChangeMoney() {
        return ChangeMoney;
    }

    public void setChangeMoney(int changeMoney) {
        ChangeMoney = changeMoney;
    }

    public String getChangeRemark() {
        return ChangeRemark;
    }

    public void setChangeRemark(String changeRemark) {
        ChangeRemark = changeRemark;
    }
}
