package org.welrivel;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The start command as a user runs it, against a registrar that challenges once and checks the digest. */
public class StartCommandTest {
	/** The first REGISTER, however long the host takes to start. */
	private static String firstRegister(SipPeer peer) {
		while (!peer.socket.isClosed()) {
			try {
				return peer.expect("REGISTER");
			} catch (AssertionError e) {
				// not yet
			}
		}
		return null;
	}

	@Test
	public void startInitializesAndRegisters() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		boolean ok;
		try (SipPeer peer = new SipPeer()) {
			Thread registrar = new Thread(() -> {
				peer.reply(firstRegister(peer), 401, "Unauthorized", "s1", "WWW-Authenticate: Digest realm=\"test\", nonce=\"n1\"\r\n", null);
				String r = peer.expect("REGISTER");
				peer.reply(r, SipPeer.digestOk(r, "secret") ? 200 : 403, "Answer", "s1", null, null);
			});
			registrar.setDaemon(true);
			registrar.start();
			System.setOut(new PrintStream(printed, true));
			try {
				ok = Start.run(new String[]{peer.address, "100", "secret"});
			} finally {
				System.setOut(out);
			}
		}
		String text = printed.toString();
		assertTrue(text, ok);
		assertTrue(text, text.contains("Initialize: SUCCESS"));
		assertTrue(text, text.contains("Register: registered, account "));
	}
}
