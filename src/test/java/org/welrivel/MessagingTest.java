/*
 * Exercises text messaging, buddy presence, message-waiting and NOTIFY through the SDK against the
 * local SipPeer. Each test starts the service with initialize(), and most register account 100
 * with register(). Each step does one of three things: it calls the phone API and has the peer
 * expect and answer the resulting SIP request, or has the peer send a request of its own. It then
 * reads the listener's line through awaitEvent, which removes the line so a later wait needs a
 * fresh event. The private helpers build the peer's MESSAGE, NOTIFY and PIDF bodies, and bodies()
 * sorts message texts so the order of the store does not matter.
 */
package org.welrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.welrivel.api.SipManager.PresenceStatus;
import org.welrivel.api.SipMessage;

public class MessagingTest extends SdkTestBase {
	@Test
	public void sendAndReceiveMessages() throws Exception {
		initialize();
		// Sent with account id -1 before any account exists; the test expects status 500 and the
		// message still stored with its body.
		phone.sendTextMessage(-1, "early", "sip:200@" + peer.address);
		String[] status = awaitEvent("messagestatus ").split(" ");
		// The event splits as "messagestatus <id> <code>": index 1 is the stored message id, index
		// 2 the SIP status code.
		assertEquals("500 early", status[2] + " " + phone.getMessage(Long.parseLong(status[1])).getBody());
		long acc = register("100", "pw");
		String me = cfg.getAccountCallURL(acc), bob = "<sip:300@" + peer.address + ">";
		// The bare user "300" is expected to go out as To <sip:300@peer>, taking the account's
		// domain, as the assertion below checks.
		phone.sendTextMessage(acc, "hello", "300");
		String m = peer.expect("MESSAGE");
		// The first MESSAGE is challenged with a 407 whose Proxy-Authenticate has no qop, so
		// digestOk checks the resend against the plain ha1:nonce:ha2 form.
		peer.reply(m, 407, "Proxy Authentication Required", "m1", "Proxy-Authenticate: Digest realm=\"test\", nonce=\"n2\", algorithm=MD5\r\n", null);
		m = peer.expect("MESSAGE");
		assertTrue(SipPeer.digestOk(m, "pw"));
		assertEquals("hello " + bob, SipPeer.body(m) + " " + SipPeer.header(m, "To|t"));
		peer.reply(m, 200, "OK", "m1", null, null);
		status = awaitEvent("messagestatus ").split(" ");
		assertEquals("200", status[2]);
		SipMessage sent = phone.getMessage(Long.parseLong(status[1]));
		// A message the app sent is expected to be marked read, with To the bracketed peer URI and
		// From the account's call URL.
		assertEquals("hello " + bob + " " + me + " true", sent.getBody() + " " + sent.getTo() + " " + sent.getFrom() + " " + sent.isRead());

		// Failure path: a 404 reply should leave the stored message with status 404. It goes to
		// user 404, so it is not part of Bob's conversation below.
		phone.sendTextMessage(acc, "lost", "404");
		peer.reply(peer.expect("MESSAGE"), 404, "Not Found", "m2", null, null);
		status = awaitEvent("messagestatus ").split(" ");
		assertEquals(404, phone.getMessage(Long.parseLong(status[1])).getStatus());

		// The first incoming MESSAGE carries a display name and the second does not. Both events
		// show From as the bare bracketed URI, so both land in the same conversation.
		receive("\"Bob\" " + bob + ";tag=a1", "one");
		assertEquals("message one " + bob + " " + me, awaitEvent("message "));
		receive(bob + ";tag=a2", "two");
		assertEquals("message two " + bob + " " + me, awaitEvent("message "));
		// Both incoming messages start unread; marking the first read must leave exactly the
		// second.
		List<SipMessage> unread = phone.getUnreadedMessages(me);
		assertEquals(2, unread.size());
		phone.setMessageRead(unread.get(0), true);
		List<SipMessage> left = phone.getUnreadedMessages(me);
		assertEquals(1, left.size());
		assertEquals(unread.get(1).getId(), left.get(0).getId());
		// me is "<sip:...>"; the same unread list must come back when the brackets are stripped
		// off.
		assertEquals(1, phone.getUnreadedMessages(me.substring(1, me.length() - 1)).size());
		// Querying with both parties and with only the remote URI gives the same conversation: the
		// sent "hello" plus the two received messages.
		assertEquals("[hello, one, two]", bodies(phone.getAllMessages(me, bob)));
		assertEquals("[hello, one, two]", bodies(phone.getAllMessages(bob)));
		assertEquals("two", phone.getMessage(left.get(0).getId()).getBody());
		// After removal getMessage returns null and the conversation loses "two".
		phone.removeMessage(left.get(0).getId());
		assertNull(phone.getMessage(left.get(0).getId()));
		assertEquals("[hello, one]", bodies(phone.getAllMessages(bob)));
	}

	@Test
	public void presence() throws Exception {
		initialize();
		long acc = register("100", "pw");
		// The account's own address as the peer addresses it: user 100 at loopback on the app's
		// SIP port.
		String buddy = "sip:300@" + peer.address, me = "sip:100@127.0.0.1:" + cfg.getSipPort();
		phone.addBuddy(buddy);
		String sub = peer.expect("SUBSCRIBE");
		assertEquals("presence " + buddy, SipPeer.header(sub, "Event|o") + " " + sub.split(" ")[1]);
		// Tag p1 must match the tag notifyBuddy passes to inDialog, so its NOTIFYs belong to this
		// subscription.
		peer.reply(sub, 200, "OK", "p1", "Expires: 600\r\n", null);
		notifyBuddy(sub, "open", "lunch", false);
		assertEquals("presence " + buddy + " ONLINE lunch", awaitEvent("presence "));
		// basic open plus the rpid away activity maps to AWAY; basic closed maps to OFFLINE, and
		// the note is passed through in every case.
		notifyBuddy(sub, "open", "brb", true);
		assertEquals("presence " + buddy + " AWAY brb", awaitEvent("presence "));
		notifyBuddy(sub, "closed", "gone", false);
		assertEquals("presence " + buddy + " OFFLINE gone", awaitEvent("presence "));
		// Removing the buddy is expected to send a SUBSCRIBE with Expires 0 in the same Call-ID,
		// which ends that subscription.
		phone.removeBuddy(buddy);
		String unsub = peer.expect("SUBSCRIBE");
		assertEquals("0 " + SipPeer.header(sub, "Call-ID|i"), SipPeer.header(unsub, "Expires") + " " + SipPeer.header(unsub, "Call-ID|i"));

		// The roles flip and the peer now watches the app. Its SUBSCRIBE gets 200, and watched()
		// reads and answers each presence NOTIFY.
		peer.request("SUBSCRIBE", me, "From: <" + buddy + ">;tag=w1\r\nTo: <" + me + ">\r\nCall-ID: w1\r\nEvent: presence\r\nExpires: 600\r\n", null, cfg.getSipPort());
		peer.expect("SIP/2.0 200");
		assertTrue(watched().contains("<basic>open</basic>"));
		// AWAY keeps basic open and adds the note and rpid away; OFFLINE switches basic to closed.
		phone.setPresence(acc, PresenceStatus.AWAY, "brb");
		String pidf = watched();
		assertTrue(pidf, pidf.contains("<basic>open</basic>") && pidf.contains("<note>brb</note>") && pidf.contains("<rpid:away/>"));
		phone.setPresence(acc, PresenceStatus.OFFLINE, "bye");
		pidf = watched();
		assertTrue(pidf, pidf.contains("<basic>closed</basic>") && pidf.contains("<note>bye</note>"));
	}

	@Test
	public void mwiAndNotify() throws Exception {
		// MWI is enabled before initialize, so registering leads to the message-summary SUBSCRIBE
		// expected below.
		cfg.setMwiEnabled(true);
		initialize();
		long acc = register("100", "pw");
		String sub = peer.expect("SUBSCRIBE");
		assertEquals("message-summary", SipPeer.header(sub, "Event|o"));
		peer.reply(sub, 200, "OK", "s1", "Expires: 3600\r\n", null);
		String body = "Messages-Waiting: yes\r\nVoice-Message: 2/0\r\n";
		// The NOTIFY travels in that subscription's dialog (tag s1); the mwi listener gets the
		// account id, content type and body unchanged.
		peer.inDialog(sub, "s1", "NOTIFY", "Event: message-summary\r\nSubscription-State: active\r\nContent-Type: application/simple-message-summary\r\n",
				body, cfg.getSipPort());
		assertEquals("mwi " + acc + " application/simple-message-summary " + body, awaitEvent("mwi "));

		// Expected to send a NOTIFY to user 200 at the account's server, with Event "dialog" and
		// the body "state".
		phone.sendRequestNotify(acc, "state", "200");
		String n = peer.expect("NOTIFY");
		assertEquals("NOTIFY sip:200@" + peer.address + " dialog state", n.split(" ")[0] + " " + n.split(" ")[1] + " " + SipPeer.header(n, "Event|o") + " " + SipPeer.body(n));
		peer.reply(n, 200, "OK", "n0", null, null);
		// A null from makes receive send an out-of-dialog NOTIFY with Event check-sync; the notify
		// listener gets only its body.
		receive(null, "sync");
		assertEquals("notify sync", awaitEvent("notify "));
	}

	/** The peer sends a MESSAGE from from to the account, or with from null an out-of-dialog NOTIFY. */
	private void receive(String from, String body) {
		String me = "sip:100@127.0.0.1:" + cfg.getSipPort();
		// The body doubles as the Call-ID, so each test message has its own. The default From with
		// tag n1 is used only for the NOTIFY case.
		String headers = "From: " + (from != null ? from : "<sip:300@" + peer.address + ">;tag=n1") + "\r\nTo: <" + me + ">\r\nCall-ID: " + body
				+ "\r\nContent-Type: text/plain\r\n" + (from != null ? "" : "Event: check-sync\r\nSubscription-State: active\r\n");
		peer.request(from != null ? "MESSAGE" : "NOTIFY", me, headers, body, cfg.getSipPort());
	}

	/** The peer's NOTIFY in the buddy's subscription: PIDF with basic, note and, when asked, the rpid activity away. */
	private void notifyBuddy(String sub, String basic, String note, boolean away) {
		// The basic value, the note and the optional dm:person away activity are the inputs that
		// the presence test maps to ONLINE, AWAY and OFFLINE.
		peer.inDialog(sub, "p1", "NOTIFY", "Event: presence\r\nSubscription-State: active\r\nContent-Type: application/pidf+xml\r\n",
				"<?xml version=\"1.0\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\""
						+ " xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\"sip:300@" + peer.address + "\"><tuple id=\"a\"><status><basic>"
						+ basic + "</basic></status><note>" + note + "</note></tuple>"
						+ (away ? "<dm:person id=\"p\"><rpid:activities><rpid:away/></rpid:activities></dm:person>" : "") + "</presence>", cfg.getSipPort());
	}

	/** The app's next presence NOTIFY to the peer watching it, answered; returns its body. */
	private String watched() {
		String n = peer.expect("NOTIFY");
		assertEquals("presence active application/pidf+xml",
				SipPeer.header(n, "Event|o") + " " + SipPeer.header(n, "Subscription-State") + " " + SipPeer.header(n, "Content-Type|c"));
		// A 200 is sent so the app stops retransmitting; with a null toTag the To header is copied
		// back as it came.
		peer.reply(n, 200, "OK", null, null, null);
		return SipPeer.body(n);
	}

	private static String bodies(List<SipMessage> messages) {
		List<String> b = new ArrayList<String>();
		for (SipMessage m : messages) {
			b.add(m.getBody());
		}
		// Sorting makes the comparison independent of the order in which the store returns
		// messages.
		Collections.sort(b);
		return b.toString();
	}
}
