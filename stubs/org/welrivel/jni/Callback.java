package org.welrivel.jni;

/**
 * Stand-in for the native SIP stack's event director (stubs/, not the real library). The stack
 * calls these methods on its own threads; ABTOSipService overrides them. Every method does nothing
 * here.
 */
public class Callback {
	/** A REGISTER ended: 200 with expires > 0 registered, 200 with expires 0 unregistered. */
	public void on_reg_state(int acc_id, int status_code, String reason, int expires) {
	}

	/** An INVITE arrived for this account. packet is the whole INVITE. */
	public void on_incoming_call(int acc_id, int call_id, String remote_contact, String packet) {
	}

	/** The call's invite state (pjsua.PJSIP_INV_STATE_*) changed; packet is the message that changed it. */
	public void on_call_state(int call_id, int state, int last_status, String last_reason, String packet) {
	}

	/** Media (re)negotiated: media_status is a pjsua.PJSUA_CALL_MEDIA_* value, window ids -1 without video. */
	public void on_call_media_state(int call_id, int media_status, boolean has_video, int local_wnd, int remote_wnd) {
	}

	public void on_dtmf_digit(int call_id, int digit) {
	}

	/** The peer asked us (REFER) to transfer this call to dst. */
	public void on_call_transfer_request(int call_id, String dst) {
	}

	/** A NOTIFY about our REFER: the sipfrag's status line. */
	public void on_call_transfer_status(int call_id, int status_code, String status_text, boolean final_notify) {
	}

	public void on_pager(int acc_id, String from, String to, String contact, String mime_type, String body) {
	}

	/** The final response to a MESSAGE sent with im_send; user_data is the value given there. */
	public void on_pager_status(long user_data, String to, String body, int status, String reason) {
	}

	/** A presence NOTIFY for a buddy: PIDF basic open/closed, rpid activity ("" when none) and note. */
	public void on_buddy_state(String uri, boolean online, String activity, String note) {
	}

	public void on_mwi_info(int acc_id, String mime_type, String body) {
	}

	/** A NOTIFY outside any dialog of ours. */
	public void on_notify(int acc_id, String event, String body) {
	}

	public void on_play_finished(int player_id) {
	}

	/** ZRTP agreed on a SAS for the call; verified 1 when the user confirmed it for this remote party before. */
	public void on_zrtp_show_sas(int call_id, String sas, int verified) {
	}

	public void on_zrtp_secure_state(int call_id, boolean secure) {
	}

	/** ZRTP failed: severity and the RFC 6189 error code (0x30: unsupported ZRTP version). */
	public void on_zrtp_error(int call_id, int severity, int subcode) {
	}

	/** The size of the video that the remote sends (its imageattr) is new for this call. */
	public void on_vid_fmt_changed(int call_id, int width, int height) {
	}
}
