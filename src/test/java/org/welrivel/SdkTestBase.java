/*
 * Base for the SDK tests under Robolectric. Before each test it takes the phone and its config
 * from the manifest application, opens a SipPeer and picks a free SIP port. It also sets a
 * listener on each phone callback, and each listener appends one text line to events. Tests call
 * initialize() to host the service through Start.AndroidHost, then use the helpers that script the
 * peer's side of registration and calls. awaitEvent polls events through host.await until a line
 * with the prefix appears and removes it. tearDownSdk destroys the hosted service if there is one
 * and closes the peer's socket.
 */
package org.welrivel;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welrivel.sdk.AbtoApplicationInterface;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnInitializeListener.InitializeState;
import org.welrivel.sdk.OnCallTransferListener;
import org.welrivel.sdk.OnIncomingCallListener2;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.sdk.OnZRTPEventListener;

/** Runs the SDK as an app does: the application from the manifest, the service hosted as Android does, a SIP peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected Application app;
	protected AbtoPhone phone;
	protected AbtoPhoneCfg cfg;
	/**
	 * Null until initialize() or a test builds it; await and tearDownSdk depend on it.
	 */
	protected Start.AndroidHost host;
	protected SipPeer peer;
	/** What the listeners heard, one line an event. */
	protected final List<String> events = new CopyOnWriteArrayList<String>();
	/** The app's INVITE of the last outgoingCall. */
	protected String invite;

	@Before
	public void setUpSdk() throws Exception {
		app = RuntimeEnvironment.getApplication();
		phone = ((AbtoApplicationInterface) app).getAbtoPhone();
		cfg = phone.getConfig();
		peer = new SipPeer();
		// A throwaway socket on port 0 yields a free port number. It is closed at the end of the
		// block so the app can bind that port.
		try (DatagramSocket s = new DatagramSocket(0)) {
			cfg.setSipPort(s.getLocalPort());
		}
		phone.setInitializeListener((state, message) -> events.add("init " + state));
		phone.setIncomingCallListener(new OnIncomingCallListener2() {
			// The three-argument form records nothing; incoming calls show up through the
			// four-argument form, which also carries the raw packet.
			public void OnIncomingCall(int callId, String remoteContact, long accountId) {
			}

			public void OnIncomingCall(int callId, String remoteContact, long accountId, String packet) {
				// The raw packet follows a newline, so callers can split the call line from the
				// packet text.
				events.add("incoming " + callId + " " + accountId + " " + remoteContact + "\n" + packet);
			}
		});
		phone.setRemoteAlertingListener((callId, code, accId) -> events.add("alerting " + callId + " " + code));
		phone.setCallConnectedListener((callId, remoteContact) -> events.add("connected " + callId + " " + remoteContact));
		phone.setCallDisconnectedListener((callId, remoteContact, code, message) -> events.add("disconnected " + callId + " " + code + " " + message));
		phone.setCallErrorListener((remoteContact, code, message) -> events.add("error " + remoteContact + " " + code));
		phone.setOnCallHeldListener((callId, state) -> events.add("held " + callId + " " + state));
		phone.setToneReceivedListener((callId, tone) -> events.add("tone " + callId + " " + tone));
		phone.setCallLogAddedListener(id -> events.add("calllog " + id));
		phone.setInMessageListener((message, from, to) -> events.add("message " + message + " " + from + " " + to));
		// A null message is logged as "messagestatus null".
		phone.setTextMessageStatusListener(m -> events.add("messagestatus " + (m == null ? null : m.getId() + " " + m.getStatus())));
		phone.setPresenceListener((uri, status, note) -> events.add("presence " + uri + " " + status + " " + note));
		phone.setCallTransferListener(new OnCallTransferListener() {
			public void onCallTransferState(int callId, int statusCode, String statusText) {
				events.add("transfer " + callId + " " + statusCode + " " + statusText);
			}

			public void onCallTransferRequest(int callId, String destination) {
				events.add("transferrequest " + callId + " " + destination);
			}
		});
		phone.setMwiEventListener((accId, mime, body) -> events.add("mwi " + accId + " " + mime + " " + body));
		phone.setNotifyEventListener(body -> events.add("notify " + body));
		phone.setSipMessageEventListener((callId, body) -> events.add("update " + callId + " " + body));
		phone.setInfoEventListener(packet -> events.add("info " + packet));
		phone.setPlayFinishedListener(() -> events.add("played"));
		phone.setNetworkEventListener((connected, type) -> events.add("network " + connected + " " + type));
		phone.setZrtpEventListener(new OnZRTPEventListener() {
			public void onZrtpSas(int callId, String sas, boolean verified) {
				events.add("sas " + callId + " " + sas + " " + verified);
			}

			public void onZrtpSecureState(int callId, boolean secure) {
				events.add("secure " + callId + " " + secure);
			}

			public void onZrtpError(int callId, int severe, int subCode) {
				events.add("zrtperror " + callId + " " + severe + " " + subCode);
			}
		});
		phone.setVideoEventListener((callId, width, height) -> events.add("fmt " + callId + " " + width + " " + height));
		phone.setRegistrationStateListener(new OnRegistrationListener() {
			public void onRegistered(long accId) {
				events.add("registered " + accId);
			}

			public void onUnRegistered(long accId) {
				events.add("unregistered " + accId);
			}

			public void onRegistrationFailed(long accId, int statusCode, String statusText) {
				events.add("failed " + accId + " " + statusCode + " " + statusText);
			}
		});
	}

	@After
	public void tearDownSdk() {
		// host stays null when a test never starts the service.
		if (host != null) {
			host.service.onDestroy();
		}
		peer.close();
	}

	/** Starts and binds the service as Android does, then initialize() until SUCCESS. */
	protected void initialize() {
		host = new Start.AndroidHost(app);
		phone.initialize();
		// The state is appended by enum name, so this waits for the line "init SUCCESS".
		awaitEvent("init " + InitializeState.SUCCESS);
	}

	/** Adds user@peer and registers it; the peer challenges once, checks the digest and accepts. */
	protected long register(String user, String password) throws Exception {
		// The account's domain is the peer's host:port, so the REGISTER goes to the peer.
		long acc = cfg.addAccount(peer.address, null, user, password, null, user, 300, false);
		phone.register();
		String register = peer.expect("REGISTER");
		// This challenge uses qop=auth, so digestOk checks the resend against the nc/cnonce form;
		// both replies carry To tag r1.
		peer.reply(register, 401, "Unauthorized", "r1", "WWW-Authenticate: Digest realm=\"test\", nonce=\"n1\", qop=\"auth\", algorithm=MD5\r\n", null);
		String authorized = peer.expect("REGISTER");
		assertTrue(SipPeer.digestOk(authorized, password));
		peer.reply(authorized, 200, "OK", "r1", "Expires: 300\r\n", null);
		// Waiting for the listener, not just sending the 200, makes sure the account state is
		// settled before the test goes on.
		awaitEvent("registered " + acc);
		return acc;
	}

	/** The peer's SDP: PCMU only, with a direction (sendrecv, sendonly, ...) and, when asked, H264 video. */
	protected static String sdp(String direction, boolean video) {
		// PCMU is payload 0 and H264 the dynamic payload 98; the same direction attribute is
		// written for the video stream too.
		return "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 5000 RTP/AVP 0\r\n"
				+ "a=rtpmap:0 PCMU/8000\r\na=" + direction + "\r\n"
				+ (video ? "m=video 5002 RTP/AVP 98\r\na=rtpmap:98 H264/90000\r\na=" + direction + "\r\n" : "");
	}

	/** Calls "200" from the account; the peer rings and answers with sdp. Returns the call id once connected; invite keeps the INVITE. */
	protected int outgoingCall(long acc, String sdp) {
		int callId;
		try {
			// startCall declares checked exceptions; wrapping them in AssertionError lets callers
			// skip throws clauses.
			callId = phone.startCall("200", acc);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		invite = peer.expect("INVITE");
		// The 180 and the 200 share To tag c1, so both belong to one dialog. The app's ACK is
		// taken before waiting for "connected".
		peer.reply(invite, 180, "Ringing", "c1", null, null);
		peer.reply(invite, 200, "OK", "c1", "Content-Type: application/sdp\r\n", sdp);
		peer.expect("ACK");
		awaitEvent("connected " + callId);
		return callId;
	}

	/** The peer sends an INVITE to user at the app; returns the "incoming" event (call id, account id, caller, packet). */
	protected String callIn(String user, String sipCallId, String sdp) {
		// The request URI is the given user at loopback on the app's SIP port.
		String target = "sip:" + user + "@127.0.0.1:" + cfg.getSipPort();
		peer.request("INVITE", target, "From: <sip:300@" + peer.address + ">;tag=" + sipCallId + "\r\nTo: <" + target + ">\r\nCall-ID: "
				+ sipCallId + "\r\nContent-Type: application/sdp\r\n", sdp, cfg.getSipPort());
		return awaitEvent("incoming ");
	}

	protected void await(BooleanSupplier condition) {
		// Ten-second limit; on timeout the failure message lists the events still queued, which
		// shows what did arrive.
		assertTrue("timed out; events: " + events, host.await(condition, 10000));
	}

	/** Waits for an event that starts with prefix and takes it, so that the next wait needs a new one. */
	protected String awaitEvent(String prefix) {
		// A one-element array lets the lambda hand back the match, since captured locals must be
		// effectively final.
		String[] found = new String[1];
		await(() -> {
			for (String e : events) {
				if (e.startsWith(prefix)) {
					found[0] = e;
					// Removing during the loop is fine because CopyOnWriteArrayList iterates over
					// a snapshot; only the first match is taken.
					events.remove(e);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Sleep helper that turns an interruption into an AssertionError so callers need no throws
	 * clause; SipPeer.expect polls with it.
	 */
	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
