/*
 * Holds one attendance check record for a work shift: the shift reference and name, in and out
 * times, two status codes, a remark, links by id to overtime, leave and an overtime workflow, and
 * the sign-in info kept as a single string. It is a plain mutable holder. Every field is set
 * either through the all-arguments constructor or through its setter, and nothing is validated or
 * derived.
 */
package com.calretor.attendance.bean;

public class CheckDetail {
	private long Id;
	private long WorkShiftId;
	private String WorkShiftName; //班制名称
	private long InTime;
	private long OutTime;
	private int CheckStatus;
	private String Remark;
	private int CurStatus;
	private long OverTimeId;
	private long LeaveId;
	private String CheckInfos; //签到信息
	private long OverTimeWorkflowId;

	/**
	 * Leaves every numeric field at 0 and every String at null, so a record filled field by field
	 * through setters starts from that state.
	 */
	public CheckDetail() {
	}

	/**
	 * Arguments follow field declaration order. Several adjacent parameters share a type (inTime
	 * and outTime, overTimeId and leaveId), so swapping them still compiles without error.
	 */
	public CheckDetail(long id, long workShiftId, String workShiftName, long inTime, long outTime, int checkStatus, String remark, int curStatus, long overTimeId, long leaveId, String checkInfos, long overTimeWorkflowId) {
		Id = id;
		WorkShiftId = workShiftId;
		WorkShiftName = workShiftName;
		InTime = inTime;
		OutTime = outTime;
		CheckStatus = checkStatus;
		Remark = remark;
		CurStatus = curStatus;
		OverTimeId = overTimeId;
		LeaveId = leaveId;
		CheckInfos = checkInfos;
		OverTimeWorkflowId = overTimeWorkflowId;
	}

	public long getId() {
		return Id;
	}

	public void setId(long id) {
		Id = id;
	}

	public long getWorkShiftId() {
		return WorkShiftId;
	}

	public void setWorkShiftId(long workShiftId) {
		WorkShiftId = workShiftId;
	}

	public String getWorkShiftName() {
		return WorkShiftName;
	}

	public void setWorkShiftName(String workShiftName) {
		WorkShiftName = workShiftName;
	}

	public long getInTime() {
		return InTime;
	}

	public void setInTime(long inTime) {
		InTime = inTime;
	}

	public long getOutTime() {
		return OutTime;
	}

	public void setOutTime(long outTime) {
		OutTime = outTime;
	}

	public int getCheckStatus() {
		return CheckStatus;
	}

	public void setCheckStatus(int checkStatus) {
		CheckStatus = checkStatus;
	}

	public String getRemark() {
		return Remark;
	}

	public void setRemark(String remark) {
		Remark = remark;
	}

	public int getCurStatus() {
		return CurStatus;
	}

	public void setCurStatus(int curStatus) {
		CurStatus = curStatus;
	}

	public long getOverTimeId() {
		return OverTimeId;
	}

	public void setOverTimeId(long overTimeId) {
		OverTimeId = overTimeId;
	}

	public long getLeaveId() {
		return LeaveId;
	}

	public void setLeaveId(long leaveId) {
		LeaveId = leaveId;
	}

	public String getCheckInfos() {
		return CheckInfos;
	}

	public void setCheckInfos(String checkInfos) {
		CheckInfos = checkInfos;
	}

	public long getOverTimeWorkflowId() {
		return OverTimeWorkflowId;
	}

	public void setOverTimeWorkflowId(long overTimeWorkflowId) {
		OverTimeWorkflowId = overTimeWorkflowId;
	}

	@Override
	public String toString() {
		// Each String field appears inside single quotes, so an unset one prints as 'null', the
		// same as the literal text null. Numeric fields print bare, for example 0 when never set.
		return "CheckDetail{" + "Id=" + Id + ", WorkShiftId=" + WorkShiftId + ", WorkShiftName='" + WorkShiftName + '\'' + ", InTime=" + InTime + ", OutTime=" + OutTime + ", CheckStatus=" + CheckStatus + ", Remark='" + Remark + '\'' + ", CurStatus=" + CurStatus + ", OverTimeId=" + OverTimeId + ", LeaveId=" + LeaveId + ", CheckInfos='" + CheckInfos + '\'' + ", OverTimeWorkflowId=" + OverTimeWorkflowId + '}';
	}
}
