/*
 * Carries four values for one record: a long SettingId, a member name, a money value kept as a
 * String rather than a number, and a long HandoutDate, each with a plain getter and setter that
 * apply no checks.
 */
package com.calretor.attendance.bean;

import java.io.Serializable;

public class RpLog implements Serializable{

    private long SettingId;
    private String MemberName;
    private String MoneyString;
    private long HandoutDate;

    public long getSettingId() {
        return SettingId;
    }

    public void setSettingId(long SettingId) {
        this.SettingId = SettingId;
    }

    public String getMemberName() {
        return MemberName;
    }

    public void setMemberName(String MemberName) {
        this.MemberName = MemberName;
    }

    public String getMoneyString() {
        return MoneyString;
    }

    public void setMoneyString(String MoneyString) {
        this.MoneyString = MoneyString;
    }

    public long getHandoutDate() {
        return HandoutDate;
    }

    public void setHandoutDate(long HandoutDate) {
        this.HandoutDate = HandoutDate;
    }
}
