/*
 * Holds the outcome of a login: member and team identity, the session token, an error flag with
 * its message, and role and device-switch flags. It is a plain mutable holder; each field is set
 * only through its setter and nothing is checked or derived.
 */
package com.calretor.attendance.bean;

public class LoginInfo {
	private int MemberId;
	private String MemberName;
	private int TeamId;
	private String TeamName;
	private String Token;
	private boolean IsError;
	private String Message;
	private boolean DeviceSwitchAccount;
	private boolean IsSystemManager;
	private boolean IsTeamManager;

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

	public int getTeamId() {
		return TeamId;
	}

	public void setTeamId(int teamId) {
		TeamId = teamId;
	}

	public String getTeamName() {
		return TeamName;
	}

	public void setTeamName(String teamName) {
		TeamName = teamName;
	}

	public String getToken() {
		return Token;
	}

	public void setToken(String token) {
		Token = token;
	}

	/**
	 * Named isIsError so that JavaBeans introspection reports a property called isError, the same
	 * name its setter setIsError implies. The IsSystemManager and IsTeamManager getters follow the
	 * same pattern.
	 */
	public boolean isIsError() {
		return IsError;
	}

	public void setIsError(boolean isError) {
		IsError = isError;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}

	public boolean isDeviceSwitchAccount() {
		return DeviceSwitchAccount;
	}

	public void setDeviceSwitchAccount(boolean deviceSwitchAccount) {
		DeviceSwitchAccount = deviceSwitchAccount;
	}

	public boolean isIsSystemManager() {
		return IsSystemManager;
	}

	public void setIsSystemManager(boolean isSystemManager) {
		IsSystemManager = isSystemManager;
	}

	public boolean isIsTeamManager() {
		return IsTeamManager;
	}

	public void setIsTeamManager(boolean isTeamManager) {
		IsTeamManager = isTeamManager;
	}
}
