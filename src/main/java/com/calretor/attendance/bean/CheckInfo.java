/*
 * Describes a single sign-in event: when it happened, where (place name, address, position text
 * and location error range), how (a numeric check type and a textual sign-in type), from which IP
 * address, and a face picture reference held as a string. It is a mutable holder with one getter
 * and setter per field and a toString for logging. Nothing is validated.
 */
package com.calretor.attendance.bean;

public class CheckInfo {
	private String PositionName;// 签到地点名称
	private String FacePic;
	private long PositionsId;
	/**
	 * Stored as a raw int code whose meaning is not resolved here, whereas SignInType keeps a
	 * textual form.
	 */
	private int CheckType;
	private String SignInType;
	private String Address;// 签到地址
	private long CheckTime;// 签到时间
	private long Id;
	private String IpAdr;// 签到时的ip地址
	private String Positions;// 签到时的位置信息
	private double ErrorScope;// 定位误差范围

	public String getPositionName() {
		return PositionName;
	}

	public void setPositionName(String positionName) {
		PositionName = positionName;
	}

	public String getFacePic() {
		return FacePic;
	}

	public void setFacePic(String facePic) {
		FacePic = facePic;
	}

	public long getPositionsId() {
		return PositionsId;
	}

	public void setPositionsId(long positionsId) {
		PositionsId = positionsId;
	}

	public int getCheckType() {
		return CheckType;
	}

	public void setCheckType(int checkType) {
		CheckType = checkType;
	}

	public String getSignInType() {
		return SignInType;
	}

	public void setSignInType(String signInType) {
		SignInType = signInType;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public long getCheckTime() {
		return CheckTime;
	}

	public void setCheckTime(long checkTime) {
		CheckTime = checkTime;
	}

	public long getId() {
		return Id;
	}

	public void setId(long id) {
		Id = id;
	}

	public String getIpAdr() {
		return IpAdr;
	}

	public void setIpAdr(String ipAdr) {
		IpAdr = ipAdr;
	}

	public String getPositions() {
		return Positions;
	}

	public void setPositions(String positions) {
		Positions = positions;
	}

	public double getErrorScope() {
		return ErrorScope;
	}

	public void setErrorScope(double errorScope) {
		ErrorScope = errorScope;
	}

	@Override
	public String toString() {
		// Each String field is quoted and prints as 'null' when unset. ErrorScope prints in double
		// form, for example 0.0 when never set.
		return "CheckInfo{" + "PositionName='" + PositionName + '\'' + ", FacePic='" + FacePic + '\'' + ", PositionsId=" + PositionsId + ", CheckType=" + CheckType + ", SignInType='" + SignInType + '\'' + ", Address='" + Address + '\'' + ", CheckTime=" + CheckTime + ", Id=" + Id + ", IpAdr='" + IpAdr + '\'' + ", Positions='" + Positions + '\'' + ", ErrorScope=" + ErrorScope + '}';
	}
}
