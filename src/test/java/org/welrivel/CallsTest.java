/*
 * Runs whole SIP calls between the phone and the scripted SipPeer from SdkTestBase. The peer waits
 * for each request and sends replies, and awaitEvent waits for the matching line that the
 * listeners record. The outgoing test covers ringing, answer, hang-up, busy, a cancel from a
 * local-address account and refused destinations. The incoming test covers answer, reject, remote
 * cancel, and call-log order and removal. The video test checks that the video offer follows
 * setVideoCallEnabled.
 */
package org.welrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog.Calls;

import java.util.List;

import org.junit.Test;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.utils.CallLog;

public class CallsTest extends SdkTestBase {
	@Test
	public void outgoingCallsRingConnectHangUpOrFail() throws Exception {
		initialize();
		long acc = register("100", "pw");
		int id = phone.startCall("200", acc);
		String invite = peer.expect("INVITE");
		assertTrue(invite, invite.startsWith("INVITE sip:200@" + peer.address + " SIP/2.0"));
		// "c1" is the peer's to-tag; the Replaces value in InCallTest relies on it.
		peer.reply(invite, 180, "Ringing", "c1", null, null);
		awaitEvent("alerting " + id + " 180");
		peer.reply(invite, 200, "OK", "c1", "Content-Type: application/sdp\r\n", sdp("sendrecv", false));
		// After the 200 with SDP, the phone must send ACK before it reports the call connected.
		peer.expect("ACK");
		awaitEvent("connected " + id);
		assertTrue(phone.isActiveCall(id) && phone.getActiveCalls().length == 1 && !phone.isIncomingCall(id));
		phone.hangUp(id);
		peer.expect("BYE");
		awaitEvent("disconnected " + id + " 200");
		// "calllog " is 8 characters long, so substring(8) leaves only the call-log row id.
		long log = Long.parseLong(awaitEvent("calllog ").substring(8));
		assertFalse(phone.isActiveCall(id) || phone.getActiveCalls().length > 0);
		CallLog row = phone.getCallLogById(log);
		assertEquals(Calls.OUTGOING_TYPE + " 200 true sip:200@" + peer.address,
				row.getType() + " " + row.getStatusCode() + " " + row.isLocalHangup() + " " + row.getRemoteContact());

		id = phone.startCall("201", acc);
		peer.reply(peer.expect("INVITE"), 486, "Busy Here", "c2", null, null);
		awaitEvent("disconnected " + id + " 486 Busy Here");

		// An empty domain makes an account at the local address. register() is called before this
		// account places a call.
		long local = cfg.addAccount("", null, "101", "pw", null, "Local", 0, false, false);
		phone.register();
		id = phone.startCall("sip:202@" + peer.address, local);
		invite = peer.expect("INVITE");
		// "From|f" matches the header in either its long or its compact form.
		assertTrue(invite, SipPeer.header(invite, "From|f").contains("<sip:101@" + cfg.getAccountDomain(local) + ">"));
		peer.reply(invite, 180, "Ringing", "c3", null, null);
		awaitEvent("alerting " + id + " 180");
		phone.hangUp(id);
		// Hanging up while the call is alerting sends CANCEL. The peer confirms it with 200 and
		// then ends the INVITE with 487.
		String cancel = peer.expect("CANCEL");
		peer.reply(cancel, 200, "OK", "c3", null, null);
		peer.reply(invite, 487, "Request Terminated", "c3", null, null);
		awaitEvent("disconnected " + id + " 487");

		assertEquals(AbtoPhone.INVALID_CALL_ID, phone.startCall("tel:200", acc));
		// A tel: destination is refused at once with INVALID_CALL_ID, and the error event carries
		// the code 171039.
		awaitEvent("error tel:200 171039");
		assertEquals(AbtoPhone.INVALID_CALL_ID, phone.startCall("not a uri", acc));
		// For an unparsable destination, the error event has nothing after the destination text.
		awaitEvent("error not a uri ");
	}

	@Test
	public void incomingCallsAnsweredRejectedCancelledAndLogged() throws Exception {
		initialize();
		long acc = register("100", "pw");
		String in = callIn("100", "in1", sdp("sendrecv", false));
		// The incoming event's second word is the call id.
		int id = Integer.parseInt(in.split(" ")[1]);
		assertTrue(in, in.startsWith("incoming " + id + " " + acc + " <sip:300@" + peer.address + ">\nINVITE sip:100@"));
		assertTrue(in.contains("Call-ID: in1"));
		peer.expect("SIP/2.0 180");
		assertTrue(phone.isIncomingCall(id) && phone.canAnswerCall(id));
		phone.answerCall(id, 200, false);
		String ok = peer.expect("SIP/2.0 200");
		assertTrue(ok, SipPeer.body(ok).contains("m=audio"));
		// The peer sends its ACK in the dialog of the 200, addressed to the phone's SIP port.
		peer.inDialog(ok, null, "ACK", null, null, cfg.getSipPort());
		awaitEvent("connected " + id);

		int second = Integer.parseInt(callIn("100", "in2", sdp("sendrecv", false)).split(" ")[1]);
		phone.rejectCall(second);
		peer.expect("SIP/2.0 486");
		awaitEvent("disconnected " + second + " 486");
		peer.inDialog(ok, null, "BYE", null, null, cfg.getSipPort());
		awaitEvent("disconnected " + id + " 200");
		// The rejected call's log entry arrives first and is skipped, so the next entry is the
		// answered call's.
		awaitEvent("calllog "); // the rejected call's
		long answered = Long.parseLong(awaitEvent("calllog ").substring(8));
		id = Integer.parseInt(callIn("100", "in3", sdp("sendrecv", false)).split(" ")[1]);
		peer.cancel(cfg.getSipPort());
		awaitEvent("disconnected " + id + " 487");
		long cancelled = Long.parseLong(awaitEvent("calllog ").substring(8));

		List<CallLog> logs = phone.getCallLog(10);
		// The log lists newest first: the cancelled call as missed 487, the rejected one as missed
		// 486, then the answered incoming 200.
		assertEquals(Calls.MISSED_TYPE + " 487, " + Calls.MISSED_TYPE + " 486, " + Calls.INCOMING_TYPE + " 200", describe(logs));
		assertEquals(cancelled, logs.get(0).getId());
		// The answered call ended with the peer's BYE, so it is not a local hang-up.
		assertFalse(phone.getCallLogById(answered).isLocalHangup());
		// The argument to getCallLog limits how many entries are returned.
		assertEquals(1, phone.getCallLog(1).size());
		phone.removeCallLog(cancelled);
		assertEquals(Calls.MISSED_TYPE + " 486, " + Calls.INCOMING_TYPE + " 200", describe(phone.getCallLog(10)));
		phone.removeAllCallLogs();
		assertEquals(0, phone.getCallLog(10).size());
	}

	@Test
	public void videoCallOffersAndAnswersVideo() throws Exception {
		cfg.setVideoCallEnabled(true);
		initialize();
		long acc = register("100", "pw");
		int id = phone.startVideoCall("200", acc);
		String invite = peer.expect("INVITE");
		assertTrue(invite, SipPeer.body(invite).contains("m=video"));
		peer.reply(invite, 200, "OK", "c1", "Content-Type: application/sdp\r\n", sdp("sendrecv", true));
		awaitEvent("connected " + id);
		assertTrue(phone.isVideoCall(id));
		// Turning video off during the call makes the next startVideoCall return INVALID_CALL_ID.
		cfg.setVideoCallEnabled(false);
		assertEquals(AbtoPhone.INVALID_CALL_ID, phone.startVideoCall("201", acc));
	}

	/**
	 * Writes "type status" for each entry, separated by ", ", in the order the phone returned
	 * them.
	 */
	private static String describe(List<CallLog> logs) {
		StringBuilder b = new StringBuilder();
		for (CallLog l : logs) {
			b.append(b.length() > 0 ? ", " : "").append(l.getType()).append(' ').append(l.getStatusCode());
		}
		return b.toString();
	}
}
