/*
 * Reads SIP and network settings through PreferencesWrapper, turning stored flags into 0 or 1 and
 * picking per-network values. Keep-alive intervals read a key ending in "wifi" or "mobile", chosen
 * from the currently connected network. The incoming and outgoing checks map that network to a
 * NetworkType and read its allow flag, and the ANYWAY flag overrides the others. The network is
 * queried from ConnectivityManager on each call, so results follow the current connection.
 */
package org.welrivel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.welrivel.utils.network.NetworkType;

/** Settings read by AbtoPhoneCfg, including those that depend on the active network. */
public class PreferencesProviderWrapper extends PreferencesWrapper {

	public PreferencesProviderWrapper(Context context) {
		super(context);
	}

	public int getStunEnabled() {
		// The BOOLEAN_PREFS default for "enable_stun" is false, so an untouched install returns 0;
		// the ICE and TURN getters below work the same way.
		return getPreferenceBooleanValue("enable_stun") ? 1 : 0;
	}

	public int getIceEnabled() {
		return getPreferenceBooleanValue("enable_ice") ? 1 : 0;
	}

	public int getTurnEnabled() {
		return getPreferenceBooleanValue("enable_turn") ? 1 : 0;
	}

	public String getTurnServer() {
		return getPreferenceStringValue("turn_server");
	}

	/** @return the stored TLSMethod code */
	public int getTLSMethod() {
		return getPreferenceIntegerValue("tls_method");
	}

	public int getUdpKeepAliveInterval() {
		// For example, on a mobile connection this reads "keep_alive_interval_mobile", whose
		// default is "40"; on Wi-Fi the default is "80".
		return getKeepAliveInterval("keep_alive_interval_");
	}

	public int getTcpKeepAliveInterval() {
		return getKeepAliveInterval("tcp_keep_alive_interval_");
	}

	public int getTlsKeepAliveInterval() {
		return getKeepAliveInterval("tls_keep_alive_interval_");
	}

	public String getUserAgent() {
		return getPreferenceStringValue("user_agent");
	}

	public String getRingtone() {
		return getPreferenceStringValue("ringtone");
	}

	public boolean enableDNSSRV() {
		return getPreferenceBooleanValue("enable_dns_srv");
	}

	public boolean isValidConnectionForIncoming() {
		return isValidConnection(true);
	}

	public boolean isValidConnectionForOutgoing() {
		return isValidConnection(false);
	}

	private int getKeepAliveInterval(String prefix) {
		NetworkInfo ni = getActiveNetwork();
		// Having no connected network (null) counts as mobile, as does TYPE_MOBILE; any other
		// connected type uses the wifi key. For example, offline the TCP interval reads
		// "tcp_keep_alive_interval_mobile", default 120.
		boolean wifi = ni != null && ni.getType() != ConnectivityManager.TYPE_MOBILE;
		return getPreferenceIntegerValue(prefix + (wifi ? "wifi" : "mobile"));
	}

	/** Mobile networks are told apart by subtype; any other connected network counts as Wi-Fi. */
	private boolean isValidConnection(boolean incoming) {
		// The "use_anyway" flags default to false; when set, calls are allowed even with no
		// connected network.
		if (isNetworkAllowed(NetworkType.ANYWAY, incoming)) {
			return true;
		}
		NetworkInfo ni = getActiveNetwork();
		if (ni == null) {
			return false;
		}
		NetworkType type = NetworkType.WIFI;
		if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
			int sub = ni.getSubtype();
			// Only the GPRS and EDGE subtypes get their own flags; every other mobile subtype
			// falls back to MOBILE, whose keys are "use_3g_in" and "use_3g_out".
			type = sub == TelephonyManager.NETWORK_TYPE_GPRS ? NetworkType.GPRS
					: sub == TelephonyManager.NETWORK_TYPE_EDGE ? NetworkType.EDGE : NetworkType.MOBILE;
		}
		return isNetworkAllowed(type, incoming);
	}

	private boolean isNetworkAllowed(NetworkType type, boolean incoming) {
		// By default every NetworkType's in and out flag is true except ANYWAY's.
		return getPreferenceBooleanValue(incoming ? type.getInParamName() : type.getOutParamNamem());
	}

	/** @return the active network when it is connected, else null */
	private NetworkInfo getActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		// A network that is reported but not connected is treated the same as no network.
		return ni != null && ni.isConnected() ? ni : null;
	}
}
