/*
 * Produces only SDP text, window and player ids, timers and WAV files, and opens no socket, so
 * nothing is sent or received on the RTP ports it writes into the SDP, unlike a real media engine.
 */
package org.welrivel.jni;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.welrivel.utils.Log;

/**
 * Stand-in for the native media engine (stubs/, not the real library): writes SDP, keeps levels and
 * switches for media_get, "plays" a WAV file by waiting its length and records silent WAV files.
 * ZRTP and the remote video size are read off the SDP: no packet is exchanged.
 */
class Media {
	private static final String THIS_FILE = "Media";
	private static final String ZRTP_VERSION = "1.10", B32 = "ybndrfg8ejkmcpqxot1uwisza345h769";
	private static final Map<String, Integer> STATIC_PT = Map.of("PCMU", 0, "GSM", 3, "PCMA", 8, "G722", 9, "G729", 18);
	final Map<String, Object> map = Collections.synchronizedMap(new HashMap<>());
	private final Map<String, Short> prio = new LinkedHashMap<>();
	private final BitSet wins = new BitSet(), caps = new BitSet();
	private final Map<Integer, Future<?>> players = new HashMap<>();
	private final Map<Integer, Object[]> recs = new HashMap<>();
	/** Remote parties whose SAS the user confirmed. */
	private final Set<String> verified = Collections.synchronizedSet(new HashSet<>());
	private final SipEngine engine;
	private int sdpVersion;
	int port = 4000;
	String size = "352x288";
	boolean useZrtp;

	Media(SipEngine engine) {
		this.engine = engine;
		prio.put("PCMU/8000/1", (short) 1);
		prio.put("PCMA/8000/1", (short) 1);
	}

	int put(String key, Object value) {
		map.put(key, value);
		return pjsua.PJ_SUCCESS;
	}

	synchronized void priority(String codec, short p) {
		prio.put(codec, p);
	}

	/** Enabled codec ids, highest priority first. */
	private synchronized List<String> codecs() {
		List<String> l = new ArrayList<>();
		prio.forEach((k, v) -> {
			if (v > 0) {
				l.add(k);
			}
		});
		l.sort((a, b) -> prio.get(b) - prio.get(a));
		return l;
	}

	/** zrtpHash: the call's ZRTP hash, null without ZRTP. */
	private synchronized String head(String host, String zrtpHash) {
		return "v=0\r\no=- 1 " + ++sdpVersion + " IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
				+ (zrtpHash == null ? "" : "a=zrtp-hash:" + ZRTP_VERSION + " " + zrtpHash + "\r\n");
	}

	String offer(boolean video, String dir, String host, String zrtpHash) {
		StringBuilder f = new StringBuilder(), a = new StringBuilder();
		int dyn = 96;
		for (String c : codecs()) {
			int pt = STATIC_PT.getOrDefault(c.substring(0, c.indexOf('/')).toUpperCase(), dyn);
			dyn += pt == dyn ? 1 : 0;
			f.append(' ').append(pt);
			a.append("a=rtpmap:").append(pt).append(' ').append(rtpmap(c)).append("\r\n");
		}
		return head(host, zrtpHash) + "m=audio " + port + " RTP/AVP" + f + " " + dyn + "\r\n" + a + "a=rtpmap:" + dyn + " telephone-event/8000\r\na=fmtp:"
				+ dyn + " 0-16\r\na=" + dir + "\r\n" + (video ? "m=video " + (port + 2) + " RTP/AVP " + (dyn + 1) + "\r\na=rtpmap:" + (dyn + 1)
				+ " H264/90000\r\na=fmtp:" + (dyn + 1) + " profile-level-id=42e01f;packetization-mode=1\r\n" + imageattr(dyn + 1) + "a=" + dir + "\r\n" : "");
	}

	/** Keeps the offered formats that are enabled here; video only when offered and asked for. */
	String answer(String offer, boolean video, String host, boolean hold, String zrtpHash) {
		String d = dir(offer);
		d = d.equals("sendonly") ? "recvonly" : d.equals("recvonly") ? "sendonly" : hold && d.equals("sendrecv") ? "sendonly" : d;
		StringBuilder s = new StringBuilder(head(host, zrtpHash));
		String[] secs = offer.split("\r?\nm=");
		for (int i = 1; i < secs.length; i++) {
			String[] m = secs[i].split("\r?\n")[0].split(" ");
			boolean vid = m[0].equals("video");
			StringBuilder f = new StringBuilder(), a = new StringBuilder();
			for (int j = 3; j < m.length; j++) {
				String name = attr(secs[i], "rtpmap:" + m[j]), fmtp = attr(secs[i], "fmtp:" + m[j]);
				if (vid ? name.toUpperCase().startsWith("H264/") : name.toLowerCase().startsWith("telephone-event/") || enabled(m[j], name)) {
					f.append(' ').append(m[j]);
					a.append(name.isEmpty() ? "" : "a=rtpmap:" + m[j] + " " + name + "\r\n").append(fmtp.isEmpty() ? "" : "a=fmtp:" + m[j] + " " + fmtp + "\r\n");
					a.append(vid ? imageattr(m[j]) : "");
				}
			}
			boolean on = f.length() > 0 && (!vid || video);
			s.append("m=").append(m[0]).append(' ').append(on ? vid ? port + 2 : port : 0).append(' ').append(m[2]).append(on ? f : " " + m[3]).append("\r\n");
			if (on) {
				s.append(a).append("a=").append(d).append("\r\n");
			}
		}
		return s.toString();
	}

	/** Sends and receives video of video_capture_size. */
	private String imageattr(Object pt) {
		int[] f = frameSize();
		String xy = "[x=" + f[0] + ",y=" + f[1] + "]";
		return "a=imageattr:" + pt + " send " + xy + " recv " + xy + "\r\n";
	}

	/** {width, height} that the SDP's imageattr sends, null when it gives none. */
	static int[] sendSize(String sdp) {
		Matcher x = Pattern.compile("a=imageattr:[^\r\n]*?send \\[x=(\\d+),y=(\\d+)\\]").matcher(sdp == null ? "" : sdp);
		return x.find() ? new int[] {Integer.parseInt(x.group(1)), Integer.parseInt(x.group(2))} : null;
	}

	/** A new ZRTP hash for a call's SDP, null with ZRTP off. */
	String zrtpHash() {
		// A random 64-hex-digit value, not the SHA-256 of a ZRTP Hello message that RFC 6189 puts
		// in a=zrtp-hash.
		return useZrtp ? String.format("%064x", new BigInteger(256, ThreadLocalRandom.current())) : null;
	}

	/**
	 * Once a call's media is active: with our hash zrtpHash and a remote zrtp-hash of our version, the SAS
	 * (SHA-256 of the two hashes in sorted order, its first 20 bits in RFC 6189's base-32) and secure
	 * state; another version is an unsupported-version error. Nothing when either side has no hash.
	 */
	void secure(int call, String party, String zrtpHash, String rsdp) {
		Matcher x = Pattern.compile("a=zrtp-hash:(\\S+) (\\S+)").matcher(rsdp == null ? "" : rsdp);
		if (zrtpHash == null || !x.find()) {
			return;
		}
		if (!x.group(1).equals(ZRTP_VERSION)) {
			engine.cb.on_zrtp_error(call, 4, 0x30);
			return;
		}
		String[] h = {zrtpHash, x.group(2).toLowerCase()};
		Arrays.sort(h);
		byte[] d;
		try {
			d = MessageDigest.getInstance("SHA-256").digest((h[0] + h[1]).getBytes(StandardCharsets.US_ASCII));
		} catch (Exception y) {
			Log.w(THIS_FILE, "sas", y);
			return;
		}
		// RFC 6189 takes the SAS from the key that the ZRTP exchange agrees; here it comes from
		// the two SDP hashes, so both parties get the same SAS although no key exchange takes
		// place.
		int bits = (d[0] & 0xff) << 12 | (d[1] & 0xff) << 4 | (d[2] & 0xff) >> 4;
		StringBuilder sas = new StringBuilder();
		for (int i = 15; i >= 0; i -= 5) {
			sas.append(B32.charAt(bits >> i & 31));
		}
		engine.cb.on_zrtp_show_sas(call, sas.toString(), verified.contains(party) ? 1 : 0);
		engine.cb.on_zrtp_secure_state(call, true);
	}

	void verify(String party, boolean v) {
		if (v) {
			verified.add(party);
		} else {
			verified.remove(party);
		}
	}

	private boolean enabled(String pt, String name) {
		for (String c : codecs()) {
			if (pt.equals(String.valueOf(STATIC_PT.get(c.substring(0, c.indexOf('/')).toUpperCase()))) || rtpmap(c).equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static String rtpmap(String codec) {
		return codec.endsWith("/1") ? codec.substring(0, codec.length() - 2) : codec;
	}

	private static String attr(String sdp, String key) {
		Matcher x = Pattern.compile("a=" + key + " ([^\r\n]*)").matcher(sdp);
		return x.find() ? x.group(1).trim() : "";
	}

	static String dir(String sdp) {
		for (String d : new String[] {"sendonly", "recvonly", "inactive"}) {
			if (sdp != null && sdp.contains("a=" + d)) {
				return d;
			}
		}
		return "sendrecv";
	}

	/** The SDP puts us on hold (the peer only sends or sends nothing). */
	static boolean held(String sdp) {
		return dir(sdp).equals("sendonly") || dir(sdp).equals("inactive");
	}

	static boolean video(String sdp) {
		return sdp != null && Pattern.compile("m=video [1-9]").matcher(sdp).find();
	}

	synchronized int win(boolean capture) {
		int i = wins.nextClearBit(0);
		wins.set(i);
		caps.set(i, capture);
		return i;
	}

	synchronized void free(int wid) {
		if (wid >= 0) {
			wins.clear(wid);
			caps.clear(wid);
		}
	}

	synchronized boolean isCapture(int wid) {
		return wid >= 0 && caps.get(wid);
	}

	int[] frameSize() {
		String[] s = size.split("[x@]");
		return new int[] {Integer.parseInt(s[0].trim()), Integer.parseInt(s[1].trim())};
	}

	float level(String key) {
		Object v = map.get(key);
		return v == null ? 1f : (Float) v;
	}

	/** Waits the WAV file's length, then on_play_finished. */
	synchronized int play(String file, int[] p) {
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			byte[] b = new byte[(int) Math.min(f.length(), 4096)];
			f.readFully(b);
			ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
			long rate = 0, len = 0;
			for (int o = 12; o + 8 <= b.length && h.getInt(0) == 0x46464952; o += 8 + ((h.getInt(o + 4) + 1) & ~1)) {
				String id = new String(b, o, 4);
				rate = id.equals("fmt ") ? h.getInt(o + 16) : rate;
				if (id.equals("data")) {
					len = h.getInt(o + 4) & 0xffffffffL;
					break;
				}
			}
			if (rate <= 0) {
				return SipEngine.EINVAL;
			}
			int id = p[0] = SipEngine.free(players);
			players.put(id, engine.ex.schedule(() -> {
				synchronized (this) {
					players.remove(id);
				}
				engine.cb.on_play_finished(id);
			}, len * 1000 / rate, TimeUnit.MILLISECONDS));
			return pjsua.PJ_SUCCESS;
		} catch (Exception x) {
			Log.w(THIS_FILE, "player " + file, x);
			return SipEngine.EINVAL;
		}
	}

	synchronized boolean hasPlayer(int id) {
		return players.containsKey(id);
	}

	synchronized int stop(int id) {
		Future<?> f = players.remove(id);
		return f != null && f.cancel(false) ? pjsua.PJ_SUCCESS : SipEngine.EINVAL;
	}

	synchronized int record(String file, int[] p) {
		try {
			Files.write(Paths.get(file), wav(0));
		} catch (Exception x) {
			Log.w(THIS_FILE, "recorder " + file, x);
			return SipEngine.EINVAL;
		}
		int id = p[0] = SipEngine.free(recs);
		recs.put(id, new Object[] {file, System.currentTimeMillis()});
		return pjsua.PJ_SUCCESS;
	}

	/** Writes the silence of the time recorded (8 kHz, 16 bit: 16 bytes a millisecond). */
	synchronized int stopRecord(int id) {
		Object[] r = recs.remove(id);
		try {
			Files.write(Paths.get((String) r[0]), wav((int) (System.currentTimeMillis() - (Long) r[1]) * 16));
			return pjsua.PJ_SUCCESS;
		} catch (Exception x) {
			return SipEngine.EINVAL;
		}
	}

	private static byte[] wav(int n) {
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		b.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
		return b.array();
	}
}
