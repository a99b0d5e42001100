/*
 * Sends and answers SIP through JAIN-SIP, but its addresses come only from the local interfaces,
 * with none of the STUN or ICE that pjsua can use.
 */
package org.welrivel.jni;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;
import org.welrivel.utils.Log;

/**
 * Stand-in for the native SIP stack's signalling (stubs/, not the real library): real SIP over
 * JAIN-SIP. Events go to the Callback on one thread, which also runs the timers.
 */
class SipEngine implements SipListener {
	private static final String THIS_FILE = "SipEngine";
	static final int EINVAL = 70004, EFAIL = 70001, EURI = 171039, EINUSE = 120098, ETP = 171060;
	private static final int CALLING = pjsua.PJSIP_INV_STATE_CALLING, INCOMING = pjsua.PJSIP_INV_STATE_INCOMING, EARLY = pjsua.PJSIP_INV_STATE_EARLY,
			CONNECTING = pjsua.PJSIP_INV_STATE_CONNECTING, CONFIRMED = pjsua.PJSIP_INV_STATE_CONFIRMED, DISCONNECTED = pjsua.PJSIP_INV_STATE_DISCONNECTED;
	private static final String SDP = "application/sdp";
	final ScheduledExecutorService ex = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, THIS_FILE);
		t.setDaemon(true);
		return t;
	});
	final Media m = new Media(this);
	private final Map<Integer, Acc> accs = new TreeMap<>();
	private final Map<Integer, Call> calls = new TreeMap<>();
	private final Map<Integer, Buddy> buddies = new TreeMap<>();
	private final List<ListeningPoint> tps = new ArrayList<>();
	private final SipStack stack;
	private final AddressFactory af;
	private final HeaderFactory hf;
	private final MessageFactory mf;
	private SipProvider prov;
	/** JAIN-SIP's event thread: its stop() does not wake it. */
	private Thread scanner;
	Callback cb = new Callback();
	String ua;

	private static class Acc {
		int id;
		long cseq;
		pjsua_acc_config cfg;
		Address addr;
		String user, mwiCallId, activity = "", note = "";
		ListeningPoint lp;
		CallIdHeader cid;
		boolean reg, online = true;
		Future<?> reregister;
		final List<Dialog> watchers = new ArrayList<>();
	}

	private static class Call {
		int id, state, cw = -1, rw = -1;
		/** The remote's video size last reported, null while it sends none. */
		int[] fmt;
		Acc a;
		Dialog d;
		ClientTransaction ct;
		ServerTransaction st;
		/** zrtpHash: our ZRTP hash, null without ZRTP. */
		String cid, host, rsdp, zrtpHash;
		/** zrtpReported: the ZRTP outcome was reported (once a call). */
		boolean in, video, want, hold, hung, zrtpReported;
	}

	private static class Buddy {
		int id;
		Acc a;
		String uri, cid;
		Dialog d;
	}

	private record Pager(Acc a, long ud, String to, String body) {
	}

	SipEngine() throws Exception {
		SipFactory f = SipFactory.getInstance();
		f.setPathName("gov.nist");
		Properties p = new Properties();
		p.setProperty("javax.sip.STACK_NAME", THIS_FILE + UUID.randomUUID());
		p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
		p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
		Set<Thread> old = Thread.getAllStackTraces().keySet();
		stack = f.createSipStack(p);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			scanner = old.contains(t) || !t.getName().equals("EventScannerThread") ? scanner : t;
		}
		af = f.createAddressFactory();
		hf = f.createHeaderFactory();
		mf = f.createMessageFactory();
	}

	synchronized int transport(int type, int port, int[] id) {
		// Only UDP and TCP; a TLS transport, which pjsua can create, gives ETP here.
		if (type != pjsua.PJSIP_TRANSPORT_UDP && type != pjsua.PJSIP_TRANSPORT_TCP) {
			return ETP;
		}
		boolean tcp = type == pjsua.PJSIP_TRANSPORT_TCP;
		try (Closeable s = tcp ? new ServerSocket(port) : new DatagramSocket(port)) {
			// free: a failed listening point would stay in the stack and break its stop()
		} catch (IOException x) {
			return EINUSE;
		}
		try {
			ListeningPoint lp = stack.createListeningPoint("0.0.0.0", port, tcp ? "tcp" : "udp");
			if (prov == null) {
				prov = stack.createSipProvider(lp);
				prov.addSipListener(this);
			} else {
				prov.addListeningPoint(lp);
			}
			tps.add(lp);
			id[0] = tps.size() - 1;
			return pjsua.PJ_SUCCESS;
		} catch (Exception x) {
			Log.w(THIS_FILE, "transport " + port, x);
			return EFAIL;
		}
	}

	void destroy() {
		ex.shutdownNow();
		for (int i = 0; i < 5; i++) {
			try {
				stack.stop();
				break;
			} catch (Exception x) {
				// a JAIN-SIP processor stopped before its thread ran: it is closed and removed, stop the rest
			}
		}
		if (scanner != null) {
			scanner.interrupt();
		}
		SipFactory.getInstance().resetFactory();
	}

	// ---- accounts ----

	synchronized int accAdd(pjsua_acc_config c, int[] p) {
		Acc a = new Acc();
		try {
			a.cfg = c;
			a.addr = af.createAddress(c.id);
			a.user = ((SipURI) a.addr.getURI()).getUser();
			a.lp = tps.get(c.transport_id);
			a.cid = hf.createCallIdHeader(tag() + tag());
		} catch (Exception x) {
			return EURI;
		}
		a.id = free(accs);
		accs.put(a.id, a);
		p[0] = a.id;
		if (c.reg_uri != null) {
			register(a, c.reg_timeout);
		}
		return pjsua.PJ_SUCCESS;
	}

	synchronized int accDel(int id) {
		Acc a = accs.remove(id);
		if (a == null) {
			return EINVAL;
		}
		if (a.reg) {
			register(a, 0);
		}
		return pjsua.PJ_SUCCESS;
	}

	synchronized int setRegistration(int id, boolean renew) {
		Acc a = accs.get(id);
		if (a == null || a.cfg.reg_uri == null) {
			return EINVAL;
		}
		register(a, renew ? a.cfg.reg_timeout : 0);
		return pjsua.PJ_SUCCESS;
	}

	synchronized void register(Acc a, int exp) {
		if (exp > 0 && accs.get(a.id) != a) {
			return;
		}
		if (a.reregister != null) {
			a.reregister.cancel(false);
		}
		try {
			Request r = req(a, Request.REGISTER, af.createURI(a.cfg.reg_uri), a.addr, a.cid, ++a.cseq);
			r.setHeader(hf.createExpiresHeader(exp));
			for (String l : emptyIfNull(a.cfg.reg_headers).split("\r?\n")) {
				int i = l.indexOf(':');
				if (i > 0) {
					r.addHeader(hf.createHeader(l.substring(0, i).trim(), l.substring(i + 1).trim()));
				}
			}
			send(r, a, null);
		} catch (Exception x) {
			Log.w(THIS_FILE, "register", x);
			post(() -> cb.on_reg_state(a.id, 503, x.toString(), 0));
		}
	}

	private void regDone(Acc a, Request q, Response r, int code, String reason) {
		int exp = code / 100 == 2 ? q.getExpires().getExpires() : 0;
		if (code < 200) {
			return;
		}
		if (exp > 0) {
			exp = r.getExpires() != null ? r.getExpires().getExpires() : exp;
			for (ListIterator<?> i = r.getHeaders(ContactHeader.NAME); i.hasNext();) {
				ContactHeader ch = (ContactHeader) i.next();
				if (ch.getExpires() > 0 && ch.getAddress().getURI() instanceof SipURI s && s.getPort() == a.lp.getPort() && Objects.equals(s.getUser(), a.user)) {
					exp = ch.getExpires();
				}
			}
			a.reregister = ex.schedule(() -> register(a, a.cfg.reg_timeout), Math.max(exp - 5, (exp + 1) / 2), TimeUnit.SECONDS);
			if (a.cfg.mwi_enabled && a.mwiCallId == null) {
				try {
					a.mwiCallId = cid(subscribe(a, a.addr, "message-summary", "application/simple-message-summary", 3600, a).getRequest());
				} catch (Exception x) {
					Log.w(THIS_FILE, "mwi", x);
				}
			}
		}
		a.reg = exp > 0;
		int e = exp;
		post(() -> cb.on_reg_state(a.id, code, reason, e));
	}

	synchronized int setOnline(int id, boolean on, String act, String note) {
		Acc a = accs.get(id);
		if (a == null) {
			return EINVAL;
		}
		a.online = on;
		a.activity = emptyIfNull(act);
		a.note = emptyIfNull(note).replace("&", "&amp;").replace("<", "&lt;");
		for (Dialog d : a.watchers) {
			try {
				pidf(a, d, true);
			} catch (Exception x) {
				Log.w(THIS_FILE, "presence", x);
			}
		}
		return pjsua.PJ_SUCCESS;
	}

	/** MESSAGE (event null) or an out-of-dialog NOTIFY. */
	synchronized int send(int acc, String to, String type, String body, long ud, String event) {
		Acc a = accs.get(acc);
		if (a == null) {
			return EINVAL;
		}
		try {
			Address t = af.createAddress(to);
			Request r = req(a, event == null ? Request.MESSAGE : Request.NOTIFY, t.getURI(), t, null, 1);
			if (event != null) {
				r.setHeader(hf.createEventHeader(event));
				r.setHeader(hf.createHeader(SubscriptionStateHeader.NAME, "active"));
			}
			r.setContent(body, (ContentTypeHeader) hf.createHeader(ContentTypeHeader.NAME, type));
			send(r, event == null ? new Pager(a, ud, to, body) : a, null);
			return pjsua.PJ_SUCCESS;
		} catch (Exception x) {
			Log.w(THIS_FILE, "send to " + to, x);
			return EURI;
		}
	}

	synchronized int buddyAdd(int acc, String uri, int[] p) {
		Acc a = accs.get(acc);
		if (a == null) {
			return EINVAL;
		}
		Buddy b = new Buddy();
		try {
			b.a = a;
			b.uri = uri;
			b.cid = cid(subscribe(a, af.createAddress(uri), "presence", "application/pidf+xml", 600, b).getRequest());
		} catch (Exception x) {
			Log.w(THIS_FILE, "buddy " + uri, x);
			return EURI;
		}
		b.id = p[0] = free(buddies);
		buddies.put(b.id, b);
		return pjsua.PJ_SUCCESS;
	}

	synchronized int buddyDel(int id) {
		Buddy b = buddies.remove(id);
		try {
			if (b != null && b.d != null) {
				Request r = b.d.createRequest(Request.SUBSCRIBE);
				r.setHeader(hf.createEventHeader("presence"));
				r.setHeader(hf.createExpiresHeader(0));
				send(r, b.a, b.d);
			}
			return b == null ? EINVAL : pjsua.PJ_SUCCESS;
		} catch (Exception x) {
			Log.w(THIS_FILE, "buddy_del", x);
			return EFAIL;
		}
	}

	synchronized int buddyFind(String uri) {
		for (Buddy b : buddies.values()) {
			if (b.uri.equals(uri)) {
				return b.id;
			}
		}
		return -1;
	}

	// ---- calls ----

	synchronized int makeCall(int acc, String dst, boolean video, int[] p) {
		Acc a = accs.get(acc);
		if (a == null) {
			return EINVAL;
		}
		Call c = new Call();
		Address to;
		try {
			to = af.createAddress(dst);
			c.host = host(((SipURI) to.getURI()).getHost());
		} catch (ParseException | ClassCastException x) {
			return EURI;
		}
		try {
			c.a = a;
			c.want = video;
			c.zrtpHash = m.zrtpHash();
			Request r = req(a, Request.INVITE, to.getURI(), to, null, 1);
			r.setContent(m.offer(video, "sendrecv", c.host, c.zrtpHash), (ContentTypeHeader) hf.createHeader(ContentTypeHeader.NAME, SDP));
			c.cid = cid(r);
			c.ct = send(r, c, null);
			c.d = c.ct.getDialog();
			c.id = p[0] = free(calls);
			calls.put(c.id, c);
			c.state = CALLING;
			state(c, 0, "", r.toString());
			return pjsua.PJ_SUCCESS;
		} catch (Exception x) {
			Log.w(THIS_FILE, "call " + dst, x);
			return EFAIL;
		}
	}

	synchronized int answer(int id, int code, String reason, boolean video) {
		Call c = calls.get(id);
		if (c == null || !c.in || c.state >= CONNECTING) {
			return EINVAL;
		}
		try {
			Response r = resp(c.st, code, code < 300 ? c.a : null, reason);
			if (code / 100 == 2) {
				c.want = video;
				c.video = video && (c.rsdp == null || Media.video(c.rsdp));
				r.setContent(c.rsdp == null ? m.offer(c.video, "sendrecv", c.host, c.zrtpHash) : m.answer(c.rsdp, c.video, c.host, false, c.zrtpHash),
						(ContentTypeHeader) hf.createHeader(ContentTypeHeader.NAME, SDP));
			}
			c.st.sendResponse(r);
			if (code >= 300) {
				end(c, code, r.getReasonPhrase(), r.toString());
			} else {
				c.d = c.st.getDialog();
				c.state = code < 200 ? EARLY : CONNECTING;
				state(c, code, r.getReasonPhrase(), r.toString());
			}
			return pjsua.PJ_SUCCESS;
		} catch (Exception x) {
			Log.w(THIS_FILE, "answer", x);
			return EFAIL;
		}
	}

	synchronized int hangup(int id, int code, String reason) {
		Call c = calls.get(id);
		if (c == null) {
			return EINVAL;
		}
		try {
			if (c.state >= CONNECTING) {
				Request b = c.d.createRequest(Request.BYE);
				send(b, c, c.d);
				end(c, 200, "Normal call clearing", b.toString());
			} else if (c.in) {
				Response r = resp(c.st, code >= 300 ? code : 603, null, reason);
				c.st.sendResponse(r);
				end(c, r.getStatusCode(), r.getReasonPhrase(), r.toString());
			} else {
				c.hung = true;
				prov.getNewClientTransaction(c.ct.createCancel()).sendRequest();
			}
			return pjsua.PJ_SUCCESS;
		} catch (Exception x) {
			Log.w(THIS_FILE, "hangup", x);
			end(c, 500, x.toString(), "");
			return EFAIL;
		}
	}

	/** re-INVITE or UPDATE with a new offer; hold and video null keep the call's values. */
	synchronized int offer(int id, String method, Boolean hold, Boolean video) {
		Call c = calls.get(id);
		if (c == null || c.state != CONFIRMED) {
			return EINVAL;
		}
		c.hold = hold != null ? hold : c.hold;
		c.want = video != null ? video : c.want;
		return inDialog(id, method, SDP, m.offer(c.want, c.hold ? "sendonly" : "sendrecv", c.host, c.zrtpHash), null);
	}

	synchronized int inDialog(int id, String method, String type, String body, String referTo) {
		Call c = calls.get(id);
		if (c == null || c.d == null) {
			return EINVAL;
		}
		try {
			Request r = c.d.createRequest(method);
			if (referTo != null) {
				r.setHeader(hf.createHeader(ReferToHeader.NAME, referTo));
				r.setHeader(hf.createHeader("Referred-By", c.a.addr.toString()));
			}
			if (body != null) {
				r.setContent(body, (ContentTypeHeader) hf.createHeader(ContentTypeHeader.NAME, type));
			}
			send(r, c, c.d);
			return pjsua.PJ_SUCCESS;
		} catch (Exception x) {
			Log.w(THIS_FILE, method, x);
			return EFAIL;
		}
	}

	synchronized int xferReplaces(int id, int dest) {
		Call o = calls.get(dest);
		if (o == null || o.d == null) {
			return EINVAL;
		}
		Dialog d = o.d;
		return inDialog(id, Request.REFER, null, null, "<" + d.getRemoteParty().getURI() + "?Replaces=" + esc(d.getCallId().getCallId())
				+ "%3Bto-tag%3D" + esc(d.getRemoteTag()) + "%3Bfrom-tag%3D" + esc(d.getLocalTag()) + ">");
	}

	synchronized boolean hasCall(int id) {
		return calls.containsKey(id);
	}

	private void media(Call c) {
		int s = c.hold ? pjsua.PJSUA_CALL_MEDIA_LOCAL_HOLD : Media.held(c.rsdp) ? pjsua.PJSUA_CALL_MEDIA_REMOTE_HOLD : pjsua.PJSUA_CALL_MEDIA_ACTIVE;
		if (c.video != c.cw >= 0) {
			m.free(c.cw);
			m.free(c.rw);
			c.cw = c.video ? m.win(true) : -1;
			c.rw = c.video ? m.win(false) : -1;
		}
		int cw = c.cw, rw = c.rw;
		boolean v = c.video;
		post(() -> cb.on_call_media_state(c.id, s, v, cw, rw));
		int[] f = v ? Media.sendSize(c.rsdp) : null;
		if (f != null && !Arrays.equals(f, c.fmt)) {
			post(() -> cb.on_vid_fmt_changed(c.id, f[0], f[1]));
		}
		c.fmt = f;
		if (s == pjsua.PJSUA_CALL_MEDIA_ACTIVE && !c.zrtpReported) {
			c.zrtpReported = true;
			String party = party(c), zrtpHash = c.zrtpHash, rsdp = c.rsdp;
			post(() -> m.secure(c.id, party, zrtpHash, rsdp));
		}
	}

	/** Sets or clears the SAS verified flag of the call's remote party. */
	synchronized int verify(int id, boolean verified) {
		Call c = calls.get(id);
		if (c == null || c.d == null) {
			return EINVAL;
		}
		m.verify(party(c), verified);
		return pjsua.PJ_SUCCESS;
	}

	private static String party(Call c) {
		return c.d.getRemoteParty().getURI().toString();
	}

	private void state(Call c, int code, String reason, String pk) {
		int s = c.state;
		post(() -> cb.on_call_state(c.id, s, code, reason, pk));
	}

	private void end(Call c, int code, String reason, String pk) {
		if (c.state != DISCONNECTED) {
			c.state = DISCONNECTED;
			calls.remove(c.id);
			m.free(c.cw);
			m.free(c.rw);
			state(c, code, reason, pk);
		}
	}

	// ---- listener ----

	@Override
	public synchronized void processRequest(RequestEvent ev) {
		Request q = ev.getRequest();
		String method = q.getMethod(), pk = q.toString(), body = text(q), event = hv(q, EventHeader.NAME).split(";")[0].trim();
		Call c = call(cid(q));
		HookSipMessagesCallback h = pjsuaJNI.hook;
		try {
			if (method.equals(Request.ACK)) {
				if (c != null && c.state == CONNECTING) {
					c.rsdp = body != null ? body : c.rsdp;
					c.state = CONFIRMED;
					media(c);
					state(c, 200, "OK", pk);
				}
				return;
			}
			ServerTransaction st = ev.getServerTransaction();
			if (st == null) {
				st = prov.getNewServerTransaction(q);
			}
			if (c == null && "BYE CANCEL UPDATE INFO REFER".contains(method)) {
				reply(st, 481);
				return;
			}
			switch (method) {
				case Request.INVITE -> {
					if (c == null) {
						incoming(st, q, body, pk);
						return;
					}
					c.rsdp = body != null ? body : c.rsdp;
					c.video &= Media.video(c.rsdp);
					Response r = resp(st, 200, c.a, null);
					r.setContent(body == null ? m.offer(c.video, c.hold ? "sendonly" : "sendrecv", c.host, c.zrtpHash) : m.answer(body, c.video, c.host, c.hold, c.zrtpHash),
							(ContentTypeHeader) hf.createHeader(ContentTypeHeader.NAME, SDP));
					st.sendResponse(r);
					media(c);
				}
				case Request.BYE -> {
					reply(st, 200);
					end(c, 200, "Normal call clearing", pk);
				}
				case Request.CANCEL -> {
					reply(st, 200);
					if (c.in && c.state < CONNECTING) {
						c.st.sendResponse(resp(c.st, 487, null, null));
						end(c, 487, "Request Terminated", pk);
					}
				}
				case Request.UPDATE -> {
					Response r = resp(st, 200, c.a, null);
					if (body != null) {
						r.setContent(m.answer(body, c.video, c.host, c.hold, c.zrtpHash), (ContentTypeHeader) hf.createHeader(ContentTypeHeader.NAME, SDP));
					}
					st.sendResponse(r);
					String contact = hv(q, ContactHeader.NAME);
					if (h != null) {
						post(() -> h.on_update_received(c.a.id, c.id, new pj_str_t(contact), new pj_str_t(emptyIfNull(body))));
					}
				}
				case Request.INFO -> {
					reply(st, 200);
					Matcher x = Pattern.compile("Signal\\s*=\\s*(\\S)").matcher(emptyIfNull(body));
					if (!hv(q, ContentTypeHeader.NAME).toLowerCase().startsWith("application/dtmf-relay")) {
						if (h != null) {
							post(() -> h.on_info_received(c.a.id, c.id, new pj_str_t(pk)));
						}
					} else if (x.find()) {
						int d = x.group(1).charAt(0);
						post(() -> cb.on_dtmf_digit(c.id, d));
					}
				}
				case Request.REFER -> {
					st.sendResponse(resp(st, 202, c.a, null));
					String to = ((ReferToHeader) q.getHeader(ReferToHeader.NAME)).getAddress().getURI().toString();
					post(() -> cb.on_call_transfer_request(c.id, to));
				}
				case Request.MESSAGE -> {
					Acc a = accFor(q);
					reply(st, a == null ? 404 : 200);
					ContactHeader ch = (ContactHeader) q.getHeader(ContactHeader.NAME);
					String from = from(q).toString(), to = ((ToHeader) q.getHeader(ToHeader.NAME)).getAddress().toString(),
							contact = (ch != null ? ch.getAddress() : from(q)).getURI().toString(), type = hv(q, ContentTypeHeader.NAME);
					if (a != null) {
						post(() -> cb.on_pager(a.id, from, to, contact, type, emptyIfNull(body)));
					}
				}
				case Request.NOTIFY -> notified(st, q, c, ev.getDialog(), event, emptyIfNull(body));
				case Request.SUBSCRIBE -> subscribed(st, q, event);
				case Request.OPTIONS -> reply(st, 200);
				default -> reply(st, 405);
			}
		} catch (TransactionAlreadyExistsException x) {
			// a retransmission
		} catch (Exception x) {
			Log.w(THIS_FILE, "request " + method, x);
		}
	}

	private void incoming(ServerTransaction st, Request q, String body, String pk) throws Exception {
		Acc a = accFor(q);
		if (a == null) {
			reply(st, 404);
			return;
		}
		Call c = new Call();
		c.a = a;
		c.in = true;
		c.st = st;
		c.d = st.getDialog();
		c.cid = cid(q);
		c.host = host(((ViaHeader) q.getHeader(ViaHeader.NAME)).getHost());
		c.rsdp = body;
		c.zrtpHash = m.zrtpHash();
		c.state = INCOMING;
		c.id = free(calls);
		calls.put(c.id, c);
		String from = from(q).toString();
		post(() -> cb.on_incoming_call(a.id, c.id, from, pk));
	}

	private void notified(ServerTransaction st, Request q, Call c, Dialog d, String event, String b) throws Exception {
		reply(st, 200);
		String cid = cid(q), type = hv(q, ContentTypeHeader.NAME);
		if (c != null && event.equals("refer")) {
			Matcher x = Pattern.compile("SIP/2.0 (\\d+) ?(.*)").matcher(b);
			boolean fin = hv(q, SubscriptionStateHeader.NAME).toLowerCase().startsWith("terminated");
			if (x.find()) {
				int code = Integer.parseInt(x.group(1));
				String text = x.group(2).trim();
				post(() -> cb.on_call_transfer_status(c.id, code, text, fin));
			}
			return;
		}
		for (Buddy bd : buddies.values()) {
			if (bd.cid.equals(cid)) {
				bd.d = d != null ? d : bd.d;
				boolean open = xml(b, "<(?:\\w+:)?basic>([^<]*)").equalsIgnoreCase("open");
				String act = xml(b, "<(?:\\w+:)?activities>\\s*<(?:\\w+:)?([\\w-]+)"), note = xml(b, "<(?:\\w+:)?note[^>]*>([^<]*)");
				post(() -> cb.on_buddy_state(bd.uri, open, act, note));
				return;
			}
		}
		Acc a = accFor(q);
		for (Acc x : accs.values()) {
			a = cid.equals(x.mwiCallId) ? x : a;
		}
		int id = a == null ? -1 : a.id;
		if (event.equals("message-summary")) {
			post(() -> cb.on_mwi_info(id, type, b));
		} else if (((ToHeader) q.getHeader(ToHeader.NAME)).getTag() == null) {
			post(() -> cb.on_notify(id, event, b));
		}
	}

	private void subscribed(ServerTransaction st, Request q, String event) throws Exception {
		Acc a = accFor(q);
		if (a == null || !event.equals("presence")) {
			reply(st, a == null ? 404 : 489);
			return;
		}
		int exp = q.getExpires() == null ? 3600 : q.getExpires().getExpires();
		Response r = resp(st, 200, a, null);
		r.setHeader(hf.createExpiresHeader(exp));
		st.sendResponse(r);
		Dialog d = st.getDialog();
		a.watchers.remove(d);
		if (exp > 0) {
			a.watchers.add(d);
		}
		pidf(a, d, exp > 0);
	}

	private void pidf(Acc a, Dialog d, boolean on) throws Exception {
		Request r = d.createRequest(Request.NOTIFY);
		r.setHeader(hf.createEventHeader("presence"));
		r.setHeader(hf.createHeader(SubscriptionStateHeader.NAME, on ? "active" : "terminated"));
		r.setContent("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\""
				+ " xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" xmlns:rpid=\"urn:ietf:params:xml:ns:pidf:rpid\" entity=\""
				+ a.addr.getURI() + "\"><tuple id=\"t1\"><status><basic>" + (a.online ? "open" : "closed") + "</basic></status>"
				+ (a.note.isEmpty() ? "" : "<note>" + a.note + "</note>") + "</tuple>" + (a.activity.isEmpty() ? ""
				: "<dm:person id=\"p1\"><rpid:activities><rpid:" + a.activity + "/></rpid:activities></dm:person>") + "</presence>",
				(ContentTypeHeader) hf.createHeader(ContentTypeHeader.NAME, "application/pidf+xml"));
		send(r, a, d);
	}

	@Override
	public synchronized void processResponse(ResponseEvent ev) {
		Response r = ev.getResponse();
		if (ev.getClientTransaction() != null) {
			done(ev.getClientTransaction(), r.getStatusCode(), r.getReasonPhrase(), r);
		}
	}

	@Override
	public synchronized void processTimeout(TimeoutEvent ev) {
		if (!ev.isServerTransaction()) {
			done(ev.getClientTransaction(), 408, "Request Timeout", null);
		}
	}

	private void done(ClientTransaction t, int code, String reason, Response r) {
		Object o = t.getApplicationData();
		Request q = t.getRequest();
		try {
			if ((code == 401 || code == 407) && o != null && auth(t, o, r)) {
				return;
			}
			if (o instanceof Acc a && q.getMethod().equals(Request.REGISTER)) {
				regDone(a, q, r, code, reason);
			} else if (o instanceof Call c) {
				callDone(c, t, r, code, reason, r == null ? "" : r.toString());
			} else if (o instanceof Pager p && code >= 200) {
				post(() -> cb.on_pager_status(p.ud(), p.to(), p.body(), code, reason));
			} else if (o instanceof Buddy b && code / 100 == 2) {
				b.d = t.getDialog();
			}
		} catch (Exception x) {
			Log.w(THIS_FILE, "response " + code, x);
		}
	}

	private void callDone(Call c, ClientTransaction t, Response r, int code, String reason, String pk) throws Exception {
		boolean inv = t.getRequest().getMethod().equals(Request.INVITE);
		if (inv && code > 100 && code < 200 && c.state <= EARLY) {
			c.state = EARLY;
			state(c, code, reason, pk);
		} else if ((inv || t.getRequest().getMethod().equals(Request.UPDATE)) && code / 100 == 2) {
			Dialog d = t.getDialog();
			if (inv) {
				Request ack = d.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber());
				fix(ack, c.a);
				d.sendAck(ack);
			}
			c.d = d;
			if (c.hung) {
				c.state = CONNECTING;
				hangup(c.id, 0, null);
				return;
			}
			c.rsdp = text(r) != null ? text(r) : c.rsdp;
			c.video = c.want && Media.video(c.rsdp);
			media(c);
			if (c.state != CONFIRMED) {
				c.state = CONFIRMED;
				state(c, code, reason, pk);
			}
		} else if (inv && code >= 300 && c.state < CONFIRMED) {
			end(c, code, reason, pk);
		}
	}

	/** Sends the request again with Digest credentials, once. */
	private boolean auth(ClientTransaction t, Object o, Response r) throws Exception {
		Request q = (Request) t.getRequest().clone();
		Acc a = acc(o);
		boolean px = r.getStatusCode() == 407;
		WWWAuthenticateHeader w = (WWWAuthenticateHeader) r.getHeader(px ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
		if (w == null || q.getHeader(AuthorizationHeader.NAME) != null || q.getHeader(ProxyAuthorizationHeader.NAME) != null) {
			return false;
		}
		CSeqHeader cs = (CSeqHeader) q.getHeader(CSeqHeader.NAME);
		cs.setSeqNumber(cs.getSeqNumber() + 1);
		a.cseq = o == a ? cs.getSeqNumber() : a.cseq;
		String u = a.cfg.cred_username != null ? a.cfg.cred_username : a.user, realm = w.getRealm(), nonce = w.getNonce(), uri = q.getRequestURI().toString(), cn = tag();
		boolean qop = w.getQop() != null && w.getQop().contains("auth");
		String res = md5(md5(u + ":" + realm + ":" + emptyIfNull(a.cfg.cred_data)) + ":" + nonce + (qop ? ":00000001:" + cn + ":auth:" : ":") + md5(q.getMethod() + ":" + uri));
		q.setHeader(hf.createHeader(px ? ProxyAuthorizationHeader.NAME : AuthorizationHeader.NAME, "Digest username=\"" + u + "\",realm=\"" + realm
				+ "\",nonce=\"" + nonce + "\",uri=\"" + uri + "\",response=\"" + res + "\",algorithm=MD5"
				+ (qop ? ",cnonce=\"" + cn + "\",qop=auth,nc=00000001" : "") + (w.getOpaque() != null ? ",opaque=\"" + w.getOpaque() + "\"" : "")));
		ClientTransaction n = send(q, o, null);
		if (o instanceof Call c) {
			c.ct = n;
			c.d = n.getDialog();
		}
		return true;
	}

	@Override
	public void processIOException(IOExceptionEvent ev) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent ev) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent ev) {
	}

	// ---- helpers ----

	private Request req(Acc a, String method, URI u, Address to, CallIdHeader cid, long n) throws Exception {
		u = (URI) u.clone();
		if (tcp(a) && u instanceof SipURI s && s.getTransportParam() == null) {
			s.setTransportParam("tcp");
		}
		Request r = mf.createRequest(u, method, cid != null ? cid : hf.createCallIdHeader(tag() + tag()), hf.createCSeqHeader(n, method),
				hf.createFromHeader(a.addr, tag()), hf.createToHeader(to, null), new ArrayList<ViaHeader>(), hf.createMaxForwardsHeader(70));
		if (a.cfg.proxy != null) {
			Address p = af.createAddress(a.cfg.proxy);
			SipURI pu = (SipURI) p.getURI();
			pu.setLrParam();
			if (tcp(a)) {
				pu.setTransportParam("tcp");
			}
			r.addHeader(hf.createRouteHeader(p));
		}
		return r;
	}

	private ClientTransaction subscribe(Acc a, Address to, String event, String accept, int exp, Object o) throws Exception {
		Request r = req(a, Request.SUBSCRIBE, to.getURI(), to, null, 1);
		r.setHeader(hf.createEventHeader(event));
		r.setHeader(hf.createHeader("Accept", accept));
		r.setHeader(hf.createExpiresHeader(exp));
		return send(r, o, null);
	}

	/** Sets Via, Contact and User-Agent for the destination, then sends (in the dialog d when given). */
	private ClientTransaction send(Request r, Object o, Dialog d) throws Exception {
		fix(r, acc(o));
		ClientTransaction t = prov.getNewClientTransaction(r);
		t.setApplicationData(o);
		if (d == null) {
			t.sendRequest();
		} else {
			d.sendRequest(t);
		}
		return t;
	}

	private void fix(Request r, Acc a) throws Exception {
		RouteHeader rt = (RouteHeader) r.getHeader(RouteHeader.NAME);
		String h = host(((SipURI) (rt != null ? rt.getAddress().getURI() : r.getRequestURI())).getHost());
		ViaHeader v = hf.createViaHeader(h, a.lp.getPort(), a.lp.getTransport(), "z9hG4bK" + tag());
		v.setRPort();
		r.setHeader(v);
		if (!r.getMethod().equals(Request.MESSAGE)) {
			r.setHeader(contact(a, h));
		}
		if (ua != null && !ua.isEmpty()) {
			r.setHeader(hf.createHeader(UserAgentHeader.NAME, ua));
		}
	}

	private Response resp(ServerTransaction st, int code, Acc a, String reason) throws Exception {
		Request q = st.getRequest();
		Response r = mf.createResponse(code, q);
		ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
		Dialog d = st.getDialog();
		if (code > 100 && to.getTag() == null) {
			to.setTag(d != null && d.getLocalTag() != null ? d.getLocalTag() : tag());
		}
		if (a != null) {
			r.setHeader(contact(a, host(((ViaHeader) q.getHeader(ViaHeader.NAME)).getHost())));
		}
		if (reason != null) {
			r.setReasonPhrase(reason);
		}
		return r;
	}

	private void reply(ServerTransaction st, int code) throws Exception {
		st.sendResponse(resp(st, code, null, null));
	}

	private Header contact(Acc a, String h) throws ParseException {
		return hf.createHeader(ContactHeader.NAME, "<sip:" + (a.user == null ? "" : a.user + "@") + h + ":" + a.lp.getPort()
				+ (tcp(a) ? ";transport=tcp" : "") + emptyIfNull(a.cfg.contact_uri_params) + ">" + emptyIfNull(a.cfg.contact_params));
	}

	/** 127.0.0.1 towards a loopback host, else this machine's first non-loopback IPv4 address. */
	private static String host(String dst) {
		try {
			if (InetAddress.getByName(dst).isLoopbackAddress()) {
				return "127.0.0.1";
			}
			for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress x : Collections.list(i.getInetAddresses())) {
					if (x instanceof Inet4Address && !x.isLoopbackAddress()) {
						return x.getHostAddress();
					}
				}
			}
		} catch (Exception x) {
			Log.w(THIS_FILE, "host " + dst, x);
		}
		return "127.0.0.1";
	}

	private Acc accFor(Request q) {
		for (Acc a : accs.values()) {
			if (q.getRequestURI() instanceof SipURI s && Objects.equals(a.user, s.getUser())) {
				return a;
			}
		}
		return accs.isEmpty() ? null : accs.values().iterator().next();
	}

	private Call call(String cid) {
		for (Call c : calls.values()) {
			if (c.cid.equals(cid)) {
				return c;
			}
		}
		return null;
	}

	private void post(Runnable r) {
		ex.execute(() -> {
			try {
				r.run();
			} catch (Exception x) {
				Log.e(THIS_FILE, "callback", x);
			}
		});
	}

	private static Acc acc(Object o) {
		return o instanceof Acc a ? a : o instanceof Call c ? c.a : o instanceof Pager p ? p.a() : ((Buddy) o).a;
	}

	private static boolean tcp(Acc a) {
		return a.lp.getTransport().equalsIgnoreCase("tcp");
	}

	static <T> int free(Map<Integer, T> map) {
		int i = 0;
		while (map.containsKey(i)) {
			i++;
		}
		return i;
	}

	private static Address from(Request q) {
		return ((FromHeader) q.getHeader(FromHeader.NAME)).getAddress();
	}

	private static String cid(Message m) {
		return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
	}

	private static String text(Message m) {
		return m.getRawContent() == null ? null : new String(m.getRawContent(), StandardCharsets.UTF_8);
	}

	/** A header's value ("" when absent). */
	private static String hv(Message m, String name) {
		Header h = m.getHeader(name);
		return h == null ? "" : h.toString().substring(h.toString().indexOf(':') + 1).trim();
	}

	private static String xml(String s, String re) {
		Matcher x = Pattern.compile(re).matcher(s);
		return x.find() ? x.group(1).trim() : "";
	}

	static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}

	private static String tag() {
		return Long.toHexString(ThreadLocalRandom.current().nextLong());
	}

	private static String esc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}
}
