/*
 * Keeps app settings in a private SharedPreferences file named after the package plus
 * "_preferences", with default tables built once when the class loads. Getters fall back to those
 * tables for keys never written. Integers and codec priorities are stored as strings and parsed on
 * read. resetAllDefaultValues writes every table entry into the file. Setters use apply, so the
 * in-memory values change at once and the disk write happens asynchronously.
 */
package org.welrivel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;

import org.welrivel.utils.codec.Codec;
import org.welrivel.utils.network.NetworkType;

/**
 * Settings in the app's default SharedPreferences. A key that was never written reads as its
 * default from STRING_PREFS, BOOLEAN_PREFS or FLOAT_PREFS.
 */
public class PreferencesWrapper {
	private static final String THIS_FILE = "PreferencesWrapper";

	/**
	 * These maps are public, static and mutable, and shared by every instance. Integer settings
	 * keep their defaults here as strings, which is why getPreferenceIntegerValue parses them.
	 */
	public static final HashMap<String, String> STRING_PREFS = new HashMap<>();
	public static final HashMap<String, Boolean> BOOLEAN_PREFS = new HashMap<>();
	public static final HashMap<String, Float> FLOAT_PREFS = new HashMap<>();

	static {
		// The array holds flat pairs, with the key at an even index and its value at the next one.
		// An odd length would make strings[i + 1] throw during class initialization. If a key
		// appears twice, the later value wins.
		String[] strings = {
				"signaling_transport", "1",
				"network_udp_transport_port", "5060",
				"network_tcp_transport_port", "5060",
				"network_tls_transport_port", "5061",
				"network_rtp_port", "4000",
				"network_tls_server_name", "",
				"ca_list_file", "",
				"tls_method", "0",
				"dtmf_mode", "0",
				"use_srtp", "0",
				"use_zrtp", "1",
				"keep_alive_interval_wifi", "80",
				"keep_alive_interval_mobile", "40",
				"tcp_keep_alive_interval_wifi", "180",
				"tcp_keep_alive_interval_mobile", "120",
				"tls_keep_alive_interval_wifi", "180",
				"tls_keep_alive_interval_mobile", "120",
				"tsx_rtd_timeout", "-1",
				"tsx_td_timeout", "-1",
				"tsx_ctd_timeout", "-1",
				"tsx_btd_timeout", "-1",
				"stun_server", "",
				"turn_server", "",
				"turn_username", "",
				"turn_password", "",
				"user_agent", "Welrivel VoIP SDK",
				"register_headers", "",
				"contact_details", "",
				"contact_details_uri", "",
				"ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString(),
				"regexp_pattern_ringtone", "",
				"regexp_value_ringtone", "",
				"use_native_ringback_tone", "1",
				"snd_clock_rate", "16000",
				"snd_ptime", "20",
				"codec_ptime", "0",
				"echo_mode", "0",
				"echo_cancellation_tail", "200",
				"jb_init", "-1",
				"jb_min_pre", "-1",
				"jb_max_pre", "-1",
				"jb_max_value", "-1",
				"ilbc_mode", "30",
				"opus_fmtp", "",
				"opus_fec_packet_loss", "10",
				"opus_complexity", "2",
				"video_capture_size", "352x288@30",
				"video_capture_fps", "15",
				"codec_h264_profile", "66",
				"codec_h264_level", "20",
				"codec_h264_bitrate", "0",
				"codec_vp8_bitrate", "0",
				"VP8", "352x288@0",
				"band_for_wifi", "wb",
				"band_for_mobile", "nb",
				"band_for_other", "nb"};
		for (int i = 0; i < strings.length; i += 2) {
			STRING_PREFS.put(strings[i], strings[i + 1]);
		}
		// priorities per codec: nb, wb (0 disables)
		codec(Codec.PCMU, 240, 240);
		// The codec name is lowercased into the key, so PCMA stores "codec_pcma/8000/1_nb" = "230"
		// and "codec_pcma/8000/1_wb" = "230".
		codec(Codec.PCMA, 230, 230);
		// G722 is left out of narrowband (0) and ranks highest in wideband (250), ahead of PCMU at
		// 240.
		codec(Codec.G722, 0, 250);
		codec(Codec.GSM, 0, 0);
		codec(Codec.SPEEX_NB, 0, 0);
		codec(Codec.SPEEX_WB, 0, 0);
		codec(Codec.ILBC, 0, 0);
		codec(Codec.OPUS, 0, 220);
		codec(Codec.G729, 0, 0);

		// Values go through Boolean.valueOf, so any text other than a case-insensitive "true"
		// becomes false.
		String[] flags = {"use_digest", "false", "use_mwi", "false", "use_video", "false",
				"enable_stun", "false", "enable_ice", "false", "enable_turn", "false", "force_stun", "false",
				"enable_dns_srv", "false", "enable_qos", "false", "tls_verify_server", "false",
				"useSipsScheme", "true", "contact_use_transport", "true", "allow_port_in_fromto_hdr", "false",
				"enable_ringtone", "true", "enable_busy_tone", "true", "telephony_management", "true",
				"hold_sip_when_gsm_call_started", "true", "enable_auto_send_rtp_audio", "true",
				"enable_auto_send_rtp_video", "true", "yuv_swap_uv", "true", "useMemoryVideoRenderer", "false",
				"opus_fec", "false", "alarm_timer_use", "true", "process_unhadled_invite_requests", "false",
				"ack_user_agent_header", "false", "screen_lock_silence_audio", "false", "has_been_quit", "false"};
		for (int i = 0; i < flags.length; i += 2) {
			BOOLEAN_PREFS.put(flags[i], Boolean.valueOf(flags[i + 1]));
		}
		// This gives each network's in and out flag a default of true, except ANYWAY's. Out of the
		// box, calls are allowed on any connected network but refused when offline.
		for (NetworkType t : NetworkType.values()) {
			BOOLEAN_PREFS.put(t.getInParamName(), t != NetworkType.ANYWAY);
			BOOLEAN_PREFS.put(t.getOutParamNamem(), t != NetworkType.ANYWAY);
		}
		for (String k : new String[] {"snd_speaker_level", "snd_mic_level", "snd_bt_speaker_level", "snd_bt_mic_level"}) {
			FLOAT_PREFS.put(k, 1.0f);
		}
	}

	private static void codec(Codec codec, int nb, int wb) {
		STRING_PREFS.put(codecKey(codec.getName(), "nb"), String.valueOf(nb));
		STRING_PREFS.put(codecKey(codec.getName(), "wb"), String.valueOf(wb));
	}

	private static String codecKey(String codecName, String band) {
		// Locale.ROOT keeps the key the same on every device locale. For example,
		// ("speex/16000/1", "wb") gives "codec_speex/16000/1_wb".
		return "codec_" + codecName.toLowerCase(Locale.ROOT) + "_" + band;
	}

	protected final Context mContext;
	protected final SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		mContext = context;
		prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public String getPreferenceStringValue(String key) {
		// A key that is neither stored nor in STRING_PREFS returns null.
		return getPreferenceStringValue(key, STRING_PREFS.get(key));
	}

	public String getPreferenceStringValue(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public boolean getPreferenceBooleanValue(String key) {
		// Boolean.TRUE.equals turns a key with no default into false instead of unboxing null.
		return getPreferenceBooleanValue(key, Boolean.TRUE.equals(BOOLEAN_PREFS.get(key)));
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).apply();
	}

	public float getPreferenceFloatValue(String key) {
		Float def = FLOAT_PREFS.get(key);
		// A key missing from FLOAT_PREFS defaults to 0f.
		return getPreferenceFloatValue(key, def != null ? def : 0f);
	}

	public float getPreferenceFloatValue(String key, float defaultValue) {
		return prefs.getFloat(key, defaultValue);
	}

	public void setPreferenceFloatValue(String key, float value) {
		prefs.edit().putFloat(key, value).apply();
	}

	public int getPreferenceIntegerValue(String key) {
		return getPreferenceIntegerValue(key, null);
	}

	/**
	 * Parses the string preference; a missing or bad value gives defaultValue, or the STRING_PREFS
	 * default when that is null (NumberFormatException when there is none).
	 */
	public int getPreferenceIntegerValue(String key, Integer defaultValue) {
		// Example: "tls_method" stored as " 2 " trims to 2. Stored as "abc", it logs a warning and
		// then parses the default "0", giving 0.
		String def = defaultValue != null ? defaultValue.toString() : STRING_PREFS.get(key);
		String value = getPreferenceStringValue(key, def);
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			Log.w(THIS_FILE, "Not a number in " + key + ": " + value);
		}
		return Integer.parseInt(def);
	}

	/** Stores every default and marks the settings as set up. */
	public void resetAllDefaultValues() {
		SharedPreferences.Editor editor = prefs.edit();
		// This overwrites any value the user changed for these keys. Keys that are not in the
		// tables are left as they are.
		STRING_PREFS.forEach(editor::putString);
		BOOLEAN_PREFS.forEach(editor::putBoolean);
		FLOAT_PREFS.forEach(editor::putFloat);
		// All entries and the setup flag go in one editor, so they are applied together.
		editor.putBoolean("has_already_setup_service", true).apply();
	}

	/** @return the priority of a codec in band "nb" or "wb" (0: disabled) */
	public short getCodecPriority(String codecName, String band, String defaultValue) {
		// defaultValue serves both as the fallback and as the last parse. If it is not a valid
		// short, the method ends in NumberFormatException.
		String value = getPreferenceStringValue(codecKey(codecName, band), defaultValue);
		try {
			// A stored number outside the short range, such as "40000", fails to parse and falls
			// back to defaultValue.
			return Short.parseShort(value.trim());
		} catch (RuntimeException e) {
			Log.w(THIS_FILE, "Bad priority for " + codecName + ": " + value);
		}
		return Short.parseShort(defaultValue);
	}

	public void setCodecPriority(String codecName, String band, String value) {
		setPreferenceStringValue(codecKey(codecName, band), value);
	}
}
