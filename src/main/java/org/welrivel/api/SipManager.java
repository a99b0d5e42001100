package org.welrivel.api;

import android.content.Context;
import android.net.Uri;

/** Authority of the SDK's database, call-log URIs and column names. */
public final class SipManager {
	public static String AUTHORITY;
	public static Uri CALLLOG_URI, CALLLOG_ID_URI_BASE;

	public static final String CALLLOG_ACCOUNT_ID = "account_id", CALLLOG_NUMBER = "number", CALLLOG_DATE = "date",
			CALLLOG_DURATION = "duration", CALLLOG_TYPE = "type", CALLLOG_STATUS_CODE = "status_code",
			CALLLOG_STATUS_TEXT = "status_text", CALLLOG_LOCAL_HANGUP = "is_local_hangup";

	/** Presence states; the ordinal travels over AIDL. */
	public enum PresenceStatus { UNKNOWN, ONLINE, OFFLINE, BUSY, AWAY }

	/** Sets AUTHORITY from the package name and builds the call-log URIs. */
	public static void initializeSipManagerAuthority(Context ctx) {
		AUTHORITY = ctx.getPackageName() + ".welrivel.db";
		CALLLOG_URI = Uri.parse("content://" + AUTHORITY + "/calllogs");
		CALLLOG_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/calllogs/");
	}
}
