/*
 * Every field has a plain getter and setter, with no validation and no defaults beyond Java's.
 * Name, ReportMember and CandicateAuditor therefore stay null, ID stays 0 and FreeSelect stays
 * false until set.
 */
package com.calretor.attendance.bean;

/**
 * Node data with a selection flag and three string fields, kept in the server's key spelling.
 */
public class ChildNode {
	private int ID;
	private String Name;
	private boolean FreeSelect;
	private String ReportMember;
	private String CandicateAuditor;

	public int getID() {
		return ID;
	}

	/**
	 * Uses this.ID because the parameter has the same spelling as the field, unlike the other
	 * setters.
	 */
	public void setID(int ID) {
		this.ID = ID;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public boolean isFreeSelect() {
		return FreeSelect;
	}

	public void setFreeSelect(boolean freeSelect) {
		FreeSelect = freeSelect;
	}

	public String getReportMember() {
		return ReportMember;
	}

	public void setReportMember(String reportMember) {
		ReportMember = reportMember;
	}

	public String getCandicateAuditor() {
		return CandicateAuditor;
	}

	public void setCandicateAuditor(String candicateAuditor) {
		CandicateAuditor = candicateAuditor;
	}
}
