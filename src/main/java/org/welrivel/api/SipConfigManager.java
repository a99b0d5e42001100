package org.welrivel.api;

import android.net.ConnectivityManager;

/** Helpers for settings keys that depend on the network. */
public final class SipConfigManager {
	/** Codec band key for a network type: wifi (and ethernet), mobile or other. */
	public static String getBandTypeKey(int networkType, int subtype) {
		switch (networkType) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_ETHERNET:
			return "band_for_wifi";
		case ConnectivityManager.TYPE_MOBILE:
			return "band_for_mobile";
		default:
			return "band_for_other";
		}
	}
}
