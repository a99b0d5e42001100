package org.welrivel.jni;

/**
 * Stand-in for the native SIP stack's API (stubs/, not the real library): static functions named
 * after the pjsua functions they stand for. Signalling is real SIP through JAIN-SIP; media is a
 * plain stand-in. Functions return PJ_SUCCESS (0) or an error status (strerror tells it).
 */
public class pjsua {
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
	public static int create() { throw new UnsupportedOperationException(); }
	/** rtp_port: first audio port of SDP (video uses rtp_port + 2); video_capture_size "352x288@30". */
	public static int init(Callback cb, String user_agent, int rtp_port, String video_capture_size) { throw new UnsupportedOperationException(); }
	/** Opens a listening socket on every local address; non-zero when the port is taken or type unsupported. */
	public static int transport_create(int type, int port, int[] p_id) { throw new UnsupportedOperationException(); }
	public static int start() { throw new UnsupportedOperationException(); }
	/** Closes everything without sending anything further. */
	public static int destroy() { throw new UnsupportedOperationException(); }
	public static String strerror(int status) { throw new UnsupportedOperationException(); }
	/** codec_id as utils.codec.Codec.getName(); priority 0 disables the codec. */
	public static int codec_set_priority(String codec_id, short priority) { throw new UnsupportedOperationException(); }

	// ---- accounts ----
	public static int acc_add(pjsua_acc_config cfg, boolean is_default, int[] p_acc_id) { throw new UnsupportedOperationException(); }
	/** Unregisters (REGISTER Expires: 0, then on_reg_state) when registered, and removes the account. */
	public static int acc_del(int acc_id) { throw new UnsupportedOperationException(); }
	public static int acc_set_registration(int acc_id, boolean renew) { throw new UnsupportedOperationException(); }
	/** Sends the new PIDF to every watcher subscribed to this account. */
	public static int acc_set_online_status(int acc_id, boolean is_online, String activity, String note) { throw new UnsupportedOperationException(); }
	/** An out-of-dialog NOTIFY to a URI. */
	public static int acc_send_notify(int acc_id, String to, String event, String content_type, String body) { throw new UnsupportedOperationException(); }

	// ---- calls ----
	public static int call_make_call(int acc_id, String dst_uri, boolean video, int[] p_call_id) { throw new UnsupportedOperationException(); }
	/** 1xx: provisional; 2xx: answer with SDP; >= 300: reject. */
	public static int call_answer(int call_id, int code, String reason, boolean video) { throw new UnsupportedOperationException(); }
	/** CANCEL (outgoing, unanswered), the code or 603 (incoming, unanswered), BYE (confirmed). */
	public static int call_hangup(int call_id, int code, String reason) { throw new UnsupportedOperationException(); }
	public static int call_set_hold(int call_id) { throw new UnsupportedOperationException(); }
	public static int call_reinvite(int call_id, boolean video) { throw new UnsupportedOperationException(); }
	public static int call_update(int call_id, boolean video) { throw new UnsupportedOperationException(); }
	public static int call_xfer(int call_id, String dest) { throw new UnsupportedOperationException(); }
	public static int call_xfer_replaces(int call_id, int dest_call_id, int options) { throw new UnsupportedOperationException(); }
	/** RFC 2833 digits: kept by the media stand-in. */
	public static int call_dial_dtmf(int call_id, String digits) { throw new UnsupportedOperationException(); }
	/** A request inside the call's dialog, e.g. INFO. */
	public static int call_send_request(int call_id, String method, String content_type, String body) { throw new UnsupportedOperationException(); }
	public static int call_get_conf_port(int call_id) { throw new UnsupportedOperationException(); }

	// ---- messages and presence ----
	public static int im_send(int acc_id, String to, String mime_type, String body, long user_data) { throw new UnsupportedOperationException(); }
	public static int buddy_add(int acc_id, String uri, int[] p_buddy_id) { throw new UnsupportedOperationException(); }
	public static int buddy_del(int buddy_id) { throw new UnsupportedOperationException(); }
	public static int buddy_find(String uri) { throw new UnsupportedOperationException(); }

	// ---- media stand-in ----
	public static int conf_connect(int source, int sink) { throw new UnsupportedOperationException(); }
	public static int conf_adjust_tx_level(int slot, float level) { throw new UnsupportedOperationException(); }
	public static int conf_adjust_rx_level(int slot, float level) { throw new UnsupportedOperationException(); }
	public static float conf_get_tx_level(int slot) { throw new UnsupportedOperationException(); }
	public static float conf_get_rx_level(int slot) { throw new UnsupportedOperationException(); }
	/** Plays a WAV file by waiting its length, then on_play_finished(id). */
	public static int player_create(String filename, int[] p_id) { throw new UnsupportedOperationException(); }
	public static int player_get_conf_port(int id) { throw new UnsupportedOperationException(); }
	public static int player_destroy(int id) { throw new UnsupportedOperationException(); }
	/** Writes a silent WAV file, closed by recorder_destroy. */
	public static int recorder_create(String filename, int[] p_id) { throw new UnsupportedOperationException(); }
	public static int recorder_destroy(int id) { throw new UnsupportedOperationException(); }
	/** The 13 counters of AbtoPhoneMediaQuality, in its field order: all 0, no packets are sent. */
	public static long[] call_get_stream_stat(int call_id, boolean video) { throw new UnsupportedOperationException(); }
	public static int vid_win_set_surface(int wid, Object surface) { throw new UnsupportedOperationException(); }
	public static int vid_preview_start(int wid, boolean start, Object surface) { throw new UnsupportedOperationException(); }
	/** {width, height} of video_capture_size. */
	public static int[] vid_get_frame_size(int call_id, boolean capture) { throw new UnsupportedOperationException(); }
	public static int vid_dev_refresh() { throw new UnsupportedOperationException(); }
	public static int call_vid_rotate(int call_id, boolean remote, int degree) { throw new UnsupportedOperationException(); }
	public static int vid_capturer_rotate(int call_id, int degree) { throw new UnsupportedOperationException(); }
	public static boolean vid_switch_camera(int wid, boolean front) { throw new UnsupportedOperationException(); }
	public static int call_vid_mute(int call_id, boolean mute) { throw new UnsupportedOperationException(); }
	public static int call_set_sending_video(int call_id, boolean send) { throw new UnsupportedOperationException(); }
	public static int call_set_sending_audio(int call_id, boolean send) { throw new UnsupportedOperationException(); }
	public static int zrtp_sas_verified(int call_id, boolean verified) { throw new UnsupportedOperationException(); }
	public static void set_media_protection_callback(long protect, long unprotect) { throw new UnsupportedOperationException(); }
	public static void set_media_record_processing(long callback) { throw new UnsupportedOperationException(); }
	public static void set_media_playback_processing(long callback) { throw new UnsupportedOperationException(); }
	/** What the media stand-in keeps under a key (e.g. "vid_win_surface:3"), for reading back. */
	public static Object media_get(String key) { throw new UnsupportedOperationException(); }
}
