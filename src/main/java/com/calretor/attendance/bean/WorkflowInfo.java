/*
 * Holds one audit entry of a workflow: an ID, the auditing member as a nested AuditMemberBean, a
 * creation time, location, activity and next-activity names, an int AuditResult, the audit
 * message, a last-audit flag and a state text. Accessors read and write fields directly.
 */
package com.calretor.attendance.bean;

/**
 * 简介:流程详细信息
 */

public class WorkflowInfo {

    private int ID;
    /**
     * AuditMember is null until set, so getAuditMember().getName() throws NullPointerException on
     * an unfilled entry; the setter keeps the given object, not a copy.
     */
    private AuditMemberBean AuditMember;
    private long CreateTimeUtc;
    private String Location;
    private String ActivityName;
    /**
     * AuditResult is an int code and StateText a separate string; neither is derived from the
     * other here.
     */
    private int AuditResult;
    private String NextActivityName;
    private String AuditMessage;
    private boolean IsLastAudit;
    private String StateText;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public AuditMemberBean getAuditMember() {
        return AuditMember;
    }

    public void setAuditMember(AuditMemberBean AuditMember) {
        this.AuditMember = AuditMember;
    }

    public long getCreateTimeUtc() {
        return CreateTimeUtc;
    }

    public void setCreateTimeUtc(long CreateTimeUtc) {
        this.CreateTimeUtc = CreateTimeUtc;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String Location) {
        this.Location = Location;
    }

    public String getActivityName() {
        return ActivityName;
    }

    public void setActivityName(String ActivityName) {
        this.ActivityName = ActivityName;
    }

    public int getAuditResult() {
        return AuditResult;
    }

    public void setAuditResult(int AuditResult) {
        this.AuditResult = AuditResult;
    }

    public String getNextActivityName() {
        return NextActivityName;
    }

    public void setNextActivityName(String NextActivityName) {
        this.NextActivityName = NextActivityName;
    }

    public String getAuditMessage() {
        return AuditMessage;
    }

    public void setAuditMessage(String AuditMessage) {
        this.AuditMessage = AuditMessage;
    }

    public boolean isIsLastAudit() {
        return IsLastAudit;
    }

    public void setIsLastAudit(boolean IsLastAudit) {
        this.IsLastAudit = IsLastAudit;
    }

    public String getStateText() {
        return StateText;
    }

    public void setStateText(String StateText) {
        this.StateText = StateText;
    }

    /**
     * Being static, a member can be created and filled independently of any WorkflowInfo and then
     * attached with setAuditMember.
     */
    public static class AuditMemberBean {

        private int ID;
        private String Name;

        public int getID() {
            return ID;
        }

        public void setID(int ID) {
            this.ID = ID;
        }

        public String getName() {
            return Name;
        }

        public void setName(String Name) {
            this.Name = Name;
        }
    }
}
