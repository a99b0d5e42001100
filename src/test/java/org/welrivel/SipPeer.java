package org.welrivel;

import static org.junit.Assert.fail;

import java.io.Closeable;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The far end in tests: a SIP peer on 127.0.0.1 over UDP that reads and writes plain SIP text. */
public class SipPeer implements Closeable {
	public final DatagramSocket socket;
	public final int port;
	public final String address;
	private final List<String> received = new CopyOnWriteArrayList<String>();
	private int cseq = 1;
	private int inviteCseq;
	private String lastInvite;
	private int lastSeen = 0;
	private final Set<String> taken = new HashSet<String>();

	public SipPeer() throws Exception {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		port = socket.getLocalPort();
		address = "127.0.0.1:" + port;
		Thread reader = new Thread(() -> {
			byte[] buf = new byte[65535];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					socket.receive(p);
					received.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					return;
				}
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Waits for the next message, after the ones already taken, whose first line starts with start (a
	 * method or "SIP/2.0 200"); a retransmission of a message already taken is passed over.
	 */
	public String expect(String start) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (int i = lastSeen; i < received.size(); i++) {
				String msg = received.get(i);
				if (msg.startsWith(start) && taken.add(msg.substring(0, msg.indexOf('\r')) + header(msg, "Via|v") + header(msg, "CSeq"))) {
					lastSeen = i + 1;
					return msg;
				}
			}
			SdkTestBase.pause(20);
		}
		fail("peer got no " + start + " in " + received);
		return null;
	}

	public static String header(String msg, String name) {
		Matcher m = Pattern.compile("(?im)^(?:" + name + "):[ \\t]*(.*?)\\r?$").matcher(msg);
		return m.find() ? m.group(1) : null;
	}

	public static String body(String msg) {
		int i = msg.indexOf("\r\n\r\n");
		return i < 0 ? "" : msg.substring(i + 4);
	}

	/** The URI inside a From, To or Contact value. */
	public static String uri(String value) {
		Matcher m = Pattern.compile("<([^>]*)>").matcher(value);
		return m.find() ? m.group(1) : value.replaceAll(";.*", "").trim();
	}

	/** Sends a response to a request back to its top Via; a To without tag gets toTag. */
	public void reply(String request, int code, String reason, String toTag, String extra, String body) {
		StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
		Matcher via = Pattern.compile("(?im)^(?:Via|v):.*$").matcher(request);
		while (via.find()) {
			sb.append(via.group().trim()).append("\r\n");
		}
		String to = header(request, "To|t");
		if (toTag != null && !to.contains("tag=")) {
			to += ";tag=" + toTag;
		}
		sb.append("From: ").append(header(request, "From|f")).append("\r\nTo: ").append(to)
				.append("\r\nCall-ID: ").append(header(request, "Call-ID|i")).append("\r\nCSeq: ").append(header(request, "CSeq"))
				.append("\r\nContact: <sip:peer@").append(address).append(">\r\n");
		Matcher sent = Pattern.compile("SIP/2.0/UDP ([^;\\s:]+):?(\\d*)").matcher(header(request, "Via|v"));
		sent.find();
		send(sb, extra, body, sent.group(1), sent.group(2).isEmpty() ? 5060 : Integer.parseInt(sent.group(2)));
	}

	/** Sends a request to the app's port; the headers are given whole (From, To, Call-ID, ...), Via and CSeq are added (an ACK takes the INVITE's). */
	public void request(String method, String requestUri, String headers, String body, int toPort) {
		int n = method.equals("ACK") ? inviteCseq : cseq++;
		StringBuilder sb = new StringBuilder(method + " " + requestUri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + address
				+ ";branch=z9hG4bK" + System.nanoTime() + "\r\nMax-Forwards: 70\r\nCSeq: " + n + " " + method
				+ "\r\nContact: <sip:peer@" + address + ">\r\n");
		if (method.equals("INVITE")) {
			inviteCseq = n;
			lastInvite = send(sb, headers, body, "127.0.0.1", toPort);
		} else {
			send(sb, headers, body, "127.0.0.1", toPort);
		}
	}

	/** Cancels the last INVITE that the peer sent. */
	public void cancel(int toPort) {
		String invite = lastInvite.substring(0, lastInvite.indexOf("Content-Length"));
		send(new StringBuilder(invite.replaceFirst("^INVITE", "CANCEL").replaceFirst("(CSeq: \\d+) INVITE", "$1 CANCEL")), null, null, "127.0.0.1", toPort);
	}

	/**
	 * A request inside a dialog: one the app opened (msg is its INVITE or SUBSCRIBE, toTag the tag
	 * that the peer answered with) or one the peer opened (msg is the app's 2xx, toTag null).
	 */
	public void inDialog(String msg, String toTag, String method, String extra, String body, int toPort) {
		String from = toTag != null ? header(msg, "To|t") + ";tag=" + toTag : header(msg, "From|f");
		String to = toTag != null ? header(msg, "From|f") : header(msg, "To|t");
		String headers = "From: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + header(msg, "Call-ID|i") + "\r\n" + (extra == null ? "" : extra);
		request(method, uri(header(msg, "Contact|m")), headers, body, toPort);
	}

	private String send(StringBuilder sb, String extra, String body, String host, int port) {
		if (extra != null) {
			sb.append(extra);
		}
		byte[] content = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
		sb.append("Content-Length: ").append(content.length).append("\r\n\r\n").append(body == null ? "" : body);
		byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
			return sb.toString();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Checks a Digest Authorization or Proxy-Authorization header against the password (MD5, with or without qop=auth). */
	public static boolean digestOk(String request, String password) {
		String auth = header(request, "Authorization|Proxy-Authorization");
		if (auth == null) {
			return false;
		}
		String method = request.substring(0, request.indexOf(' '));
		String ha1 = md5(param(auth, "username") + ":" + param(auth, "realm") + ":" + password);
		String ha2 = md5(method + ":" + param(auth, "uri"));
		String qop = param(auth, "qop");
		String expected = qop == null ? md5(ha1 + ":" + param(auth, "nonce") + ":" + ha2)
				: md5(ha1 + ":" + param(auth, "nonce") + ":" + param(auth, "nc") + ":" + param(auth, "cnonce") + ":" + qop + ":" + ha2);
		return expected.equals(param(auth, "response"));
	}

	private static String param(String header, String name) {
		Matcher m = Pattern.compile("(?i)[\\s,]" + name + "=\"?([^\",]*)\"?").matcher(" " + header.substring(header.indexOf(' ')));
		return m.find() ? m.group(1) : null;
	}

	private static String md5(String s) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
