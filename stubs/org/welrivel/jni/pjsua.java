package org.welrivel.jni;

/**
 * Stand-in for the native SIP stack's API (stubs/, not the real library): static functions named
 * after the pjsua functions they stand for. Signalling is real SIP through JAIN-SIP; media is a
 * plain stand-in. Functions return PJ_SUCCESS (0) or an error status (strerror tells it).
 */
public class pjsua {
	private static SipEngine engine;

	public static final int PJ_SUCCESS = 0;

	/** Transport types, as pjsip_transport_type_e and AbtoPhoneCfg.SignalingTransportType. */
	public static final int PJSIP_TRANSPORT_UDP = 1;
	public static final int PJSIP_TRANSPORT_TCP = 2;
	public static final int PJSIP_TRANSPORT_TLS = 3;

	/** Invite session states. */
	public static final int PJSIP_INV_STATE_NULL = 0;
	public static final int PJSIP_INV_STATE_CALLING = 1;
	public static final int PJSIP_INV_STATE_INCOMING = 2;
	public static final int PJSIP_INV_STATE_EARLY = 3;
	public static final int PJSIP_INV_STATE_CONNECTING = 4;
	public static final int PJSIP_INV_STATE_CONFIRMED = 5;
	public static final int PJSIP_INV_STATE_DISCONNECTED = 6;

	/** Call media status, as OnCallHeldListener.HoldState values. */
	public static final int PJSUA_CALL_MEDIA_NONE = 0;
	public static final int PJSUA_CALL_MEDIA_ACTIVE = 1;
	public static final int PJSUA_CALL_MEDIA_LOCAL_HOLD = 2;
	public static final int PJSUA_CALL_MEDIA_REMOTE_HOLD = 3;
	public static final int PJSUA_CALL_MEDIA_ERROR = 4;

	// ---- lifecycle ----
	public static int create() {
		try {
			engine = new SipEngine();
			return PJ_SUCCESS;
		} catch (Exception x) {
			return SipEngine.EFAIL;
		}
	}
	/**
	 * rtp_port: first audio port of SDP (video uses rtp_port + 2); video_capture_size "352x288@30";
	 * use_zrtp: each call's SDP carries a ZRTP hash and the call reports SAS and secure state.
	 */
	public static int init(Callback cb, String user_agent, int rtp_port, String video_capture_size, boolean use_zrtp) {
		engine.cb = cb != null ? cb : engine.cb;
		engine.ua = user_agent;
		engine.m.port = rtp_port;
		engine.m.size = video_capture_size != null ? video_capture_size : engine.m.size;
		engine.m.useZrtp = use_zrtp;
		return PJ_SUCCESS;
	}
	/** Opens a listening socket on every local address; non-zero when the port is taken or type unsupported. */
	public static int transport_create(int type, int port, int[] p_id) {
		return engine.transport(type, port, p_id);
	}
	public static int start() {
		return PJ_SUCCESS;
	}
	/** Closes everything without sending anything further. */
	public static int destroy() {
		if (engine != null) {
			engine.destroy();
			engine = null;
		}
		return PJ_SUCCESS;
	}
	public static String strerror(int status) {
		return switch (status) {
			case PJ_SUCCESS -> "Success";
			case SipEngine.EINVAL -> "Invalid argument";
			case SipEngine.EURI -> "Invalid URI";
			case SipEngine.EINUSE -> "Address already in use";
			case SipEngine.ETP -> "Unsupported transport";
			default -> "Error " + status;
		};
	}
	/** codec_id as utils.codec.Codec.getName(); priority 0 disables the codec. */
	public static int codec_set_priority(String codec_id, short priority) {
		engine.m.priority(codec_id, priority);
		return PJ_SUCCESS;
	}

	// ---- accounts ----
	public static int acc_add(pjsua_acc_config cfg, boolean is_default, int[] p_acc_id) {
		return engine.accAdd(cfg, p_acc_id);
	}
	/** Unregisters (REGISTER Expires: 0, then on_reg_state) when registered, and removes the account. */
	public static int acc_del(int acc_id) {
		return engine.accDel(acc_id);
	}
	public static int acc_set_registration(int acc_id, boolean renew) {
		return engine.setRegistration(acc_id, renew);
	}
	/** Sends the new PIDF to every watcher subscribed to this account. */
	public static int acc_set_online_status(int acc_id, boolean is_online, String activity, String note) {
		return engine.setOnline(acc_id, is_online, activity, note);
	}
	/** An out-of-dialog NOTIFY to a URI. */
	public static int acc_send_notify(int acc_id, String to, String event, String content_type, String body) {
		return engine.send(acc_id, to, content_type, body, 0, event);
	}

	// ---- calls ----
	public static int call_make_call(int acc_id, String dst_uri, boolean video, int[] p_call_id) {
		return engine.makeCall(acc_id, dst_uri, video, p_call_id);
	}
	/** 1xx: provisional; 2xx: answer with SDP; >= 300: reject. */
	public static int call_answer(int call_id, int code, String reason, boolean video) {
		return engine.answer(call_id, code, reason, video);
	}
	/** CANCEL (outgoing, unanswered), the code or 603 (incoming, unanswered), BYE (confirmed). */
	public static int call_hangup(int call_id, int code, String reason) {
		return engine.hangup(call_id, code, reason);
	}
	public static int call_set_hold(int call_id) {
		return engine.offer(call_id, "INVITE", true, null);
	}
	public static int call_reinvite(int call_id, boolean video) {
		return engine.offer(call_id, "INVITE", false, video);
	}
	public static int call_update(int call_id, boolean video) {
		return engine.offer(call_id, "UPDATE", null, video);
	}
	public static int call_xfer(int call_id, String dest) {
		return engine.inDialog(call_id, "REFER", null, null, dest.contains("<") ? dest : "<" + dest + ">");
	}
	public static int call_xfer_replaces(int call_id, int dest_call_id, int options) {
		return engine.xferReplaces(call_id, dest_call_id);
	}
	/** RFC 2833 digits: kept by the media stand-in. */
	public static int call_dial_dtmf(int call_id, String digits) {
		return put("call_dial_dtmf:" + call_id, SipEngine.emptyIfNull((String) media_get("call_dial_dtmf:" + call_id)) + digits);
	}
	/** A request inside the call's dialog, e.g. INFO. */
	public static int call_send_request(int call_id, String method, String content_type, String body) {
		return engine.inDialog(call_id, method, content_type, body, null);
	}
	public static int call_get_conf_port(int call_id) {
		return engine.hasCall(call_id) ? call_id + 1 : -1;
	}

	// ---- messages and presence ----
	public static int im_send(int acc_id, String to, String mime_type, String body, long user_data) {
		return engine.send(acc_id, to, mime_type, body, user_data, null);
	}
	public static int buddy_add(int acc_id, String uri, int[] p_buddy_id) {
		return engine.buddyAdd(acc_id, uri, p_buddy_id);
	}
	public static int buddy_del(int buddy_id) {
		return engine.buddyDel(buddy_id);
	}
	public static int buddy_find(String uri) {
		return engine.buddyFind(uri);
	}

	// ---- media stand-in ----
	public static int conf_connect(int source, int sink) {
		return put("conf_connect:" + source + ":" + sink, true);
	}
	public static int conf_adjust_tx_level(int slot, float level) {
		return put("conf_tx_level:" + slot, level);
	}
	public static int conf_adjust_rx_level(int slot, float level) {
		return put("conf_rx_level:" + slot, level);
	}
	public static float conf_get_tx_level(int slot) {
		return engine.m.level("conf_tx_level:" + slot);
	}
	public static float conf_get_rx_level(int slot) {
		return engine.m.level("conf_rx_level:" + slot);
	}
	/** Plays a WAV file by waiting its length, then on_play_finished(id). */
	public static int player_create(String filename, int[] p_id) {
		return engine.m.play(filename, p_id);
	}
	public static int player_get_conf_port(int id) {
		return engine.m.hasPlayer(id) ? 100 + id : -1;
	}
	public static int player_destroy(int id) {
		return engine.m.stop(id);
	}
	/** Writes a silent WAV file, closed by recorder_destroy. */
	public static int recorder_create(String filename, int[] p_id) {
		return engine.m.record(filename, p_id);
	}
	public static int recorder_destroy(int id) {
		return engine.m.stopRecord(id);
	}
	/** The 13 counters of AbtoPhoneMediaQuality, in its field order: all 0, no packets are sent. */
	public static long[] call_get_stream_stat(int call_id, boolean video) {
		return new long[13];
	}
	public static int vid_win_set_surface(int wid, Object surface) {
		return put("vid_win_surface:" + wid, surface);
	}
	public static int vid_preview_start(int wid, boolean start, Object surface) {
		return put("vid_preview:" + wid, start);
	}
	/** {width, height} of video_capture_size. */
	public static int[] vid_get_frame_size(int call_id, boolean capture) {
		return engine.m.frameSize();
	}
	public static int vid_dev_refresh() {
		return PJ_SUCCESS;
	}
	public static int call_vid_rotate(int call_id, boolean remote, int degree) {
		return put("call_vid_rotate:" + call_id + ":" + remote, degree);
	}
	public static int vid_capturer_rotate(int call_id, int degree) {
		return put("vid_capturer_rotate:" + call_id, degree);
	}
	public static boolean vid_switch_camera(int wid, boolean front) {
		put("vid_switch_camera:" + wid, front);
		return engine.m.isCapture(wid);
	}
	public static int call_vid_mute(int call_id, boolean mute) {
		return put("call_vid_mute:" + call_id, mute);
	}
	public static int call_set_sending_video(int call_id, boolean send) {
		return put("call_set_sending_video:" + call_id, send);
	}
	public static int call_set_sending_audio(int call_id, boolean send) {
		return put("call_set_sending_audio:" + call_id, send);
	}
	/** Sets or clears the verified flag of the call's remote party, carried by its later SAS events. */
	public static int zrtp_sas_verified(int call_id, boolean verified) {
		return engine.verify(call_id, verified);
	}
	public static void set_media_protection_callback(long protect, long unprotect) {
		put("media_protection", new long[] {protect, unprotect});
	}
	public static void set_media_record_processing(long callback) {
		put("media_record", callback);
	}
	public static void set_media_playback_processing(long callback) {
		put("media_playback", callback);
	}
	/** What the media stand-in keeps under a key (e.g. "vid_win_surface:3"), for reading back. */
	public static Object media_get(String key) {
		return engine == null ? null : engine.m.map.get(key);
	}

	private static int put(String key, Object value) {
		return engine == null ? PJ_SUCCESS : engine.m.put(key, value);
	}
}
