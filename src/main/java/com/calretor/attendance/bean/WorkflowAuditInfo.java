/*
 * Holds the audit settings of one workflow step: an audit mode code, the definition and current
 * activity ids, the activity name, flags for end activity, rating and normal audit, and the next
 * activity as a String. Accessors only read and write fields.
 */
package com.calretor.attendance.bean;

/**
 * 简介:审批信息实体类
 */

public class WorkflowAuditInfo {

    private int AuditMode;
    private int WorkflowDefinationID;
    private int CurrentActivityID;
    private String CurrentActivityName;
    /**
     * All three flags default to false, so an unfilled instance reports a step that is not the end
     * activity.
     */
    private boolean IsEndActivity;
    private boolean CanRate;
    private boolean ActivityNormalAudit;
    /**
     * NextActivity is a single String; this class does not parse it or link it to
     * CurrentActivityID.
     */
    private String NextActivity;

    public int getAuditMode() {
        return AuditMode;
    }

    public void setAuditMode(int AuditMode) {
        this.AuditMode = AuditMode;
    }

    public int getWorkflowDefinationID() {
        return WorkflowDefinationID;
    }

    public void setWorkflowDefinationID(int WorkflowDefinationID) {
        this.WorkflowDefinationID = WorkflowDefinationID;
    }

    public int getCurrentActivityID() {
        return CurrentActivityID;
    }

    public void setCurrentActivityID(int CurrentActivityID) {
        this.CurrentActivityID = CurrentActivityID;
    }

    public String getCurrentActivityName() {
        return CurrentActivityName;
    }

    public void setCurrentActivityName(String CurrentActivityName) {
        this.CurrentActivityName = CurrentActivityName;
    }

    public boolean isIsEndActivity() {
        return IsEndActivity;
    }

    public void setIsEndActivity(boolean IsEndActivity) {
        this.IsEndActivity = IsEndActivity;
    }

    public boolean isCanRate() {
        return CanRate;
    }

    public void setCanRate(boolean CanRate) {
        this.CanRate = CanRate;
    }

    public boolean isActivityNormalAudit() {
        return ActivityNormalAudit;
    }

    public void setActivityNormalAudit(boolean ActivityNormalAudit) {
        this.ActivityNormalAudit = ActivityNormalAudit;
    }

    public String getNextActivity() {
        return NextActivity;
    }

    public void setNextActivity(String NextActivity) {
        this.NextActivity = NextActivity;
    }
}
