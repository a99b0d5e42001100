/*
 * Checks AbtoPhoneCfg without starting the service: usable defaults on a fresh install, values
 * read back after they are set, and the rules some setters apply to bad input. The log part turns
 * on logging to files, writes a marker and searches the app's files directory for it, then
 * restores the log level in a finally block.
 */
package org.welrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

import org.junit.Test;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.AbtoPhoneCfg.DTMF_MODE;
import org.welrivel.sdk.AbtoPhoneCfg.SignalingTransportType;
import org.welrivel.sdk.AbtoPhoneCfg.TLSMethod;
import org.welrivel.sdk.AbtoPhoneCfg.VIDEO_QUALITY_MODE;
import org.welrivel.utils.Log;
import org.welrivel.utils.codec.Codec;
import org.welrivel.utils.network.NetworkType;

public class SettingsTest extends SdkTestBase {
	@Test
	public void freshInstallGivesUsableValues() throws Exception {
		// Reflection calls every public no-argument instance getter named get* or is* and expects
		// a non-null result. A new getter that returns null on a fresh install fails here.
		for (Method m : AbtoPhoneCfg.class.getMethods()) {
			if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers()) && m.getName().matches("(get|is)[A-Z].*")) {
				assertNotNull(m.getName(), m.invoke(cfg));
			}
		}
		assertEquals(SignalingTransportType.UDP, cfg.getSignalingTransport());
		assertEquals(DTMF_MODE.AUTO, cfg.getDTMFmode());
		assertTrue(cfg.getRtpPort() > 0);
		for (SignalingTransportType t : SignalingTransportType.values()) {
			assertTrue(t.name(), cfg.getKeepAliveInterval(t) > 0);
		}
		// Default priorities are PCMU 240 in narrowband and G722 250 in wideband; every read here
		// passes -1 as the third argument.
		assertEquals(240, cfg.getCodecPriority(Codec.PCMU, AbtoPhoneCfg.CODEC_NB, (short) -1));
		assertEquals(250, cfg.getCodecPriority(Codec.G722, AbtoPhoneCfg.CODEC_WB, (short) -1));
		assertTrue(cfg.isConnectivityValid());
	}

	@Test
	public void settingsRoundTrip() throws Exception {
		cfg.setSignallingTransport(SignalingTransportType.TCP);
		cfg.setSipPort(5070);
		cfg.setRtpPort(4100);
		cfg.setSTUNEnabled(true);
		cfg.setSTUNServer("stun.example.com");
		cfg.setICEEnabled(true);
		cfg.setTURNEnabled(true);
		cfg.setTURNServer("turn.example.com");
		cfg.setTURNUsername("tu");
		cfg.setTURNPassword("tp");
		cfg.setTLSMethod(TLSMethod.TLSV1_METHOD);
		cfg.setTLSVerifyServer(true);
		cfg.setUseSRTP(true);
		cfg.setUseZRTP(true);
		cfg.setRegisterTimeout(3000);
		cfg.setHangupTimeout(4000);
		cfg.setInviteTimeout(5000);
		cfg.setKeepAliveInterval(SignalingTransportType.UDP, 30);
		cfg.setKeepAliveInterval(SignalingTransportType.TCP, 60);
		cfg.setKeepAliveInterval(SignalingTransportType.TLS, 90);
		cfg.setDTMFmode(DTMF_MODE.INFO);
		cfg.setCodecPriority(Codec.G722, AbtoPhoneCfg.CODEC_NB, (short) 100);
		cfg.setCodecPriority(Codec.G722, AbtoPhoneCfg.CODEC_WB, (short) 5);
		// The two-argument form sets the codec for narrowband and wideband alike, as the OPUS
		// reads of 7 below show.
		cfg.setCodecPriority(Codec.OPUS, (short) 7);
		assertEquals(SignalingTransportType.TCP, cfg.getSignalingTransport());
		assertEquals(5070, cfg.getSipPort());
		assertEquals(4100, cfg.getRtpPort());
		assertTrue(cfg.isSTUNEnabled() && cfg.isICEEnabled() && cfg.isTURNEnabled() && cfg.isTLSVerifyServer());
		assertEquals("stun.example.com turn.example.com tu tp",
				cfg.getSTUNServer() + " " + cfg.getTURNServer() + " " + cfg.getTURNUsername() + " " + cfg.getTURNPassword());
		assertEquals(TLSMethod.TLSV1_METHOD, cfg.getTLSMethod());
		assertTrue(cfg.isUseSRTP() && cfg.isUseZRTP());
		assertEquals(3000, cfg.getRegisterTimeout());
		assertEquals(4000, cfg.getHangupTimeout());
		assertEquals(5000, cfg.getInviteTimeout());
		assertEquals(30, cfg.getKeepAliveInterval(SignalingTransportType.UDP));
		assertEquals(60, cfg.getKeepAliveInterval(SignalingTransportType.TCP));
		assertEquals(90, cfg.getKeepAliveInterval(SignalingTransportType.TLS));
		assertEquals(DTMF_MODE.INFO, cfg.getDTMFmode());
		assertEquals(100, cfg.getCodecPriority(Codec.G722, AbtoPhoneCfg.CODEC_NB, (short) -1));
		assertEquals(5, cfg.getCodecPriority(Codec.G722, AbtoPhoneCfg.CODEC_WB, (short) -1));
		assertEquals(7, cfg.getCodecPriority(Codec.OPUS, AbtoPhoneCfg.CODEC_NB, (short) -1));
		assertEquals(7, cfg.getCodecPriority(Codec.OPUS, AbtoPhoneCfg.CODEC_WB, (short) -1));
		for (VIDEO_QUALITY_MODE m : VIDEO_QUALITY_MODE.values()) {
			cfg.setVideoQualityMode(m);
			// VIDEO_MODE_DEFAULT is expected to read back as VIDEO_MODE_352_288; every other mode
			// reads back as set.
			assertEquals(m == VIDEO_QUALITY_MODE.VIDEO_MODE_DEFAULT ? VIDEO_QUALITY_MODE.VIDEO_MODE_352_288 : m, cfg.getVideoQualityMode());
		}
		for (NetworkType t : NetworkType.values()) {
			cfg.setNetworkSelected(t, false);
			assertFalse(cfg.isNetworkSelected(t));
		}
		// With every network type deselected, connectivity is invalid; selecting ANYWAY alone
		// makes it valid again.
		assertFalse(cfg.isConnectivityValid());
		cfg.setNetworkSelected(NetworkType.ANYWAY, true);
		assertTrue(cfg.isConnectivityValid());

		// Level 5 with true is expected to send log output to a file. The finally block restores
		// level 4 with false so later tests do not keep logging to a file.
		AbtoPhoneCfg.setLogLevel(5, true);
		try {
			Log.v("SettingsTest", "to-file-marker");
		} finally {
			AbtoPhoneCfg.setLogLevel(4, false);
		}
		String all = "";
		// The contents of all files are joined, so the test does not depend on the log file's
		// name.
		for (File f : app.getFilesDir().listFiles()) {
			all += new String(Files.readAllBytes(f.toPath()));
		}
		assertTrue(all.contains("to-file-marker"));
	}

	@Test
	public void settingRules() {
		// The out-of-range port 70000 is expected to read back as 5060.
		cfg.setSipPort(70000);
		assertEquals(5060, cfg.getSipPort());
		cfg.setRingtone("global");
		cfg.setRingtone("sip:100@example.com", "r100");
		// The regexp rule serves user 200, and the exact URI rule serves user 100. User 300
		// matches neither, so it falls back to the global ringtone. A pattern that does not
		// compile makes the call return false.
		assertTrue(cfg.setRingtoneRegexp("sip:2\\d\\d@.*", "r2xx"));
		assertFalse(cfg.setRingtoneRegexp("[bad", "x"));
		assertEquals("r100", cfg.getRingtone("sip:100@example.com"));
		assertEquals("global", cfg.getRingtone("sip:300@example.com"));
		assertEquals("r2xx", cfg.getRingtone("sip:200@example.com"));
		cfg.setRegisterTimeout(3000);
		cfg.setHangupTimeout(3000);
		cfg.setInviteTimeout(3000);
		// -2 is expected to be ignored and leave each timeout at 3000, while -1 is accepted as a
		// value.
		cfg.setRegisterTimeout(-2);
		cfg.setHangupTimeout(-2);
		cfg.setInviteTimeout(-2);
		assertEquals("3000 3000 3000", cfg.getRegisterTimeout() + " " + cfg.getHangupTimeout() + " " + cfg.getInviteTimeout());
		cfg.setRegisterTimeout(-1);
		assertEquals(-1, cfg.getRegisterTimeout());
	}
}
