package org.welrivel.utils;

import android.content.ContentValues;

/** One row of the calllogs table, copied out of its ContentValues. */
public class CallLog {
	private final long id;
	private final String accountId;
	private final String remoteContact;
	private final long date;
	private final long duration;
	private final int type;
	private final int statusCode;
	private final String statusText;
	private final boolean localHangup;

	public CallLog(ContentValues cv) {
		id = getLong(cv, "_id");
		accountId = cv.getAsString("account_id");
		remoteContact = cv.getAsString("number");
		date = getLong(cv, "date");
		duration = getLong(cv, "duration");
		type = (int) getLong(cv, "type");
		statusCode = (int) getLong(cv, "status_code");
		statusText = cv.getAsString("status_text");
		localHangup = Boolean.TRUE.equals(cv.getAsBoolean("is_local_hangup"));
	}

	private static long getLong(ContentValues cv, String key) {
		Long value = cv.getAsLong(key);
		return value != null ? value : 0;
	}

	public long getId() {
		return id;
	}

	/** @return the account's acc_id */
	public String getAccountId() {
		return accountId;
	}

	/** @return the remote party's number or URI */
	public String getRemoteContact() {
		return remoteContact;
	}

	/** @return the call's start, ms since the epoch */
	public long getDate() {
		return date;
	}

	public long getDuration() {
		return duration;
	}

	/** @return android.provider.CallLog.Calls INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE */
	public int getType() {
		return type;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	public boolean isLocalHangup() {
		return localHangup;
	}
}
