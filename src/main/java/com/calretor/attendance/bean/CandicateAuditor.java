/*
 * Holds one auditor as an id and a display name; equality and hashing use only the id, so the same
 * id under a different name counts as a duplicate in sets and list lookups.
 */
package com.calretor.attendance.bean;

/**
 * A candidate auditor of a workflow step, in the server's key spelling (ID, Name). Two are equal
 * when their ID is.
 */
public class CandicateAuditor {
    private int ID;
    private String Name;

    public CandicateAuditor() {
    }

    public CandicateAuditor(int ID, String name) {
        this.ID = ID;
        Name = name;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CandicateAuditor)) {
            return false;
        }
        return ID == ((CandicateAuditor) o).ID;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which keeps hashCode consistent with equals.
        return ID;
    }
}
