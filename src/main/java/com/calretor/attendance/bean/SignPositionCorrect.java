/*
 * Holds one sign-position setting: name, address, a Positions string, an allowed-outside-scope
 * flag with an int ErrorScope, creator and team ids, an IP address, a deleted flag and three
 * channel flags for mobile, web and fingerprint. Each accessor reads or writes one field without
 * checks, and Positions is kept as a single string that is not parsed here.
 */
package com.calretor.attendance.bean;

import java.io.Serializable;

/**
 * 简介:签到修正
 */
public class SignPositionCorrect implements Serializable {

    /**
     * The explicit serialVersionUID keeps serialized instances readable across compatible field
     * changes; changing this value makes previously written instances fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 9151654285032069222L;
    private int Id;
    private String Name;
    private String Address;
    private String Positions;
    /**
     * AllowedOutsideScope and ErrorScope are stored separately; this class never tests a position
     * against either.
     */
    private boolean AllowedOutsideScope;
    private int ErrorScope;
    private long CreateTime;
    private int CreateMemberId;
    /**
     * IsDeleted defaults to false, so a newly created instance counts as not deleted until set.
     */
    private boolean IsDeleted;
    private String IpAddress;
    private int TeamId;
    private boolean IsMobile;
    private boolean IsWeb;
    private boolean IsFingerprint;

    public String getIpAddress() {
        return IpAddress;
    }

    public void setIpAddress(String IpAddress) {
        this.IpAddress = IpAddress;
    }

    /**
     * The getter isIsFingerprint and the setter setIsFingerprint both resolve to the bean property
     * isFingerprint, so introspection pairs them; the same holds for IsWeb, IsMobile and
     * IsDeleted.
     */
    public boolean isIsFingerprint() {
        return IsFingerprint;
    }

    public void setIsFingerprint(boolean IsFingerprint) {
        this.IsFingerprint = IsFingerprint;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public int getCreateMemberId() {
        return CreateMemberId;
    }

    public void setCreateMemberId(int CreateMemberId) {
        this.CreateMemberId = CreateMemberId;
    }

    public int getErrorScope() {
        return ErrorScope;
    }

    public void setErrorScope(int ErrorScope) {
        this.ErrorScope = ErrorScope;
    }

    public boolean isIsWeb() {
        return IsWeb;
    }

    public void setIsWeb(boolean IsWeb) {
        this.IsWeb = IsWeb;
    }

    public int getTeamId() {
        return TeamId;
    }

    public void setTeamId(int TeamId) {
        this.TeamId = TeamId;
    }

    public long getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(long CreateTime) {
        this.CreateTime = CreateTime;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String Address) {
        this.Address = Address;
    }

    public boolean isIsMobile() {
        return IsMobile;
    }

    public void setIsMobile(boolean IsMobile) {
        this.IsMobile = IsMobile;
    }

    public boolean isIsDeleted() {
        return IsDeleted;
    }

    public void setIsDeleted(boolean IsDeleted) {
        this.IsDeleted = IsDeleted;
    }

    public boolean isAllowedOutsideScope() {
        return AllowedOutsideScope;
    }

    public void setAllowedOutsideScope(boolean AllowedOutsideScope) {
        this.AllowedOutsideScope = AllowedOutsideScope;
    }

    public int getId() {
        return Id;
    }

    public void setId(int Id) {
        this.Id = Id;
    }

    public String getPositions() {
        return Positions;
    }

    public void setPositions(String Positions) {
        this.Positions = Positions;
    }

}
