/*
 * Exercises features inside an established call against the scripted SipPeer: hold and retrieve
 * from both sides, blind and attended transfer, conference, DTMF over INFO and RTP, audio routes
 * and levels, playback and recording, video windows and rotation, and ZRTP. Media effects are read
 * back through pjsua.media_get keys, and SIP effects from the peer's messages. Most tests start
 * with call(), which sets acc and leaves the inherited invite holding the last outgoing INVITE;
 * send() uses that invite for in-dialog requests.
 */
package org.welrivel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.welrivel.api.ISipService;
import org.welrivel.jni.pjsua;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhone.PlayFileWay;
import org.welrivel.sdk.AbtoPhone.Rotation;
import org.welrivel.sdk.AbtoPhoneCfg.DTMF_MODE;
import org.welrivel.sdk.AbtoPhoneCfg.VIDEO_QUALITY_MODE;
import org.welrivel.utils.PreferencesWrapper;

public class InCallTest extends SdkTestBase {
	private static final String SDP_CONTENT_TYPE = "Content-Type: application/sdp\r\n";
	private long acc;

	@Test
	public void holdAndRetrieveLocallyAndRemotely() throws Exception {
		int id = call();
		phone.holdRetriveCall(id);
		// A local hold sends a re-INVITE offering sendonly, which the peer answers with recvonly.
		assertTrue(answer("INVITE", sdp("recvonly", false)).contains("a=sendonly"));
		awaitEvent("held " + id + " LOCAL_HOLD");
		phone.holdRetriveCall(id);
		// A second holdRetriveCall toggles the call back and offers sendrecv again.
		assertTrue(answer("INVITE", sdp("sendrecv", false)).contains("a=sendrecv"));
		awaitEvent("held " + id + " ACTIVE");
		// Here the peer re-INVITEs instead: sendonly from the peer must give REMOTE_HOLD, and
		// sendrecv must bring the call back to ACTIVE.
		for (String dir : new String[] {"sendonly", "sendrecv"}) {
			send("INVITE", SDP_CONTENT_TYPE, sdp(dir, false));
			peer.expect("SIP/2.0 200");
			send("ACK", null, null);
			awaitEvent("held " + id + (dir.equals("sendonly") ? " REMOTE_HOLD" : " ACTIVE"));
		}
	}

	@Test
	public void transfersAndConference() throws Exception {
		int a = call();
		// The first INVITE is saved because outgoingCall below replaces invite with the second
		// call's.
		String first = invite;
		phone.callXfer(a, "300");
		String refer = peer.expect("REFER");
		peer.reply(refer, 202, "Accepted", null, null, null);
		assertEquals("<sip:300@" + peer.address + ">", SipPeer.header(refer, "Refer-To|r"));
		// The NOTIFY's sipfrag body "SIP/2.0 200 OK" is what the transfer event reports.
		send("NOTIFY", "Event: refer\r\nSubscription-State: terminated;reason=noresource\r\nContent-Type: message/sipfrag\r\n", "SIP/2.0 200 OK");
		awaitEvent("transfer " + a + " 200 OK");
		// A REFER from the peer must be reported as a transferrequest event carrying its Refer-To
		// target.
		send("REFER", "Refer-To: <sip:400@127.0.0.1>\r\nReferred-By: <sip:300@127.0.0.1>\r\n", null);
		awaitEvent("transferrequest " + a + " sip:400@127.0.0.1");

		int b = outgoingCall(acc, sdp("sendrecv", false));
		phone.joinAllCallsToConf();
		// The keys address conference ports as call id plus one, so both directions between the
		// two calls must be connected.
		assertEquals("true true", pjsua.media_get("conf_connect:" + (a + 1) + ":" + (b + 1)) + " " + pjsua.media_get("conf_connect:" + (b + 1) + ":" + (a + 1)));
		phone.attendedTransferCall(a, b);
		refer = peer.expect("REFER");
		peer.reply(refer, 202, "Accepted", null, null, null);
		// The attended-transfer REFER goes out in the first call's dialog.
		assertEquals(SipPeer.header(first, "Call-ID|i"), SipPeer.header(refer, "Call-ID|i"));
		// The Replaces value names the second call: its URL-encoded Call-ID, the peer's to-tag c1
		// and the phone's From tag, with ";" and "=" encoded as %3B and %3D.
		String replaces = "?Replaces=" + URLEncoder.encode(SipPeer.header(invite, "Call-ID|i"), StandardCharsets.UTF_8) + "%3Bto-tag%3Dc1%3Bfrom-tag%3D"
				+ SipPeer.header(invite, "From|f").replaceAll(".*tag=", "");
		assertEquals("<sip:200@" + peer.address + replaces + ">", SipPeer.header(refer, "Refer-To|r"));
	}

	@Test
	public void dtmfUpdateAndInfo() throws Exception {
		cfg.setDTMFmode(DTMF_MODE.INFO);
		int id = call();
		// In INFO mode, each tone goes out as its own INFO with an application/dtmf-relay body
		// whose first line is Signal=<digit>.
		for (char c : new char[] {'5', '#'}) {
			phone.sendTone(id, c);
			String info = peer.expect("INFO");
			peer.reply(info, 200, "OK", null, null, null);
			assertEquals("application/dtmf-relay", SipPeer.header(info, "Content-Type|c"));
			assertTrue(info, SipPeer.body(info).startsWith("Signal=" + c + "\r\n"));
		}
		// A dtmf-relay INFO from the peer must come back as a tone event.
		send("INFO", "Content-Type: application/dtmf-relay\r\n", "Signal=7\r\nDuration=160\r\n");
		awaitEvent("tone " + id + " 7");
		send("UPDATE", SDP_CONTENT_TYPE, sdp("sendrecv", false));
		assertEquals("update " + id + " " + sdp("sendrecv", false), awaitEvent("update "));
		// An INFO of any other type is handed up whole, ending with the blank line and the body.
		send("INFO", "Content-Type: application/x-app\r\n", "ping");
		String info = awaitEvent("info ");
		assertTrue(info, info.startsWith("info INFO sip:100@") && info.contains("application/x-app") && info.endsWith("\r\n\r\nping"));

		// The mode changes in the middle of the call. The RTP tones are then recorded by the media
		// layer in the order they were sent.
		cfg.setDTMFmode(DTMF_MODE.RTP);
		phone.sendTone(id, '9');
		phone.sendTone(id, '*');
		assertEquals("9*", pjsua.media_get("call_dial_dtmf:" + id));
	}

	@Test
	public void audioRoutesLevelsPlaybackAndRecording() throws Exception {
		int id = call();
		AudioManager audio = app.getSystemService(AudioManager.class);
		phone.setSpeakerphoneOn(true);
		phone.setMicrophoneMute(true);
		assertTrue(audio.isSpeakerphoneOn() && audio.isMicrophoneMute() && !phone.isBluetoothConnected());
		phone.setSpeakerLevel(0.5f);
		phone.setMicrophoneLevel(0.25f);
		phone.setBluetoothOn(true);
		assertTrue(phone.isBluetoothConnected());
		phone.setSpeakerLevel(0.75f);
		PreferencesWrapper prefs = new PreferencesWrapper(app);
		// Levels are stored per route. 0.5 was set before Bluetooth and went to snd_speaker_level;
		// 0.75 was set after and went to snd_bt_speaker_level, which is what getSpeakerLevel now
		// returns. The mic level 0.25 is in snd_mic_level.
		assertEquals("0.75 0.25 0.5 0.25 0.75", phone.getSpeakerLevel() + " " + phone.getMicrophoneLevel() + " " + prefs.getPreferenceFloatValue("snd_speaker_level")
				+ " " + prefs.getPreferenceFloatValue("snd_mic_level") + " " + prefs.getPreferenceFloatValue("snd_bt_speaker_level"));

		File tone = new File(app.getCacheDir(), "tone.wav");
		// At 8 kHz, 16-bit mono, 3200 bytes is 1600 samples, which is 0.2 s at 8000 samples per
		// second.
		Files.write(tone.toPath(), wav(3200)); // 0.2 s
		phone.playFile(id, tone.getPath(), PlayFileWay.BOTH);
		awaitEvent("played");
		File rec = new File(app.getCacheDir(), "rec.wav");
		phone.startRecording(id, rec.getPath());
		phone.stopRecording(id);
		byte[] r = Files.readAllBytes(rec.toPath());
		// The RIFF size field at offset 4 must equal the file length minus the 8 header bytes
		// before it.
		assertEquals("RIFF WAVE " + (r.length - 8), new String(r, 0, 4) + " " + new String(r, 8, 4) + " " + ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).getInt(4));

		assertTrue(phone.setCurrentCall(id));
		// id + 1 is not a call in progress, so selecting it fails.
		assertFalse(phone.setCurrentCall(id + 1));
		phone.hangUp(id);
		awaitEvent("disconnected " + id);
		// Once the last call ends, the speakerphone and mute states are reset and the call can no
		// longer be selected.
		assertFalse(audio.isSpeakerphoneOn() || audio.isMicrophoneMute() || phone.setCurrentCall(id));
	}

	@Test
	public void videoWindowsCameraRotationAndUpdate() throws Exception {
		cfg.setVideoCallEnabled(true);
		cfg.setVideoQualityMode(VIDEO_QUALITY_MODE.VIDEO_MODE_1280_720);
		initialize();
		List<String> windows = new CopyOnWriteArrayList<String>();
		// A Messenger is registered through the service binder to collect each media-state pair of
		// local and remote window ids.
		ISipService.Stub.asInterface(host.service.onBind(null)).addMessenger(new Intent().putExtra("EXTRA_MESSENGER", new Messenger(new Handler(Looper.getMainLooper(), m -> {
			if (m.what == AbtoPhone.ON_MEDIA_STATE) {
				windows.add(m.getData().getInt(AbtoPhone.LOCAL_WND_ID) + " " + m.getData().getInt(AbtoPhone.REMOTE_WND_ID));
			}
			return true;
		}))));
		int id = phone.startVideoCall("200", register("100", "pw"));
		invite = peer.expect("INVITE");
		// VIDEO_MODE_1280_720 must show up in the offer as 1280x720 both ways.
		assertTrue(invite, invite.contains("m=video") && invite.contains(" send [x=1280,y=720] recv [x=1280,y=720]\r\n"));
		peer.reply(invite, 200, "OK", "c1", SDP_CONTENT_TYPE, sdp("sendrecv", true) + "a=imageattr:98 send [x=640,y=480] recv [x=1280,y=720]\r\n");
		awaitEvent("connected " + id);
		// The peer sends 640x480, and that is the format reported for the call.
		awaitEvent("fmt " + id + " 640 480");
		String[] w = windows.get(0).split(" ");
		String local = w[0], remote = w[1];
		assertTrue(windows.toString(), Integer.parseInt(local) >= 0 && Integer.parseInt(remote) >= 0 && !local.equals(remote));

		SurfaceView capturer = new SurfaceView(app), renderer = new SurfaceView(app);
		pjsua.vid_win_set_surface(Integer.parseInt(remote), "marker"); // so that the null surface handed over shows
		phone.setVideoWindows(id, capturer, renderer);
		// Robolectric's surfaces are never valid: AbtoPhone stops the preview and clears the window until the holder reports a surface
		assertEquals("false null", pjsua.media_get("vid_preview:" + local) + " " + pjsua.media_get("vid_win_surface:" + remote));
		// The renderer's holder must have exactly one callback registered.
		assertEquals(1, shadowOf(renderer).getFakeSurfaceHolder().getCallbacks().size());
		// Simulating surface creation on the capturer must restart the preview.
		for (SurfaceHolder.Callback c : shadowOf(capturer).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(capturer.getHolder());
		}
		assertEquals(Boolean.TRUE, pjsua.media_get("vid_preview:" + local));

		// The raw frame size follows the capture quality mode, not the negotiated 640x480.
		assertEquals(new Rect(0, 0, 1280, 720), phone.getRawVideoFrameSize(id, true));
		phone.switchCameraToFront(id, true);
		phone.muteLocalVideo(id, true);
		phone.rotateRemoteVideo(id, Rotation.ROTATION_270);
		phone.rotateCapturer(id, Rotation.ROTATION_90);
		// ROTATION_270 on the remote video is expected as -90, and ROTATION_90 on the capturer as
		// 90.
		assertEquals("true true -90 90", pjsua.media_get("vid_switch_camera:" + local) + " " + pjsua.media_get("call_vid_mute:" + id) + " "
				+ pjsua.media_get("call_vid_rotate:" + id + ":true") + " " + pjsua.media_get("vid_capturer_rotate:" + id));

		phone.callUpdate(id, false, true);
		// The update that drops video sends an UPDATE without any m=video line.
		assertFalse(answer("UPDATE", sdp("sendrecv", false)).contains("m=video"));
		// With video gone, the window pair becomes -1 -1, the preview stops and the capturer's
		// callbacks are removed.
		await(() -> windows.contains("-1 -1"));
		assertEquals(Boolean.FALSE, pjsua.media_get("vid_preview:" + local));
		assertTrue(shadowOf(capturer).getFakeSurfaceHolder().getCallbacks().isEmpty());
	}

	@Test
	public void zrtpSasVerifiedPartyAndVersionError() throws Exception {
		cfg.setUseZRTP(true);
		initialize();
		acc = register("100", "pw");
		String[] sas = new String[2];
		for (int i = 0; i < 2; i++) {
			// substring picks "a" on the first pass and "b" on the second, so the two calls offer
			// different 64-digit peer hashes.
			int id = outgoingCall(acc, sdp("sendrecv", false) + "a=zrtp-hash:1.10 " + "ab".substring(i, i + 1).repeat(64) + "\r\n");
			assertTrue(invite, invite.matches("(?s).*\r\na=zrtp-hash:1\\.10 [0-9a-f]{64}\r\n.*"));
			String event = awaitEvent("sas " + id + " ");
			// The SAS is four characters from the listed alphabet. The last field must be false on
			// the first call and true on the second, after the first call's SAS was marked valid.
			assertTrue(event, event.matches("sas \\d+ [ybndrfg8ejkmcpqxot1uwisza345h769]{4} " + (i == 1)));
			sas[i] = event.split(" ")[2];
			awaitEvent("secure " + id + " true");
			phone.setCallSasValidity(id, true);
			phone.hangUp(id);
			awaitEvent("disconnected " + id);
		}
		assertNotEquals(sas[0], sas[1]);
		// A zrtp-hash with version 1.00 must end in a zrtperror event with codes 4 and 48, and no
		// secure event at all.
		int id = outgoingCall(acc, sdp("sendrecv", false) + "a=zrtp-hash:1.00 " + "c".repeat(64) + "\r\n");
		awaitEvent("zrtperror " + id + " 4 48");
		assertFalse(events.toString(), events.toString().contains("secure "));
	}

	/** Initializes, registers 100 and calls 200, which answers with audio. */
	private int call() throws Exception {
		initialize();
		acc = register("100", "pw");
		return outgoingCall(acc, sdp("sendrecv", false));
	}

	/** The peer takes the app's next re-INVITE or UPDATE and answers it with sdp; returns the request. */
	private String answer(String method, String sdp) {
		String request = peer.expect(method);
		peer.reply(request, 200, "OK", null, SDP_CONTENT_TYPE, sdp);
		if (method.equals("INVITE")) {
			// Only an INVITE transaction needs the ACK after the 200; an UPDATE does not.
			peer.expect("ACK");
		}
		return request;
	}

	/** The peer sends a request in the dialog of the last outgoing call. */
	private void send(String method, String headers, String body) {
		// "c1" is the to-tag that outgoingCall's answer gave, so the request belongs to that
		// dialog.
		peer.inDialog(invite, "c1", method, headers, body, cfg.getSipPort());
	}

	/** A silent 8 kHz 16-bit mono WAV file with n bytes of samples. */
	private static byte[] wav(int n) {
		// The WAV header is 44 bytes, and the n sample bytes after it stay zero, so the file is
		// silent.
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// putInt(4, …) is an absolute write, so it fills the "xxxx" placeholder without moving the
		// position. The size 36 + n is the file length minus 8. The byte rate 16000 is 8000
		// samples times 2 bytes, and block align 2 is one 16-bit mono sample.
		b.put("RIFFxxxxWAVEfmt ".getBytes()).putInt(4, 36 + n).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n);
		return b.array();
	}
}
