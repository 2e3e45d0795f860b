/*
 * Carries one leave request: who asked and in which team, the leave type code and name, start and
 * end times, an amount with a unit code, the approval workflow with its last audit result, and six
 * flags telling which actions are allowed. Implementing Serializable lets an instance be written
 * through Java serialization. Every field is a primitive or a String, so the whole object
 * serializes with no extra code. Values are stored exactly as given.
 */
package com.calretor.attendance.bean;

import java.io.Serializable;

public class Leave implements Serializable {
	private long Id;// 请假记录的唯一Id
	private int TeamId;// 所登录团队的Id
	private int MemberId;// 请假人的Id
	private String MemberName;// 请假人
	private long ReqDate;// 请假的申请时间
	private int LeaveType;// 请假的类型
	private String LeaveTypes;// 请假类型的名称
	private long DateStart;// 请假的起始时间
	private long DateEnd;// 请假的结束时间
	/**
	 * A double, so fractional amounts such as 0.5 fit. It is never recomputed from DateStart and
	 * DateEnd; keeping them consistent is up to whoever sets them.
	 */
	private double Days;// 请假的天数
	private int Unit;// 请假的单位
	private String ReqRemark;// "请假备注"，设置的备注信息
	private long WorkflowID;// 请假的工作流Id，所在的工作流
	private int WorkflowProcessState;// 请假的审批状态
	private int LastAuditMemberID;// 最后审核人的Id
	private String LastAuditMemberName;// 最后审核人的名称
	private long LastApprovalTimeUtc;// 最后审核的时间
	/**
	 * Text form of WorkflowProcessState as supplied. The two are set independently, so changing
	 * the int code leaves this text stale until it is set too.
	 */
	private String WorkflowProcessStateText;
	private String LastAuditMessage;// 最后审核的意见

	/**
	 * Action permissions for this record. Each defaults to false, so a Leave built without them
	 * allows none of modify, cancel, delete, reject, audit or un-audit.
	 */
	private boolean CanModify;
	private boolean CanCancel;
	private boolean CanDelete;
	private boolean CanReject;
	private boolean CanAuditing;
	private boolean CanUnAuditing;


	public long getId() {
		return Id;
	}

	public void setId(long id) {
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

	public int getLeaveType() {
		return LeaveType;
	}

	public void setLeaveType(int leaveType) {
		LeaveType = leaveType;
	}

	public String getLeaveTypes() {
		return LeaveTypes;
	}

	public void setLeaveTypes(String leaveTypes) {
		LeaveTypes = leaveTypes;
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

	public long getWorkflowID() {
		return WorkflowID;
	}

	public void setWorkflowID(long workflowID) {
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

	/**
	 * These getters use the is prefix, so under JavaBeans naming the flags appear as properties
	 * canModify, canCancel and so on, matching their setters.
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

	public boolean isCanUnAuditing() {
		return CanUnAuditing;
	}

	public void setCanUnAuditing(boolean canUnAuditing) {
		CanUnAuditing = canUnAuditing;
	}
}
