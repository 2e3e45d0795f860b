/*
 * Describes one contact-list member that can be stored through DataSupport and passed between
 * screens as a Parcelable. The Parcel carries the member id, then text, then header, and
 * writeToParcel and CREATOR must keep that exact order.
 */
package com.calretor.attendance.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

/**
 * A team member in the contact list. Kept locally through LitePal, which reserves "id" for its
 * own key, so the server's member id is held as MemberId. Two MemberInfo are equal when their
 * MemberId is.
 */
public class MemberInfo extends DataSupport implements Parcelable {
    private int MemberId;
    private String text;
    /** The index letter ("A".."Z" or "#"); never null, so sorting can trim it. */
    private String header = "";

    public MemberInfo() {
    }

    public MemberInfo(int memberId, String text) {
        this.MemberId = memberId;
        this.text = text;
    }

    public int getMemberId() {
        return MemberId;
    }

    public void setMemberId(int memberId) {
        MemberId = memberId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        // Null is stored as an empty string. This also covers a null header read back from a
        // Parcel in createFromParcel, so sorting code can trim it without a null check.
        this.header = header == null ? "" : header;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MemberInfo)) {
            return false;
        }
        return MemberId == ((MemberInfo) o).MemberId;
    }

    @Override
    public int hashCode() {
        // The member id is the hash, so members that are equal always land in the same hash
        // bucket.
        return MemberId;
    }

    @Override
    public String toString() {
        return "MemberInfo{MemberId=" + MemberId + ", text=" + text + ", header=" + header + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(MemberId);
        dest.writeString(text);
        dest.writeString(header);
    }

    public static final Parcelable.Creator<MemberInfo> CREATOR = new Parcelable.Creator<MemberInfo>() {
        @Override
        public MemberInfo createFromParcel(Parcel source) {
            // Reads the int first and then the two strings, mirroring writeToParcel; changing the
            // order on only one side would put text into header.
            MemberInfo info = new MemberInfo(source.readInt(), source.readString());
            info.setHeader(source.readString());
            return info;
        }

        @Override
        public MemberInfo[] newArray(int size) {
            return new MemberInfo[size];
        }
    };
}
