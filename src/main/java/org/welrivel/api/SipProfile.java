/*
 * Represents one SIP account and moves it between public fields and the accounts table. The Cursor
 * constructor fills fields from whichever columns a query returned, and getDbContentValues turns
 * the fields back into a row for insert or update. getProfileFromDbId looks an account up through
 * the application's content provider and sets up the URIs on first use. The str and num helpers
 * let a missing column keep the field's default, so partial projections work.
 */
package org.welrivel.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.welrivel.sdk.AbtoApplicationInterface;

/** A SIP account (row of the accounts table). Column name = field name, except _id (id) and proxy (proxies). */
public class SipProfile {
	public static Uri ACCOUNT_URI, ACCOUNT_ID_URI_BASE, ACCOUNT_STATUS_URI, ACCOUNT_STATUS_ID_URI_BASE;
	/**
	 * Column list in table order; DBProvider exposes this same array as ACCOUNT_FULL_PROJECTION,
	 * and the service queries accounts with it.
	 */
	public static final String[] FULL_PROJECTION = {"_id", "display_name", "wizard", "acc_id", "reg_uri", "realm",
			"username", "data", "scheme", "contactDetails", "contactDetailsUri", "proxy", "transport", "reg_timeout",
			"datatype", "contact_rewrite_method", "use_srtp", "vid_out_auto_transmit", "active", "allow_contact_rewrite",
			"allow_via_rewrite", "mwi_enabled", "use_rfc5626"};

	/**
	 * -1 means the account has no row yet; the Cursor constructor overwrites it from _id when that
	 * column is present.
	 */
	public long id = -1;
	public String display_name, wizard, acc_id, reg_uri, realm, username, data, scheme, contactDetails, contactDetailsUri;
	/**
	 * Stored joined with '|' in the proxy column; the service passes only the first entry to the
	 * stack.
	 */
	public String[] proxies;
	/**
	 * Boxed so that a NULL transport column stays null instead of becoming 0.
	 */
	public Integer transport;
	public int reg_timeout, datatype, contact_rewrite_method, use_srtp, vid_out_auto_transmit;
	public boolean active = true, allow_contact_rewrite, allow_via_rewrite, mwi_enabled, use_rfc5626;

	/** Sets the authority and builds the account URIs. */
	public static void initializeSipManagerAuthority(Context ctx) {
		SipManager.initializeSipManagerAuthority(ctx);
		String base = "content://" + SipManager.AUTHORITY + "/";
		ACCOUNT_URI = Uri.parse(base + "accounts");
		ACCOUNT_ID_URI_BASE = Uri.parse(base + "accounts/");
		ACCOUNT_STATUS_URI = Uri.parse(base + "accounts_status");
		ACCOUNT_STATUS_ID_URI_BASE = Uri.parse(base + "accounts_status/");
	}

	/** The stored account with this database id, or null. */
	public static SipProfile getProfileFromDbId(Context ctx, long id, String[] projection) {
		// Lazy setup for a caller that queries before anything has initialized the URIs.
		if (ACCOUNT_ID_URI_BASE == null) initializeSipManagerAuthority(ctx);
		// The provider comes from the application class, which must implement
		// AbtoApplicationInterface or the cast throws ClassCastException.
		Cursor c = ((AbtoApplicationInterface) ctx.getApplicationContext()).getContentProvider()
				.query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, id), projection, null, null, null);
		if (c == null) return null;
		try {
			// Only the first matching row is read, and an empty result gives null; the finally
			// block closes the cursor on both paths.
			return c.moveToFirst() ? new SipProfile(c) : null;
		} finally {
			c.close();
		}
	}

	public SipProfile() {
	}

	/** Reads the columns present in the cursor's current row; the others keep their defaults. */
	public SipProfile(Cursor c) {
		// Each field is given its own initializer as the fallback, so a column absent from the
		// projection leaves the default; for example, id stays -1.
		id = num(c, "_id", id);
		display_name = str(c, "display_name", display_name);
		wizard = str(c, "wizard", wizard);
		acc_id = str(c, "acc_id", acc_id);
		reg_uri = str(c, "reg_uri", reg_uri);
		realm = str(c, "realm", realm);
		username = str(c, "username", username);
		data = str(c, "data", data);
		scheme = str(c, "scheme", scheme);
		contactDetails = str(c, "contactDetails", contactDetails);
		contactDetailsUri = str(c, "contactDetailsUri", contactDetailsUri);
		String p = str(c, "proxy", null);
		// An empty or absent proxy column leaves proxies null; "a|b" becomes {"a", "b"}.
		if (p != null && !p.isEmpty()) proxies = p.split("\\|");
		int i = c.getColumnIndex("transport");
		// Checked by hand rather than through num so that a NULL column keeps transport null.
		if (i >= 0 && !c.isNull(i)) transport = c.getInt(i);
		reg_timeout = (int) num(c, "reg_timeout", reg_timeout);
		datatype = (int) num(c, "datatype", datatype);
		contact_rewrite_method = (int) num(c, "contact_rewrite_method", contact_rewrite_method);
		use_srtp = (int) num(c, "use_srtp", use_srtp);
		vid_out_auto_transmit = (int) num(c, "vid_out_auto_transmit", vid_out_auto_transmit);
		// active falls back to its initializer, true, while the four flags below fall back to
		// false.
		active = num(c, "active", active ? 1 : 0) != 0;
		allow_contact_rewrite = num(c, "allow_contact_rewrite", 0) != 0;
		allow_via_rewrite = num(c, "allow_via_rewrite", 0) != 0;
		mwi_enabled = num(c, "mwi_enabled", 0) != 0;
		use_rfc5626 = num(c, "use_rfc5626", 0) != 0;
	}

	private static String str(Cursor c, String col, String def) {
		int i = c.getColumnIndex(col);
		return i < 0 ? def : c.getString(i);
	}

	private static long num(Cursor c, String col, long def) {
		int i = c.getColumnIndex(col);
		// A NULL value is treated like a missing column and also yields def.
		return i < 0 || c.isNull(i) ? def : c.getLong(i);
	}

	/** Every column but _id. */
	public ContentValues getDbContentValues() {
		ContentValues v = new ContentValues();
		v.put("display_name", display_name);
		v.put("wizard", wizard);
		v.put("acc_id", acc_id);
		v.put("reg_uri", reg_uri);
		v.put("realm", realm);
		v.put("username", username);
		v.put("data", data);
		v.put("scheme", scheme);
		v.put("contactDetails", contactDetails);
		v.put("contactDetailsUri", contactDetailsUri);
		// Inverse of the split in the Cursor constructor; null proxies are stored as NULL.
		v.put("proxy", proxies == null ? null : String.join("|", proxies));
		v.put("transport", transport);
		v.put("reg_timeout", reg_timeout);
		v.put("datatype", datatype);
		v.put("contact_rewrite_method", contact_rewrite_method);
		v.put("use_srtp", use_srtp);
		v.put("vid_out_auto_transmit", vid_out_auto_transmit);
		v.put("active", active ? 1 : 0);
		v.put("allow_contact_rewrite", allow_contact_rewrite ? 1 : 0);
		v.put("allow_via_rewrite", allow_via_rewrite ? 1 : 0);
		v.put("mwi_enabled", mwi_enabled ? 1 : 0);
		v.put("use_rfc5626", use_rfc5626 ? 1 : 0);
		return v;
	}

	/** host[:port] of reg_uri, e.g. "sip:host:5070" gives "host:5070". */
	public String getSipDomain() {
		// Delegates to SipUri, which yields "" for a null or unparseable reg_uri.
		return SipUri.parseSipUri(reg_uri).domain;
	}
}
