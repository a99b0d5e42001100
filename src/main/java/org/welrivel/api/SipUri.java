package org.welrivel.api;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsing and formatting of SIP addresses. */
public final class SipUri {
	private static final Pattern NAME_ADDR = Pattern.compile("(?:\"([^\"]*)\"|([^\"<]*))\\s*<([^<>]*)>.*");
	private static final Pattern URI = Pattern.compile("(?:((?i:sips?|tel)):)?(?:([^\\s@:;<>\"]+)@)?"
			+ "((?:\\[[^\\]]*\\]|[^\\s@:;<>\"\\[\\]]+)(?::\\d+)?)?(;[^<>\"]*)?");
	private static final Pattern TRANSPORT = Pattern.compile(";transport=([^;]*)", Pattern.CASE_INSENSITIVE);

	/** Parts of a SIP URI; "" when absent. domain is host[:port]. */
	public static class ParsedSipUriInfos {
		public String scheme = "", domain = "", transport = "";
	}

	/** Parts of a contact (name-addr or bare URI); "" when absent. */
	public static class ParsedSipContactInfos extends ParsedSipUriInfos {
		public String displayName = "", userName = "";

		/** "sip:user@domain;transport=tcp", quoted name and angle brackets added when asked and present. */
		public String toString(boolean includeDisplayName) {
			StringBuilder b = new StringBuilder();
			if (!scheme.isEmpty()) b.append(scheme).append(':');
			b.append(userName);
			if (!userName.isEmpty() && !domain.isEmpty()) b.append('@');
			b.append(domain);
			if (!transport.isEmpty()) b.append(";transport=").append(transport.toLowerCase(Locale.ROOT));
			return includeDisplayName && !displayName.isEmpty() ? "\"" + displayName + "\" <" + b + ">" : b.toString();
		}
	}

	/** Parses "100", "sip:100@host", "<sip:100@host:5070>" or "\"A\" <sips:a@h;transport=TLS>"; all fields "" if unparseable. */
	public static ParsedSipContactInfos parseSipContact(String contact) {
		return parse(contact, true);
	}

	/** Parses a URI such as "sip:host:5070" into scheme, domain and transport. */
	public static ParsedSipUriInfos parseSipUri(String uri) {
		return parse(uri, false);
	}

	/** User part of a contact, e.g. "100". */
	public static String getSipNumberSimpleContact(String contact) {
		return parse(contact, true).userName;
	}

	/** Display name of a contact, else its user part. */
	public static String getDisplayedSimpleContact(String contact) {
		ParsedSipContactInfos p = parse(contact, true);
		return p.displayName.isEmpty() ? p.userName : p.displayName;
	}

	/** Percent-encodes every character that RFC 3261 does not allow unescaped in a user part. */
	public static String encodeUser(String user) {
		StringBuilder b = new StringBuilder();
		for (byte x : user.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (x & 0xff);
			if (c < 128 && (Character.isLetterOrDigit(c) || "-_.!~*'()&=+$,;?/".indexOf(c) >= 0)) b.append(c);
			else b.append(String.format("%%%02X", x & 0xff));
		}
		return b.toString();
	}

	/** bareIsUser: without scheme and "@", the single part is the user ("100"), not the host. */
	private static ParsedSipContactInfos parse(String s, boolean bareIsUser) {
		ParsedSipContactInfos p = new ParsedSipContactInfos();
		if (s == null) return p;
		String name = "";
		s = s.trim();
		Matcher m = NAME_ADDR.matcher(s);
		if (m.matches()) {
			name = (m.group(1) != null ? m.group(1) : m.group(2)).trim();
			s = m.group(3).trim();
		}
		m = URI.matcher(s);
		if (!m.matches()) return p;
		p.displayName = name;
		p.scheme = emptyIfNull(m.group(1));
		p.userName = emptyIfNull(m.group(2));
		p.domain = emptyIfNull(m.group(3));
		if (bareIsUser && p.scheme.isEmpty() && p.userName.isEmpty()) {
			p.userName = p.domain;
			p.domain = "";
		}
		Matcher t = TRANSPORT.matcher(emptyIfNull(m.group(4)));
		if (t.find()) p.transport = t.group(1);
		return p;
	}

	private static String emptyIfNull(String s) {
		return s == null ? "" : s;
	}
}
