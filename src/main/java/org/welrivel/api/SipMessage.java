/*
 * Wraps one row of the messages table as an immutable object read from a Cursor. It also holds the
 * column names and content URIs that ABTOSipService uses to insert and update those rows.
 * initializeSipManagerAuthority must run before MESSAGE_URI or MESSAGE_ID_URI_BASE is used,
 * because both stay null until then.
 */
package org.welrivel.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** A stored text message (row of the messages table). */
public class SipMessage {
	/**
	 * Both are null until initializeSipManagerAuthority runs; the ID base ends in a slash so a row
	 * id can be appended to it.
	 */
	public static Uri MESSAGE_URI, MESSAGE_ID_URI_BASE;

	public static final String FIELD_SENDER = "sender", FIELD_FULL_SENDER = "full_sender", FIELD_RECEIVER = "receiver",
			FIELD_CONTACT = "contact", FIELD_BODY = "body", FIELD_MIME_TYPE = "mime", FIELD_DATE = "date",
			FIELD_READ = "read", FIELD_STATUS = "status", FIELD_TYPE = "type";
	/**
	 * Values of the type column: the service writes INBOX for received messages and SENT for
	 * outgoing ones.
	 */
	public static final int MESSAGE_TYPE_INBOX = 1, MESSAGE_TYPE_SENT = 2;
	/** Status while sending; afterwards the status holds the SIP final code. */
	public static final int STATUS_PENDING = -1;

	private final long id, date;
	private final String from, fullFrom, to, contact, body, mimeType;
	private final boolean read;
	private final int status, type;

	/** Sets the authority and builds the message URIs. */
	public static void initializeSipManagerAuthority(Context ctx) {
		// Runs first so that SipManager.AUTHORITY is set before the URIs below are built from it.
		SipManager.initializeSipManagerAuthority(ctx);
		MESSAGE_URI = Uri.parse("content://" + SipManager.AUTHORITY + "/messages");
		MESSAGE_ID_URI_BASE = Uri.parse("content://" + SipManager.AUTHORITY + "/messages/");
	}

	/** Reads the cursor's current row (all columns). */
	public SipMessage(Cursor c) {
		// Every column read here must be in the cursor's projection, because the constructor
		// checks none of them for presence.
		id = c.getLong(c.getColumnIndex("_id"));
		from = c.getString(c.getColumnIndex(FIELD_SENDER));
		fullFrom = c.getString(c.getColumnIndex(FIELD_FULL_SENDER));
		to = c.getString(c.getColumnIndex(FIELD_RECEIVER));
		contact = c.getString(c.getColumnIndex(FIELD_CONTACT));
		body = c.getString(c.getColumnIndex(FIELD_BODY));
		mimeType = c.getString(c.getColumnIndex(FIELD_MIME_TYPE));
		date = c.getLong(c.getColumnIndex(FIELD_DATE));
		read = c.getInt(c.getColumnIndex(FIELD_READ)) != 0;
		status = c.getInt(c.getColumnIndex(FIELD_STATUS));
		type = c.getInt(c.getColumnIndex(FIELD_TYPE));
	}

	public long getId() {
		return id;
	}

	public String getFrom() {
		return from;
	}

	public String getFullFrom() {
		return fullFrom;
	}

	public String getTo() {
		return to;
	}

	public String getContact() {
		return contact;
	}

	public String getBody() {
		return body;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getDate() {
		return date;
	}

	public boolean isRead() {
		return read;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return "SipMessage " + id + " " + from + " -> " + to + " [" + body + "]";
	}
}
