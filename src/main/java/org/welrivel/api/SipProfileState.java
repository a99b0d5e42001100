/*
 * Holds one accounts_status row as a Parcelable, so getSipProfileState can read it from the
 * database and return it across Binder. databaseId links to the accounts row. pjsuaId is the
 * stack's account id, and it is -1 while the account is not in the stack.
 */
package org.welrivel.api;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/** Registration state of an account, as stored in accounts_status. */
public class SipProfileState implements Parcelable {
	public long databaseId = -1;
	public boolean active;
	public int statusCode, expires, pjsuaId = -1;
	public String statusText;

	public SipProfileState() {
	}

	/** Reads an accounts_status row. */
	public SipProfileState(Cursor c) {
		// The cursor must hold all six columns, because none of them is checked for presence.
		databaseId = c.getLong(c.getColumnIndex("account_id"));
		pjsuaId = c.getInt(c.getColumnIndex("pjsua_id"));
		active = c.getInt(c.getColumnIndex("active")) != 0;
		statusCode = c.getInt(c.getColumnIndex("status_code"));
		statusText = c.getString(c.getColumnIndex("status_text"));
		expires = c.getInt(c.getColumnIndex("expires"));
	}

	/**
	 * The field order here must match writeToParcel: the long first, then active as 0/1, the code,
	 * the text, expires and pjsuaId.
	 */
	private SipProfileState(Parcel in) {
		databaseId = in.readLong();
		active = in.readInt() != 0;
		statusCode = in.readInt();
		statusText = in.readString();
		expires = in.readInt();
		pjsuaId = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(databaseId);
		out.writeInt(active ? 1 : 0);
		out.writeInt(statusCode);
		out.writeString(statusText);
		out.writeInt(expires);
		out.writeInt(pjsuaId);
	}

	public static final Parcelable.Creator<SipProfileState> CREATOR = new Parcelable.Creator<SipProfileState>() {
		public SipProfileState createFromParcel(Parcel in) {
			return new SipProfileState(in);
		}

		public SipProfileState[] newArray(int size) {
			return new SipProfileState[size];
		}
	};

	public long getDatabaseId() {
		return databaseId;
	}

	public boolean isActive() {
		return active;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	public int getExpires() {
		return expires;
	}
}
