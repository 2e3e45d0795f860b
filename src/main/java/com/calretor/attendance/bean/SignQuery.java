/*
 * Holds one sign record together with its per-shift entries: member and leave fields at the top
 * level and a List of CheckDeatilsBean, each with shift, in and out times, status, overtime and
 * overtime-workflow fields. Both classes are plain field holders; the setter stores the list
 * reference it receives and the getter returns that same reference, so changes made through either
 * are seen by both.
 */
package com.calretor.attendance.bean;

import java.util.List;

public class SignQuery {

    /**
     * The top-level fields match Sign's, except that CheckDeatils is a List here rather than a
     * String.
     */
    private int Id;
    private int MemberId;
    private String MemberName;
    private String No;
    private long CheckDate;
    private int LeaveId;
    private int LeaveType;
    private int LeaveWorkflowId;
    private int LeaveWorkflowProcessState;
    /**
     * CheckDeatils is null until set, so code iterating it has to handle null as well as an empty
     * list.
     */
    private List<CheckDeatilsBean> CheckDeatils;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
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

    public String getNo() {
        return No;
    }

    public void setNo(String no) {
        No = no;
    }

    public long getCheckDate() {
        return CheckDate;
    }

    public void setCheckDate(long checkDate) {
        CheckDate = checkDate;
    }

    public int getLeaveId() {
        return LeaveId;
    }

    public void setLeaveId(int leaveId) {
        LeaveId = leaveId;
    }

    public int getLeaveType() {
        return LeaveType;
    }

    public void setLeaveType(int leaveType) {
        LeaveType = leaveType;
    }

    public int getLeaveWorkflowId() {
        return LeaveWorkflowId;
    }

    public void setLeaveWorkflowId(int leaveWorkflowId) {
        LeaveWorkflowId = leaveWorkflowId;
    }

    public int getLeaveWorkflowProcessState() {
        return LeaveWorkflowProcessState;
    }

    public void setLeaveWorkflowProcessState(int leaveWorkflowProcessState) {
        LeaveWorkflowProcessState = leaveWorkflowProcessState;
    }

    public List<CheckDeatilsBean> getCheckDeatils() {
        return CheckDeatils;
    }

    /**
     * No copy is made: later additions to the passed list appear in getCheckDeatils, and the
     * reverse.
     */
    public void setCheckDeatils(List<CheckDeatilsBean> checkDeatils) {
        CheckDeatils = checkDeatils;
    }

    /**
     * Being static, an entry can be created without an enclosing SignQuery; CheckId is only an int
     * field and no code in this class ties it to the outer Id.
     */
    public static class CheckDeatilsBean {

        /**
         * These ids are int, narrower than the long ids of the same names in SignDetail.
         */
        private int Id;
        private int CheckId;
        private int WorkShiftId;
        private String WorkShiftName;
        /**
         * InTime and OutTime are longs with no ordering check, and CheckStatus and CurStatus are
         * separate int codes not derived from them.
         */
        private long InTime;
        private long OutTime;
        private int CheckStatus;
        private String Remark;
        private int CurStatus;
        private int OverTimeId;
        private String CheckInfos;
        private int OverTimeWorkflowId;
        /**
         * SignDetail has no counterpart for OverTimeWorkflowProcessState, so converting an entry
         * to SignDetail drops this value.
         */
        private int OverTimeWorkflowProcessState;

        public int getId() {
            return Id;
        }

        public void setId(int id) {
            Id = id;
        }

        public int getCheckId() {
            return CheckId;
        }

        public void setCheckId(int checkId) {
            CheckId = checkId;
        }

        public int getWorkShiftId() {
            return WorkShiftId;
        }

        public void setWorkShiftId(int workShiftId) {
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

        public int getOverTimeId() {
            return OverTimeId;
        }

        public void setOverTimeId(int overTimeId) {
            OverTimeId = overTimeId;
        }

        public String getCheckInfos() {
            return CheckInfos;
        }

        public void setCheckInfos(String checkInfos) {
            CheckInfos = checkInfos;
        }

        public int getOverTimeWorkflowId() {
            return OverTimeWorkflowId;
        }

        public void setOverTimeWorkflowId(int overTimeWorkflowId) {
            OverTimeWorkflowId = overTimeWorkflowId;
        }

        public int getOverTimeWorkflowProcessState() {
            return OverTimeWorkflowProcessState;
        }

        public void setOverTimeWorkflowProcessState(int overTimeWorkflowProcessState) {
            OverTimeWorkflowProcessState = overTimeWorkflowProcessState;
        }
    }
}
