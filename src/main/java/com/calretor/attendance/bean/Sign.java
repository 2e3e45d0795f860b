/*
 * Holds one sign record: member identity, a No string, a long CheckDate, CheckDeatils kept as a
 * single String, and the id, type, workflow id and workflow state of a linked leave. Accessors
 * read and write fields directly with no validation.
 */
package com.calretor.attendance.bean;

import java.io.Serializable;

public class Sign implements Serializable {

    private int Id;
    private int MemberId;
    private String MemberName;
    private String No;
    private long CheckDate;
    /**
     * Here CheckDeatils is a String, while SignQuery carries the same name as a List of
     * CheckDeatilsBean, so moving data between the two needs an explicit conversion.
     */
    private String CheckDeatils;
    /**
     * The leave fields are ints that stay 0 when no leave is set, so 0 reads the same whether
     * assigned or never filled.
     */
    private int LeaveId;
    private int LeaveType;
    private int LeaveWorkflowId;
    private int LeaveWorkflowProcessState;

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

    public String getCheckDeatils() {
        return CheckDeatils;
    }

    public void setCheckDeatils(String checkDeatils) {
        CheckDeatils = checkDeatils;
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
}
