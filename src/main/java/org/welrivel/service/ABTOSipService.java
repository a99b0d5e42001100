/*
 * Runs the pjsua SIP stack inside an Android service and connects it to clients. Calls through the
 * ISipService binder drive the stack. Stack callbacks update the in-memory calls map and write
 * account-status, call-log and message rows through the application's content provider, then go
 * out as Message events to every added Messenger. Stack start and stop are synchronized so they
 * never overlap, and the accounts and dbIds maps translate between database ids and stack account
 * ids. Events sent before any Messenger is added reach nobody.
 */
package org.welrivel.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.CallLog.Calls;
import android.view.KeyEvent;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.MediaState;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipProfileState;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.Callback;
import org.welrivel.jni.HookSipMessagesCallback;
import org.welrivel.jni.pj_str_t;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsua_acc_config;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnInitializeListener.InitializeState;
import org.welrivel.sdk.OnRemoteAlertingListener;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.codec.Codec;

/**
 * The SIP service: runs the SIP stack, keeps the accounts, calls and messages, and sends the stack's
 * events to every Messenger that AbtoPhone hands in.
 */
public class ABTOSipService extends Service {
	private static final String THIS_FILE = "ABTOSipService";
	/**
	 * The id passed to startForeground with the notification the caller supplies.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * A CopyOnWriteArrayList lets send drop a dead Messenger while it iterates, and lets binder
	 * threads add Messengers at the same time.
	 */
	private final List<Messenger> messengers = new CopyOnWriteArrayList<Messenger>();
	/**
	 * A single thread, so a queued startStack and the follow-up task of sipStop run in the order
	 * they were submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/** Database id of each account in the stack, and the other way round (kept after removal, for late events). */
	private final Map<Long, Integer> accounts = new ConcurrentHashMap<Long, Integer>();
	/**
	 * Maps a stack account id to its database id; dbId returns -1 for an id that is not here.
	 */
	private final Map<Integer, Long> dbIds = new ConcurrentHashMap<Integer, Long>();
	/**
	 * Call sessions keyed by stack call id; ended ones stay until session() replaces them.
	 */
	private final Map<Integer, SipCallSession> calls = new ConcurrentHashMap<Integer, SipCallSession>();
	/**
	 * The stack player id for each call id, so playback can be stopped on request or when the call
	 * ends.
	 */
	private final Map<Integer, Integer> players = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * The stack recorder id for each call id, released the same way as the players.
	 */
	private final Map<Integer, Integer> recorders = new ConcurrentHashMap<Integer, Integer>();
	/**
	 * volatile because isCreated reads it from binder threads without taking the lock.
	 */
	private volatile boolean created = false;
	/**
	 * The stack transport id from transport_create, given to every account added afterwards.
	 */
	private int transportId = -1;
	private AbtoPhoneCfg cfg;
	private AudioManager audio;
	private HookSipMessagesCallback hook;

	@Override
	public void onCreate() {
		super.onCreate();
		// The URIs must exist before any provider call here or in the callbacks.
		SipProfile.initializeSipManagerAuthority(this);
		SipMessage.initializeSipManagerAuthority(this);
		cfg = new AbtoPhoneCfg(this);
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes when the system restarts a sticky service, and the stack is not
		// started in that case.
		if (intent == null) {
			return START_STICKY;
		}
		// A Notification extra moves the service to the foreground, and it also makes the return
		// value START_STICKY.
		Notification notification = intent.getParcelableExtra("SERVICE_START_FOREGROUND");
		if (notification != null) {
			startForeground(NOTIFICATION_ID, notification);
		}
		if (intent.getBooleanExtra("startSip", false)) {
			// Queued on the executor so the stack start does not run on the thread that delivered
			// the intent.
			executor.execute(this::startStack);
		}
		boolean sticky = notification != null || intent.getBooleanExtra("SERVICE_START_STICKY", false);
		return sticky ? START_STICKY : START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(networkReceiver);
		// The stack is stopped on this thread before the executor shuts down, and tasks already
		// queued still run after shutdown.
		stopStack();
		executor.shutdown();
		super.onDestroy();
	}

	/** Starts the stack with the transport, port, user agent and codecs of the settings, then reports. */
	private synchronized void startStack() {
		// A start while the stack is already created skips setup and only reports SUCCESS again.
		if (!created) {
			int[] id = new int[1];
			int status = pjsua.create();
			if (status == pjsua.PJ_SUCCESS) {
				// Each step runs only when the previous one returned PJ_SUCCESS, so status ends up
				// holding the first failure.
				status = pjsua.init(callback, cfg.getUserAgent(), cfg.getRtpPort(),
						new PreferencesWrapper(this).getPreferenceStringValue("video_capture_size"), cfg.isUseZRTP());
			}
			if (status == pjsua.PJ_SUCCESS) {
				status = pjsua.transport_create(cfg.getSignalingTransport().getValue(), cfg.getSipPort(), id);
			}
			if (status == pjsua.PJ_SUCCESS) {
				String band = cfg.getCodecType();
				for (Codec codec : Codec.values()) {
					// Every codec gets its priority for the configured band, and CODEC_WB is used
					// when no band is set.
					pjsua.codec_set_priority(codec.getName(), cfg.getCodecPriority(codec, band != null ? band : AbtoPhoneCfg.CODEC_WB, (short) 0));
				}
				status = pjsua.start();
			}
			// On any failure the stack is destroyed and FAIL is sent with the error text; created
			// stays false, so a later start tries again.
			if (status != pjsua.PJ_SUCCESS) {
				String reason = pjsua.strerror(status);
				Log.e(THIS_FILE, "Stack start failed: " + reason);
				pjsua.destroy();
				sendInitState(InitializeState.FAIL, reason);
				return;
			}
			transportId = id[0];
			// The hook is created only after a successful start, and stopStack deletes it.
			hook = new MessagesHook();
			created = true;
		}
		sendInitState(InitializeState.SUCCESS, "Initialization success");
	}

	/** Unregisters the accounts and stops the stack; returns the database ids of the accounts it had. */
	private synchronized List<Long> stopStack() {
		// Copied before the loop, because removeAccount takes each entry out of the map.
		List<Long> ids = new ArrayList<Long>(accounts.keySet());
		// When the stack is not running, the ids are still returned but nothing is removed.
		if (created) {
			for (long id : ids) {
				removeAccount(id);
			}
			hook.delete();
			pjsua.destroy();
			created = false;
		}
		return ids;
	}

	private void sendInitState(InitializeState state, String message) {
		// The state is sent as its int value under init_state, next to the message text.
		send(AbtoPhone.ON_INITIALIZE, bundle("init_state", state.getValue(), "message", message));
	}

	/** Sends one event to every kept Messenger; one that is gone is dropped. */
	private void send(int what, Bundle data) {
		for (Messenger messenger : messengers) {
			// Each Messenger gets a fresh Message, and all of them share the same Bundle.
			Message msg = Message.obtain(null, what);
			msg.setData(data);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				// A RemoteException means the receiving side is gone; dropping the Messenger makes
				// later sends skip it.
				messengers.remove(messenger);
			}
		}
	}

	/** A Bundle from key, value pairs; Integer, Long and Boolean values keep their type, others become text. */
	private static Bundle bundle(Object... keyValues) {
		Bundle b = new Bundle();
		// Arguments alternate key, value; for example, bundle("a", 1, "b", 2L) puts an int under
		// "a" and a long under "b".
		for (int i = 0; i < keyValues.length; i += 2) {
			String key = (String) keyValues[i];
			Object value = keyValues[i + 1];
			if (value instanceof Integer) {
				b.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				b.putLong(key, (Long) value);
			} else if (value instanceof Boolean) {
				b.putBoolean(key, (Boolean) value);
			} else {
				// Any other type is stored through toString, and a null value is stored as a null
				// string.
				b.putString(key, value == null ? null : value.toString());
			}
		}
		return b;
	}

	private ContentProvider provider() {
		// The application class must implement AbtoApplicationInterface, or the cast fails.
		return ((AbtoApplicationInterface) getApplicationContext()).getContentProvider();
	}

	private SipProfile profile(long accountId) {
		return SipProfile.getProfileFromDbId(this, accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
	}

	private long dbId(int accId) {
		Long id = dbIds.get(accId);
		// Gives -1 for a stack id that was never added.
		return id == null ? -1 : id;
	}

	/** The stack id of an account; an unknown database id gives the first account in the stack. */
	private int stackId(long accountId) {
		// For example, with accounts {5→0, 7→1}, stackId(9) returns 0 or 1, and with no accounts
		// it returns -1.
		Integer id = accounts.get(accountId);
		if (id == null && !accounts.isEmpty()) {
			id = accounts.values().iterator().next();
		}
		return id == null ? -1 : id;
	}

	// ---- accounts ----

	private void addAllAccounts() {
		// Only rows stored with active=1 are added.
		Cursor c = provider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, "active=?", new String[]{"1"}, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				// Each row goes through addAccount, so an account already in the stack only
				// re-registers.
				addAccount(new SipProfile(c));
			}
		} finally {
			c.close();
		}
	}

	/** Adds an account to the stack, which registers it at once unless it is a LOCAL one; one already there registers again. */
	private void addAccount(SipProfile account) {
		Integer existing = accounts.get(account.id);
		if (existing != null) {
			pjsua.acc_set_registration(existing, true);
			return;
		}
		pjsua_acc_config acc = new pjsua_acc_config();
		acc.id = account.acc_id;
		acc.reg_uri = "LOCAL".equals(account.wizard) ? null : account.reg_uri;
		// Only the first proxy is passed on; a null or empty list gives no proxy.
		acc.proxy = account.proxies != null && account.proxies.length > 0 ? account.proxies[0] : null;
		acc.cred_realm = account.realm;
		acc.cred_username = account.username;
		acc.cred_data = account.data;
		acc.reg_timeout = account.reg_timeout;
		acc.mwi_enabled = account.mwi_enabled;
		acc.reg_headers = cfg.getRegisterHeaders();
		acc.contact_params = account.contactDetails;
		acc.contact_uri_params = account.contactDetailsUri;
		// Every account uses the single transport from startStack; transportId is still -1 if no
		// start has succeeded.
		acc.transport_id = transportId;
		int[] id = new int[1];
		// On failure neither map changes, so the account stays unknown to the service.
		if (pjsua.acc_add(acc, true, id) != pjsua.PJ_SUCCESS) {
			Log.e(THIS_FILE, "Cannot add account " + account.acc_id);
			return;
		}
		// The maps are filled before saveStatus, because saveStatus reads accounts to write
		// pjsua_id and active=1.
		dbIds.put(id[0], account.id);
		accounts.put(account.id, id[0]);
		saveStatus(account.id, 0, "", 0);
	}

	private void removeAccount(long accountId) {
		// Taking the entry out of accounts first makes saveStatus write pjsua_id -1 and active 0,
		// while dbIds keeps its entry.
		Integer id = accounts.remove(accountId);
		if (id != null) {
			pjsua.acc_del(id);
			saveStatus(accountId, 0, "", 0);
		}
	}

	/** Writes the account's accounts_status row. */
	private void saveStatus(long accountId, int code, String text, int expires) {
		ContentValues v = new ContentValues();
		v.put("account_id", accountId);
		// pjsua_id and active follow the accounts map, so they show whether the account is in the
		// stack at the moment of writing.
		v.put("pjsua_id", accounts.containsKey(accountId) ? accounts.get(accountId) : -1);
		v.put("active", accounts.containsKey(accountId) ? 1 : 0);
		v.put("status_code", code);
		v.put("status_text", text);
		v.put("expires", expires);
		String[] args = new String[]{String.valueOf(accountId)};
		// Tries an update first and inserts only when no row matched, so an account gets its row
		// on the first status write and reuses it afterwards.
		if (provider().update(SipProfile.ACCOUNT_STATUS_URI, v, "account_id=?", args) == 0) {
			provider().insert(SipProfile.ACCOUNT_STATUS_URI, v);
		}
	}

	// ---- calls ----

	/**
	 * Completes a destination from the account as AbtoPhone.callXfer does: scheme, domain and a non-UDP
	 * transport. One that does not parse is left as it is, for the stack to refuse.
	 */
	private static String completeUri(String destination, SipProfile account) {
		// For example, "100" with reg_uri "sip:host:5070" and a UDP account becomes
		// "sip:100@host:5070".
		SipUri.ParsedSipContactInfos uri = SipUri.parseSipContact(destination);
		// Nothing is completed when there is no account or the destination parsed to nothing.
		if (account == null || uri.userName.equals("") && uri.domain.equals("")) {
			return destination;
		}
		if (uri.scheme.equals("")) {
			uri.scheme = SipUri.parseSipUri(account.reg_uri).scheme;
		}
		if (uri.domain.equals("")) {
			uri.domain = account.getSipDomain();
		}
		// A destination that already names a transport keeps it.
		if (uri.transport.equals("") && account.transport != AbtoPhoneCfg.SignalingTransportType.UDP.getValue()) {
			uri.transport = AbtoPhoneCfg.SignalingTransportType.getTypeByValue(account.transport).toString();
		}
		// Rebuilt without the display name, so a quoted name in the destination is dropped.
		return uri.toString(false);
	}

	/** The call's session, made when the call is new; a new call replaces the ended ones. */
	private SipCallSession session(int callId) {
		SipCallSession s = calls.get(callId);
		// An ended session under the same id counts as absent, so a reused call id starts with a
		// fresh session.
		if (s == null || s.afterEnded) {
			// Clears every ended session, not only the one for this id, before adding the new
			// session.
			calls.values().removeIf(c -> c.afterEnded);
			s = new SipCallSession();
			s.callId = callId;
			// Left at -1 for the caller to fill with the database id.
			s.accId = -1;
			// callStart is the creation time, and writeCallLog stores it as the log date.
			s.callStart = System.currentTimeMillis();
			calls.put(callId, s);
		}
		return s;
	}

	private int makeCall(String callee, long accountId, boolean video) {
		SipProfile account = profile(accountId);
		String uri = completeUri(callee, account);
		// An unknown accountId falls back as stackId describes; the result is -1 only when no
		// account is in the stack.
		int accId = stackId(accountId);
		int[] id = new int[1];
		// With no account, status -1 is reported as the error code together with the text "No
		// account".
		int status = accId < 0 ? -1 : pjsua.call_make_call(accId, uri, video, id);
		if (status != pjsua.PJ_SUCCESS) {
			String reason = accId < 0 ? "No account" : pjsua.strerror(status);
			send(AbtoPhone.ON_CALL_ERROR, bundle(AbtoPhone.REMOTE_CONTACT, callee, AbtoPhone.CODE, status, AbtoPhone.MESSAGE, reason));
			return AbtoPhone.INVALID_CALL_ID;
		}
		// The session is created only after the stack has accepted the call, keyed by the stack's
		// call id.
		SipCallSession s = session(id[0]);
		// Converted back to a database id, which can differ from accountId after the fallback.
		s.accId = dbId(accId);
		s.remoteContact = uri;
		return id[0];
	}

	/** Writes the ended call's calllogs row and returns its id. */
	private long writeCallLog(SipCallSession s) {
		// When the call's account is unknown, "" is stored as account_id.
		SipProfile account = profile(s.accId);
		ContentValues v = new ContentValues();
		v.put(SipManager.CALLLOG_ACCOUNT_ID, account != null ? account.acc_id : "");
		v.put(SipManager.CALLLOG_NUMBER, s.remoteContact);
		v.put(SipManager.CALLLOG_DATE, s.callStart);
		// Seconds from confirmation until now; for example, a call connected at 10000 ms and
		// logged at 73500 ms gets 63, and a call that never connected gets 0.
		v.put(SipManager.CALLLOG_DURATION, s.connectStart > 0 ? (System.currentTimeMillis() - s.connectStart) / 1000 : 0);
		// Outgoing calls are always OUTGOING_TYPE; incoming calls are INCOMING_TYPE if they
		// connected and MISSED_TYPE if not.
		v.put(SipManager.CALLLOG_TYPE, !s.incoming ? Calls.OUTGOING_TYPE : s.connectStart > 0 ? Calls.INCOMING_TYPE : Calls.MISSED_TYPE);
		v.put(SipManager.CALLLOG_STATUS_CODE, s.lastStatusCode);
		v.put(SipManager.CALLLOG_STATUS_TEXT, s.lastStatusText);
		v.put(SipManager.CALLLOG_LOCAL_HANGUP, 0);
		// parseId reads the trailing row id of the URI that DBProvider.insert returns.
		return ContentUris.parseId(provider().insert(SipManager.CALLLOG_URI, v));
	}

	/** Maps an Android key code (KeyEvent.KEYCODE_0 .. KEYCODE_POUND, A .. D, F) to its DTMF digit. */
	private static char dtmfDigit(int keyCode) {
		// Relies on KEYCODE_0..9 and KEYCODE_A..D being consecutive; for example, KEYCODE_7 gives
		// '7' and KEYCODE_C gives 'C'.
		if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
			return (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
		}
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_D) {
			return (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
		}
		// Any other key code gives char 0.
		return keyCode == KeyEvent.KEYCODE_STAR ? '*' : keyCode == KeyEvent.KEYCODE_POUND ? '#' : keyCode == KeyEvent.KEYCODE_F ? 'F' : 0;
	}

	private void stopPlayer(int callId) {
		// remove makes a second stop for the same call do nothing.
		Integer player = players.remove(callId);
		if (player != null) {
			pjsua.player_destroy(player);
		}
	}

	private void stopRecorder(int callId) {
		Integer recorder = recorders.remove(callId);
		if (recorder != null) {
			pjsua.recorder_destroy(recorder);
		}
	}

	// ---- messages ----

	private void sendMessage(String text, String to, long accountId) {
		// The row is stored as pending before sending, so its id can go with the request to
		// im_send and come back in on_pager_status.
		SipProfile account = profile(accountId);
		String uri = completeUri(to, account);
		ContentValues v = new ContentValues();
		v.put(SipMessage.FIELD_SENDER, account != null ? account.acc_id : "");
		v.put(SipMessage.FIELD_FULL_SENDER, account != null ? account.acc_id : "");
		// The receiver is stored inside angle brackets, and the contact without them.
		v.put(SipMessage.FIELD_RECEIVER, "<" + uri + ">");
		v.put(SipMessage.FIELD_CONTACT, uri);
		v.put(SipMessage.FIELD_BODY, text);
		v.put(SipMessage.FIELD_MIME_TYPE, "text/plain");
		v.put(SipMessage.FIELD_DATE, System.currentTimeMillis());
		v.put(SipMessage.FIELD_READ, 1);
		v.put(SipMessage.FIELD_STATUS, SipMessage.STATUS_PENDING);
		v.put(SipMessage.FIELD_TYPE, SipMessage.MESSAGE_TYPE_SENT);
		long rowId = ContentUris.parseId(provider().insert(SipMessage.MESSAGE_URI, v));
		int accId = stackId(accountId);
		// The status is -1 only when no account is in the stack; see stackId.
		int status = accId < 0 ? -1 : pjsua.im_send(accId, uri, "text/plain", text, rowId);
		if (status != pjsua.PJ_SUCCESS) {
			// A local failure goes through the same status callback with code 500, so the row's
			// status becomes 500 and ON_PAGER_STATUS is still sent.
			callback.on_pager_status(rowId, uri, text, 500, accId < 0 ? "No account" : pjsua.strerror(status));
		}
	}

	// ---- static video entry points, called by AbtoPhone's window callbacks ----

	public static void startVideoPreview(int windowId, boolean start, Surface surface) {
		// Goes straight to the stack and needs no service instance or state.
		pjsua.vid_preview_start(windowId, start, surface);
	}

	public static void setVideoWindow(int windowId, Surface surface) {
		pjsua.vid_win_set_surface(windowId, surface);
	}

	/** No frame is ever decoded by the media stand-in, so nothing is copied and the Rect is empty. */
	public static Rect getRawVideoFrame(int callId, boolean isCapturer, long pointer, int size) {
		return new Rect();
	}

	public static Rect getRawVideoFrameSize(int callId, boolean isCapturer) {
		// The stack returns width and height as a two-element array, and the Rect spans from 0,0
		// to width,height.
		int[] size = pjsua.vid_get_frame_size(callId, isCapturer);
		return new Rect(0, 0, size[0], size[1]);
	}

	// ---- stack events ----

	private final Callback callback = new Callback() {
		@Override
		public void on_reg_state(int accId, int code, String reason, int expires) {
			// An unknown stack id writes its status row under account_id -1.
			long id = dbId(accId);
			saveStatus(id, code, reason, expires);
			// Any 2xx counts as success: a positive expires means registered and 0 means
			// unregistered, as with 200 and expires 0 after an unregister.
			if (code / 100 == 2) {
				send(expires > 0 ? AbtoPhone.ON_REGISTERED : AbtoPhone.ON_UNREGISTERED, bundle(AbtoPhone.ACCOUNT_ID, id));
			} else {
				send(AbtoPhone.ON_REGISTRATION_FAILED, bundle(AbtoPhone.ACCOUNT_ID, id, AbtoPhone.STATUS_CODE, code, AbtoPhone.STATUS_TEXT, reason));
			}
		}

		@Override
		public void on_incoming_call(int accId, int callId, String remoteContact, String packet) {
			// session() makes a fresh session for a new call id and replaces any ended one.
			SipCallSession s = session(callId);
			s.incoming = true;
			s.accId = dbId(accId);
			s.remoteContact = remoteContact;
			s.callState = pjsua.PJSIP_INV_STATE_INCOMING;
			send(AbtoPhone.INCOMING, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.ACCOUNT_ID, s.accId,
					AbtoPhone.REMOTE_CONTACT, remoteContact, AbtoPhone.SIP_PACKET, packet));
			// Sends the RINGING provisional answer at once; the final answer comes later through
			// the binder's answer().
			pjsua.call_answer(callId, OnRemoteAlertingListener.RINGING, null, false);
		}

		@Override
		public void on_call_state(int callId, int state, int code, String reason, String packet) {
			SipCallSession s = session(callId);
			s.callState = state;
			s.lastStatusCode = code;
			s.lastStatusText = reason;
			// Alerting is reported only for outgoing calls in the EARLY state with a RINGING or
			// SESSION_PROGRESS code; other early responses send nothing.
			if (state == pjsua.PJSIP_INV_STATE_EARLY && !s.incoming && (code == OnRemoteAlertingListener.RINGING || code == OnRemoteAlertingListener.SESSION_PROGRESS)) {
				send(AbtoPhone.ON_REMOTE_ALLERTING, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.ACCOUNT_ID, s.accId, AbtoPhone.STATUS_CODE, code));
			} else if (state == pjsua.PJSIP_INV_STATE_CONFIRMED) {
				// Start of talk time; writeCallLog uses it both for the duration and to tell an
				// answered call from a missed one.
				s.connectStart = System.currentTimeMillis();
				send(AbtoPhone.CONFIRMED, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.REMOTE_CONTACT, s.remoteContact, AbtoPhone.SIP_PACKET, packet));
			} else if (state == pjsua.PJSIP_INV_STATE_DISCONNECTED) {
				// The call's player and recorder are released before the log is written and
				// listeners are told.
				stopPlayer(callId);
				stopRecorder(callId);
				long logId = writeCallLog(s);
				// Marked as ended rather than removed, so getCalls still returns it until the next
				// new call.
				s.afterEnded = true;
				send(AbtoPhone.DISCONNECTED, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.CODE, code, AbtoPhone.MESSAGE, reason,
						AbtoPhone.REMOTE_CONTACT, s.remoteContact, AbtoPhone.CALL_LOG_ID, (int) logId, AbtoPhone.SIP_PACKET, packet));
				sendBroadcast(new Intent(AbtoPhone.ACTION_CALL_LOG_ADDED).putExtra(AbtoPhone.CALL_LOG_ID, logId));
			}
		}

		@Override
		public void on_call_media_state(int callId, int mediaStatus, boolean hasVideo, int localWnd, int remoteWnd) {
			SipCallSession s = session(callId);
			s.mediaHasVideo = hasVideo;
			// holdState keeps the raw media status number the stack reports.
			s.holdState = mediaStatus;
			send(AbtoPhone.ON_MEDIA_STATE, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.HOLD_STATUS, mediaStatus,
					AbtoPhone.LOCAL_WND_ID, localWnd, AbtoPhone.REMOTE_WND_ID, remoteWnd));
		}

		@Override
		public void on_dtmf_digit(int callId, int digit) {
			send(AbtoPhone.ON_DTMF_RECEIVED, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.DTMF_TONE, digit));
		}

		@Override
		public void on_call_transfer_request(int callId, String dst) {
			send(AbtoPhone.ON_CALL_TRANSFER_REQUEST, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.REMOTE_CONTACT, dst));
		}

		@Override
		public void on_call_transfer_status(int callId, int code, String text, boolean finalNotify) {
			send(AbtoPhone.ON_CALL_TRANSFER_STATUS, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.STATUS_CODE, code, AbtoPhone.STATUS_TEXT, text));
		}

		@Override
		public void on_pager(int accId, String from, String to, String contact, String mimeType, String body) {
			// The stack account id is mapped back to the stored profile, and an unknown id gives
			// null.
			SipProfile account = profile(dbId(accId));
			// With no known account, the receiver is built from the To value; for example,
			// "sip:100@host" becomes "<sip:100@host>".
			String receiver = account != null ? account.acc_id : "<" + SipUri.parseSipContact(to).toString(false) + ">";
			String sender = "<" + SipUri.parseSipContact(from).toString(false) + ">";
			ContentValues v = new ContentValues();
			v.put(SipMessage.FIELD_SENDER, sender);
			v.put(SipMessage.FIELD_FULL_SENDER, from);
			v.put(SipMessage.FIELD_RECEIVER, receiver);
			v.put(SipMessage.FIELD_CONTACT, receiver.substring(1, receiver.length() - 1));
			v.put(SipMessage.FIELD_BODY, body);
			v.put(SipMessage.FIELD_MIME_TYPE, mimeType);
			v.put(SipMessage.FIELD_DATE, System.currentTimeMillis());
			v.put(SipMessage.FIELD_READ, 0);
			// Received messages are stored with status 200 and marked unread.
			v.put(SipMessage.FIELD_STATUS, 200);
			v.put(SipMessage.FIELD_TYPE, SipMessage.MESSAGE_TYPE_INBOX);
			provider().insert(SipMessage.MESSAGE_URI, v);
			send(AbtoPhone.ON_PAGER, bundle(AbtoPhone.MESSAGE, body, AbtoPhone.REMOTE_CONTACT, sender, AbtoPhone.ACCOUNT_ID, receiver));
		}

		@Override
		public void on_pager_status(long rowId, String to, String body, int status, String reason) {
			// Only the status column changes; for example, a 200 reply turns STATUS_PENDING (-1)
			// into 200.
			ContentValues v = new ContentValues();
			v.put(SipMessage.FIELD_STATUS, status);
			provider().update(ContentUris.withAppendedId(SipMessage.MESSAGE_ID_URI_BASE, rowId), v, null, null);
			// Listeners get only the row id, as a long under MESSAGE, and read the row for the
			// details.
			send(AbtoPhone.ON_PAGER_STATUS, bundle(AbtoPhone.MESSAGE, rowId));
		}

		@Override
		public void on_buddy_state(String uri, boolean online, String activity, String note) {
			// OFFLINE whenever online is false; otherwise the activity picks the status, so
			// "on-the-phone" gives BUSY and any unlisted activity gives ONLINE.
			SipManager.PresenceStatus status = !online ? SipManager.PresenceStatus.OFFLINE
					: "busy".equals(activity) || "on-the-phone".equals(activity) ? SipManager.PresenceStatus.BUSY
					: "away".equals(activity) ? SipManager.PresenceStatus.AWAY : SipManager.PresenceStatus.ONLINE;
			// The status travels as its ordinal, the same way setPresence reads one back.
			send(AbtoPhone.ON_BUDDY_STATE, bundle(AbtoPhone.REMOTE_CONTACT, uri, AbtoPhone.STATUS_CODE, status.ordinal(), AbtoPhone.STATUS_TEXT, note));
		}

		@Override
		public void on_mwi_info(int accId, String mimeType, String body) {
			send(AbtoPhone.ON_MWI_INFO, bundle(AbtoPhone.ACCOUNT_ID, dbId(accId), AbtoPhone.MIME, mimeType, AbtoPhone.MESSAGE, body));
		}

		@Override
		public void on_notify(int accId, String event, String body) {
			send(AbtoPhone.ON_SIP_NOTIFY_EVENT, bundle(AbtoPhone.ACCOUNT_ID, dbId(accId), AbtoPhone.MESSAGE, body));
		}

		@Override
		public void on_play_finished(int playerId) {
			// Removes one call's entry that points at this player, so a later stopPlayer for that
			// call finds nothing to destroy.
			players.values().remove(playerId);
			pjsua.player_destroy(playerId);
			// Sent with an empty Bundle, so listeners are not told which player finished.
			send(AbtoPhone.ON_PLAY_FINISHED, new Bundle());
		}

		@Override
		public void on_zrtp_show_sas(int callId, String sas, int verified) {
			send(AbtoPhone.ON_ZRTP_SHOW_SAS, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.ZRTP_SAS_KEY, sas, AbtoPhone.ZRTP_SAS_VERIFIED_KEY, verified));
		}

		@Override
		public void on_zrtp_secure_state(int callId, boolean secure) {
			send(AbtoPhone.ON_ZRTP_SECURE_STATE, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.ZRTP_SECURE_STATE_KEY, secure));
		}

		@Override
		public void on_zrtp_error(int callId, int severity, int subcode) {
			send(AbtoPhone.ON_ZRTP_ERROR, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.ZRTP_ERROR_CODE_KEY, severity, AbtoPhone.ZRTP_ERROR_SUBCODE_KEY, subcode));
		}

		@Override
		public void on_vid_fmt_changed(int callId, int width, int height) {
			send(AbtoPhone.ON_VIDEO_FMT_CHANGED, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.FMT_WIDTH, width, AbtoPhone.FMT_HEIGHT, height));
		}
	};

	/** Hands the stack's UPDATE and INFO hooks on as events. */
	private class MessagesHook extends HookSipMessagesCallback {
		@Override
		public void on_update_received(int accId, int callId, pj_str_t contact, pj_str_t body) {
			// Only the call id and the body go on; accId and contact are not forwarded.
			send(AbtoPhone.ON_SIP_MSG_UPDATE_EVENT, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.MESSAGE, body.getPtr()));
		}

		@Override
		public void on_info_received(int accId, int callId, pj_str_t packet) {
			send(AbtoPhone.ON_SIP_MSG_INFO_EVENT, bundle(AbtoPhone.CALL_ID, callId, AbtoPhone.MESSAGE, packet.getPtr()));
		}
	}

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the active network when the broadcast arrives rather than from the intent;
			// with no network, the type is "NONE" and connected is false.
			NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			send(AbtoPhone.ON_NETWORK_EVENT, bundle(AbtoPhone.NETWORK_TYPE, info != null ? info.getTypeName() : "NONE",
					AbtoPhone.NETWORK_CONNECTED, info != null && info.isConnected()));
		}
	};

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public boolean isCreated() {
			// Reads the volatile flag without waiting for a start or stop that is in progress.
			return created;
		}

		@Override
		public void sipStart() {
			// Queued, so the binder call returns before the stack is up, and ON_INITIALIZE reports
			// the outcome later.
			executor.execute(ABTOSipService.this::startStack);
		}

		@Override
		public void sipStop() {
			executor.execute(() -> {
				List<Long> ids = stopStack();
				// the next start registers the same accounts again
				executor.execute(() -> {
					// Queued behind any start already waiting, so the accounts come back only if
					// such a start has set created; otherwise they are not added again.
					for (long id : ids) {
						// Each profile is read again, so an account deleted in the meantime is
						// skipped.
						SipProfile account = profile(id);
						if (created && account != null) {
							addAccount(account);
						}
					}
				});
			});
		}

		@Override
		public void forceStopService() {
			// Unlike sipStop, this runs on the calling binder thread; the synchronized methods
			// keep it from overlapping a start.
			stopStack();
			stopSelf();
		}

		@Override
		public void stopForeground() {
			ABTOSipService.this.stopForeground(STOP_FOREGROUND_REMOVE);
		}

		@Override
		public void createTransports() {
			// Same as sipStart, because startStack creates the transport as part of starting.
			executor.execute(ABTOSipService.this::startStack);
		}

		@Override
		public void addMessenger(Intent intent) {
			Messenger messenger = intent.getParcelableExtra("EXTRA_MESSENGER");
			// The contains check avoids duplicates, so each Messenger receives each event once.
			if (messenger != null && !messengers.contains(messenger)) {
				messengers.add(messenger);
			}
		}

		@Override
		public void addAllAccounts() {
			ABTOSipService.this.addAllAccounts();
		}

		@Override
		public void removeAllAccounts() {
			// A ConcurrentHashMap key view allows removal while iterating, without a
			// ConcurrentModificationException.
			for (long id : accounts.keySet()) {
				removeAccount(id);
			}
		}

		@Override
		public void removeAccount(long accountId) {
			ABTOSipService.this.removeAccount(accountId);
		}

		@Override
		public SipProfileState getSipProfileState(long accountId) {
			// A null projection reads every column, and the SipProfileState constructor needs all
			// of them.
			Cursor c = provider().query(SipProfile.ACCOUNT_STATUS_URI, null, "account_id=?", new String[]{String.valueOf(accountId)}, null);
			if (c == null) {
				return null;
			}
			try {
				return c.moveToFirst() ? new SipProfileState(c) : null;
			} finally {
				c.close();
			}
		}

		@Override
		public int makeCall(String callee, long accountId) {
			return ABTOSipService.this.makeCall(callee, accountId, false);
		}

		@Override
		public int makeCallWithOptions(String callee, long accountId, Bundle options) {
			// Video is used only when options hold opt_call_video as true; null options give an
			// audio call.
			return ABTOSipService.this.makeCall(callee, accountId, options != null && options.getBoolean("opt_call_video"));
		}

		@Override
		public void answer(int callId, int status, boolean video) {
			pjsua.call_answer(callId, status, null, video);
		}

		@Override
		public void hangup(int callId, int status) {
			pjsua.call_hangup(callId, status, null);
		}

		@Override
		public SipCallSession[] getCalls() {
			// Includes ended sessions that are still kept, each with afterEnded set.
			return calls.values().toArray(new SipCallSession[0]);
		}

		@Override
		public void hold(int callId) {
			pjsua.call_set_hold(callId);
		}

		@Override
		public void reinvite(int callId, boolean unhold) {
			SipCallSession s = calls.get(callId);
			// The re-invite asks for video according to the media state last reported for the
			// call.
			pjsua.call_reinvite(callId, s != null && s.mediaHasVideo);
		}

		@Override
		public void callUpdate(int callId, boolean video, boolean useUpdate) {
			// true sends an UPDATE and false a re-INVITE, both with the video flag.
			if (useUpdate) {
				pjsua.call_update(callId, video);
			} else {
				pjsua.call_reinvite(callId, video);
			}
		}

		@Override
		public void updateCallOptions(int callId, Bundle options) {
			// options must not be null here, unlike in makeCallWithOptions.
			pjsua.call_reinvite(callId, options.getBoolean("opt_call_video"));
		}

		@Override
		public void xfer(int callId, String callee) {
			pjsua.call_xfer(callId, callee);
		}

		@Override
		public void xferReplace(int callId, int otherCallId, int options) {
			pjsua.call_xfer_replaces(callId, otherCallId, options);
		}

		@Override
		public void sendDtmf(int callId, int keyCode) {
			char digit = dtmfDigit(keyCode);
			// INFO mode puts the digit in an application/dtmf-relay body with Duration=160;
			// otherwise call_dial_dtmf sends it. An unmapped key code is sent as char 0 either
			// way.
			if (cfg.getDTMFmode() == AbtoPhoneCfg.DTMF_MODE.INFO) {
				pjsua.call_send_request(callId, "INFO", "application/dtmf-relay", "Signal=" + digit + "\r\nDuration=160\r\n");
			} else {
				pjsua.call_dial_dtmf(callId, String.valueOf(digit));
			}
		}

		@Override
		public void joinAllCallsToConf() {
			// Collects the conference ports of confirmed calls only, so early or unconfirmed calls
			// stay out.
			List<Integer> ports = new ArrayList<Integer>();
			for (SipCallSession s : calls.values()) {
				if (s.callState == pjsua.PJSIP_INV_STATE_CONFIRMED) {
					ports.add(pjsua.call_get_conf_port(s.callId));
				}
			}
			// Connects every pair in both directions; for example, three calls give six
			// connections.
			for (int source : ports) {
				for (int sink : ports) {
					if (source != sink) {
						pjsua.conf_connect(source, sink);
					}
				}
			}
		}

		@Override
		public boolean setCurrentCall(int callId) {
			SipCallSession s = calls.get(callId);
			// An unknown or ended call is refused with false and no event is sent.
			if (s == null || s.afterEnded) {
				return false;
			}
			int port = pjsua.call_get_conf_port(callId);
			// Port 0 is the sound device, the same one playWaveFile uses for local play;
			// connecting both ways puts this call on the speaker and microphone.
			pjsua.conf_connect(port, 0);
			pjsua.conf_connect(0, port);
			send(AbtoPhone.SET_CALL_ID, bundle(AbtoPhone.CALL_ID, callId));
			return true;
		}

		@Override
		public void setSpeakerphoneOn(boolean on) {
			audio.setSpeakerphoneOn(on);
		}

		@Override
		public void setMicrophoneMute(boolean on) {
			audio.setMicrophoneMute(on);
		}

		@Override
		public void setBluetoothOn(boolean on) {
			// SCO is started or stopped before the routing flag is set.
			if (on) {
				audio.startBluetoothSco();
			} else {
				audio.stopBluetoothSco();
			}
			audio.setBluetoothScoOn(on);
		}

		@Override
		public MediaState getCurrentMediaState() {
			// Builds a fresh snapshot from AudioManager on each call.
			MediaState state = new MediaState();
			state.isSpeakerphoneOn = audio.isSpeakerphoneOn();
			state.isMicrophoneMute = audio.isMicrophoneMute();
			state.isBluetoothScoOn = audio.isBluetoothScoOn();
			return state;
		}

		@Override
		public void confAdjustTxLevel(int port, float value) {
			pjsua.conf_adjust_tx_level(port, value);
		}

		@Override
		public void confAdjustRxLevel(int port, float value) {
			pjsua.conf_adjust_rx_level(port, value);
		}

		@Override
		public float confGetTxLevel(int port) {
			return pjsua.conf_get_tx_level(port);
		}

		@Override
		public float confGetRxLevel(int port) {
			return pjsua.conf_get_rx_level(port);
		}

		/** way: bit 1 to the call, bit 2 to the local sound device (AbtoPhone.PlayFileWay). */
		@Override
		public void playWaveFile(String filePath, int callId, int way) {
			int[] id = new int[1];
			if (pjsua.player_create(filePath, id) != pjsua.PJ_SUCCESS) {
				Log.e(THIS_FILE, "Cannot play " + filePath);
				return;
			}
			// Stored under the call id, so a second play on the same call replaces the map entry.
			players.put(callId, id[0]);
			int port = pjsua.player_get_conf_port(id[0]);
			// For example, way 3 sends the file both to the call and to the local device.
			if ((way & 1) != 0) {
				pjsua.conf_connect(port, pjsua.call_get_conf_port(callId));
			}
			if ((way & 2) != 0) {
				pjsua.conf_connect(port, 0);
			}
		}

		@Override
		public void stopWaveFile(int callId) {
			stopPlayer(callId);
		}

		@Override
		public void startRecording(int callId, String file) {
			int[] id = new int[1];
			// On failure nothing is stored, so stopRecording for that call does nothing.
			if (pjsua.recorder_create(file, id) == pjsua.PJ_SUCCESS) {
				recorders.put(callId, id[0]);
			}
		}

		@Override
		public void stopRecording(int callId) {
			stopRecorder(callId);
		}

		@Override
		public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isVideo) {
			Parcel p = Parcel.obtain();
			// The counters are written as longs and read back by AbtoPhoneMediaQuality's CREATOR,
			// so their count and order must match what it reads.
			for (long counter : pjsua.call_get_stream_stat(callId, isVideo)) {
				p.writeLong(counter);
			}
			// Rewinds to the start, or the CREATOR would begin reading past the written data.
			p.setDataPosition(0);
			AbtoPhoneMediaQuality quality = AbtoPhoneMediaQuality.CREATOR.createFromParcel(p);
			p.recycle();
			return quality;
		}

		@Override
		public void refreshVideoDevices() {
			pjsua.vid_dev_refresh();
		}

		@Override
		public void rotateVideo(int callId, boolean isRemote, int degree) {
			pjsua.call_vid_rotate(callId, isRemote, degree);
		}

		@Override
		public void rotateCapturer(int callId, int degree) {
			pjsua.vid_capturer_rotate(callId, degree);
		}

		@Override
		public boolean switchCameraToFront(int windowId, boolean front) {
			return pjsua.vid_switch_camera(windowId, front);
		}

		@Override
		public void setVideoMuteOn(int callId, boolean mute) {
			pjsua.call_vid_mute(callId, mute);
		}

		@Override
		public void setSendingRtpVideo(int callId, boolean send) {
			pjsua.call_set_sending_video(callId, send);
		}

		@Override
		public void setSendingRtpAudio(int callId, boolean send) {
			pjsua.call_set_sending_audio(callId, send);
		}

		@Override
		public void zrtpSASVerified(int callId) {
			pjsua.zrtp_sas_verified(callId, true);
		}

		@Override
		public void zrtpSASRevoke(int callId) {
			pjsua.zrtp_sas_verified(callId, false);
		}

		@Override
		public void sendMessage(String message, String callee, long accountId) {
			ABTOSipService.this.sendMessage(message, callee, accountId);
		}

		@Override
		public void addBuddy(String uri) {
			// Buddies go to the account stackId picks for -1; nothing happens when no account is
			// in the stack.
			int accId = stackId(-1);
			if (accId >= 0) {
				pjsua.buddy_add(accId, uri, new int[1]);
			}
		}

		@Override
		public void removeBuddy(String uri) {
			int id = pjsua.buddy_find(uri);
			// A negative id is treated as not found and ignored.
			if (id >= 0) {
				pjsua.buddy_del(id);
			}
		}

		@Override
		public void setPresence(int presence, String statusText, long accountId) {
			// presence is a PresenceStatus ordinal; a value out of range throws
			// ArrayIndexOutOfBoundsException.
			SipManager.PresenceStatus status = SipManager.PresenceStatus.values()[presence];
			// UNKNOWN and OFFLINE publish as offline; BUSY and AWAY set an activity, and ONLINE
			// sets none.
			boolean online = status != SipManager.PresenceStatus.OFFLINE && status != SipManager.PresenceStatus.UNKNOWN;
			String activity = status == SipManager.PresenceStatus.BUSY ? "busy" : status == SipManager.PresenceStatus.AWAY ? "away" : "";
			pjsua.acc_set_online_status(stackId(accountId), online, activity, statusText);
		}

		@Override
		public void sendNotify(String to, String body, long accountId, String event) {
			// The destination is completed from the account the same way as a call target.
			pjsua.acc_send_notify(stackId(accountId), completeUri(to, profile(accountId)), event, "text/plain", body);
		}
	};
}
