/*
 * Holds the detail of a single sign entry: shift, in and out times, status codes, and overtime and
 * leave ids. It can be built empty and filled by setters, or filled in one step by the 15-argument
 * constructor, and toString prints every field for logging. It does not implement Serializable,
 * unlike Sign and Overtime.
 */
package com.calretor.attendance.bean;

/**
 * Description:  签到 未签到的详情实体类
 */
public class SignDetail {

    private int CurStatus;
    private String CheckInfos;
    /**
     * The id fields here are long, whereas the matching fields in SignQuery.CheckDeatilsBean are
     * int, so copying from this class into that one needs a narrowing cast.
     */
    private long OverTimeId;
    private long WorkShiftId;
    private String No;
    private long OverTimeWorkflowId;
    private int MemberId;
    private int CheckStatus;
    private long OutTime;
    private long LeaveId;
    private long InTime;
    private long Id;
    private long CheckDate;
    private String Remark;
    private String WorkShiftName;

    /**
     * Declaring this keeps a no-argument constructor available, which Java would otherwise drop
     * because another constructor is declared; it leaves numbers at 0 and Strings at null.
     */
    public SignDetail() {
    }

    /**
     * Arguments follow field declaration order, and many neighbours share a type, such as
     * overTimeId and workShiftId (both long) or memberId and checkStatus (both int), so swapping
     * two still compiles; for example passing 7L then 3L in those slots sets OverTimeId to 7 and
     * WorkShiftId to 3.
     */
    public SignDetail(int curStatus, String checkInfos, long overTimeId, long workShiftId, String no, long overTimeWorkflowId, int memberId, int checkStatus, long outTime, long leaveId, long inTime, long id, long checkDate, String remark, String workShiftName) {
        CurStatus = curStatus;
        CheckInfos = checkInfos;
        OverTimeId = overTimeId;
        WorkShiftId = workShiftId;
        No = no;
        OverTimeWorkflowId = overTimeWorkflowId;
        MemberId = memberId;
        CheckStatus = checkStatus;
        OutTime = outTime;
        LeaveId = leaveId;
        InTime = inTime;
        Id = id;
        CheckDate = checkDate;
        Remark = remark;
        WorkShiftName = workShiftName;
    }

    public int getCurStatus() {
        return CurStatus;
    }

    public void setCurStatus(int curStatus) {
        CurStatus = curStatus;
    }

    public String getCheckInfos() {
        return CheckInfos;
    }

    public void setCheckInfos(String checkInfos) {
        CheckInfos = checkInfos;
    }

    public long getOverTimeId() {
        return OverTimeId;
    }

    public void setOverTimeId(long overTimeId) {
        OverTimeId = overTimeId;
    }

    public long getWorkShiftId() {
        return WorkShiftId;
    }

    public void setWorkShiftId(long workShiftId) {
        WorkShiftId = workShiftId;
    }

    public String getNo() {
        return No;
    }

    public void setNo(String no) {
        No = no;
    }

    public long getOverTimeWorkflowId() {
        return OverTimeWorkflowId;
    }

    public void setOverTimeWorkflowId(long overTimeWorkflowId) {
        OverTimeWorkflowId = overTimeWorkflowId;
    }

    public int getMemberId() {
        return MemberId;
    }

    public void setMemberId(int memberId) {
        MemberId = memberId;
    }

    public int getCheckStatus() {
        return CheckStatus;
    }

    public void setCheckStatus(int checkStatus) {
        CheckStatus = checkStatus;
    }

    public long getOutTime() {
        return OutTime;
    }

    public void setOutTime(long outTime) {
        OutTime = outTime;
    }

    public long getLeaveId() {
        return LeaveId;
    }

    public void setLeaveId(long leaveId) {
        LeaveId = leaveId;
    }

    public long getInTime() {
        return InTime;
    }

    public void setInTime(long inTime) {
        InTime = inTime;
    }

    public long getId() {
        return Id;
    }

    public void setId(long id) {
        Id = id;
    }

    public long getCheckDate() {
        return CheckDate;
    }

    public void setCheckDate(long checkDate) {
        CheckDate = checkDate;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public String getWorkShiftName() {
        return WorkShiftName;
    }

    public void setWorkShiftName(String workShiftName) {
        WorkShiftName = workShiftName;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and numbers are not; a null string prints as
        // the text null, so an unset Remark shows as Remark='null'.
        return "SignDetail{" +
                "CurStatus=" + CurStatus +
                ", CheckInfos='" + CheckInfos + '\'' +
                ", OverTimeId=" + OverTimeId +
                ", WorkShiftId=" + WorkShiftId +
                ", No='" + No + '\'' +
                ", OverTimeWorkflowId=" + OverTimeWorkflowId +
                ", MemberId=" + MemberId +
                ", CheckStatus=" + CheckStatus +
                ", OutTime=" + OutTime +
                ", LeaveId=" + LeaveId +
                ", InTime=" + InTime +
                ", Id=" + Id +
                ", CheckDate=" + CheckDate +
                ", Remark='" + Remark + '\'' +
                ", WorkShiftName='" + WorkShiftName + '\'' +
                '}';
    }
}
