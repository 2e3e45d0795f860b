/*
 * Holds one topic in public fields with no accessors, so callers read and write each field
 * directly without any checks.
 */
package com.calretor.attendance.bean;

public class Topic {

    public int Id;
    public int CreateMemberId;
    public String CreateMemberName;
    public long CreateTime;
    public String Title;
    public String Content;
    public int ForumId;
    public String ForumName;
    public int ClickCount;
    public int ReplyCount;
    public int LastReplyMemberId;
    public long LastReplyTime;
    public boolean IsTop;
    public int Hot;
}
