package org.welrivel.utils;

import java.util.regex.Pattern;

/** IP address text checks. */
public final class InetAddressUtils {
	private static final Pattern IPV4 = Pattern.compile(
			"(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}");

	private InetAddressUtils() {
	}

	/** @return true for a dotted-quad IPv4 address such as "192.168.0.1" */
	public static boolean isIPv4Address(String input) {
		return input != null && IPV4.matcher(input).matches();
	}
}
