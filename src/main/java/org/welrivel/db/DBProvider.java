/*
 * Stores accounts, account states, call logs and messages in four SQLite tables behind the
 * ContentProvider interface. onCreate must be called first: it sets the authority, registers two
 * URI patterns per table and creates the open helper, and every other method depends on the
 * matcher and the helper. Each operation maps its URI to a match code; the code halved picks the
 * table, and its parity says list or single row. For item URIs, an _id condition is put before the
 * selection and the last path segment before the arguments.
 */
package org.welrivel.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;

/**
 * SQLite store of accounts, account states, call logs and messages. Built with new and used directly,
 * never attached or reached through a ContentResolver, so it keeps its own Context.
 */
public class DBProvider extends ContentProvider {
	/**
	 * The same array as SipProfile.FULL_PROJECTION, not a copy.
	 */
	public static final String[] ACCOUNT_FULL_PROJECTION = SipProfile.FULL_PROJECTION;

	/** Match code of a table's list URI is 2 * index, of its item URI 2 * index + 1. */
	private static final String[] TABLES = {"accounts", "accounts_status", "calllogs", "messages"};
	/**
	 * One statement per entry of TABLES, in the same order; they run only when the database file
	 * is first created.
	 */
	private static final String[] CREATE = {
			"CREATE TABLE accounts(_id INTEGER PRIMARY KEY AUTOINCREMENT,display_name TEXT,wizard TEXT,acc_id TEXT,"
					+ "reg_uri TEXT,realm TEXT,username TEXT,data TEXT,scheme TEXT,contactDetails TEXT,contactDetailsUri TEXT,"
					+ "proxy TEXT,transport INTEGER,reg_timeout INTEGER,datatype INTEGER,contact_rewrite_method INTEGER,"
					+ "use_srtp INTEGER,vid_out_auto_transmit INTEGER,active INTEGER,allow_contact_rewrite INTEGER,"
					+ "allow_via_rewrite INTEGER,mwi_enabled INTEGER,use_rfc5626 INTEGER)",
			"CREATE TABLE accounts_status(_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id INTEGER,pjsua_id INTEGER,"
					+ "active INTEGER,status_code INTEGER,status_text TEXT,expires INTEGER)",
			"CREATE TABLE calllogs(_id INTEGER PRIMARY KEY AUTOINCREMENT,account_id TEXT,number TEXT,date INTEGER,"
					+ "duration INTEGER,type INTEGER,status_code INTEGER,status_text TEXT,is_local_hangup INTEGER DEFAULT 0)",
			"CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT,sender TEXT,full_sender TEXT,receiver TEXT,"
					+ "contact TEXT,body TEXT,mime TEXT,date INTEGER,read INTEGER DEFAULT 0,status INTEGER,type INTEGER)"};

	private final Context context;
	private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Null until onCreate runs, and every operation below uses it.
	 */
	private SQLiteOpenHelper helper;

	public DBProvider(Context context) {
		this.context = context;
	}

	@Override
	public boolean onCreate() {
		// Both calls set SipManager.AUTHORITY, which the matcher registration below depends on.
		SipProfile.initializeSipManagerAuthority(context);
		SipMessage.initializeSipManagerAuthority(context);
		for (int i = 0; i < TABLES.length; i++) {
			matcher.addURI(SipManager.AUTHORITY, TABLES[i], 2 * i);
			matcher.addURI(SipManager.AUTHORITY, TABLES[i] + "/*", 2 * i + 1);
		}
		// Version 1 with an empty onUpgrade, so changing CREATE does not alter a database file
		// that already exists.
		helper = new SQLiteOpenHelper(context, "welrivel.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : CREATE) db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Call logs come newest first, messages oldest first; "query_limit" limits the rows. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int m = match(uri);
		// The default order applies only to codes 4 and 5 (calllogs) and 6 and 7 (messages);
		// accounts keep SQLite's order unless the caller sorts.
		if (sortOrder == null && m >= 4) sortOrder = m < 6 ? "date DESC,_id DESC" : "date ASC,_id ASC";
		String limit = uri.getQueryParameter("query_limit");
		// A negative limit such as "-1" is dropped, which leaves the query unbounded.
		if (limit != null && limit.startsWith("-")) limit = null;
		// Each call asks the helper for the database, and the helper caches it after the first
		// open.
		return helper.getReadableDatabase().query(TABLES[m / 2], projection, where(m, selection),
				args(m, uri, selectionArgs), null, null, sortOrder, limit);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int m = match(uri);
		long id = helper.getWritableDatabase().insert(TABLES[m / 2], null, values);
		return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://" + SipManager.AUTHORITY + "/" + TABLES[m / 2]), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int m = match(uri);
		return helper.getWritableDatabase().update(TABLES[m / 2], values, where(m, selection), args(m, uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int m = match(uri);
		return helper.getWritableDatabase().delete(TABLES[m / 2], where(m, selection), args(m, uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		int m = match(uri);
		// For example, code 5 gives vnd.android.cursor.item/<authority>.calllogs.
		return (m % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + SipManager.AUTHORITY + "." + TABLES[m / 2];
	}

	private int match(Uri uri) {
		int m = matcher.match(uri);
		// For every operation, an unknown URI throws instead of returning null or 0.
		if (m < 0) throw new IllegalArgumentException("Unknown URI " + uri);
		return m;
	}

	/** Item URIs select their row: "_id=?" goes before the caller's selection. */
	private static String where(int m, String selection) {
		if (m % 2 == 0) return selection;
		// The caller's selection is put in parentheses so that an OR inside it cannot escape the
		// id condition.
		return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] args(int m, Uri uri, String[] selectionArgs) {
		if (m % 2 == 0) return selectionArgs;
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] a = new String[n + 1];
		// The id comes from the last path segment and fills the leading _id=? placeholder.
		a[0] = uri.getLastPathSegment();
		if (n > 0) System.arraycopy(selectionArgs, 0, a, 1, n);
		return a;
	}
}
