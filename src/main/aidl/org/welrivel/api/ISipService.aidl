package org.welrivel.api;

import android.content.Intent;
import android.os.Bundle;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipProfileState;
import org.welrivel.api.MediaState;
import org.welrivel.api.AbtoPhoneMediaQuality;

/**
 * Binder interface of ABTOSipService, called by AbtoPhone.
 */
interface ISipService {
	// Stack and service
	boolean isCreated();
	void sipStart();
	void sipStop();
	void forceStopService();
	void stopForeground();
	void createTransports();
	void addMessenger(in Intent intent);

	// Accounts
	void addAllAccounts();
	void removeAllAccounts();
	void removeAccount(long accountId);
	SipProfileState getSipProfileState(long accountId);

	// Calls
	int makeCall(String callee, long accountId);
	int makeCallWithOptions(String callee, long accountId, in Bundle options);
	void answer(int callId, int status, boolean video);
	void hangup(int callId, int status);
	SipCallSession[] getCalls();
	void hold(int callId);
	void reinvite(int callId, boolean unhold);
	void callUpdate(int callId, boolean video, boolean useUpdate);
	void updateCallOptions(int callId, in Bundle options);
	void xfer(int callId, String callee);
	void xferReplace(int callId, int otherCallId, int options);
	void sendDtmf(int callId, int keyCode);
	void joinAllCallsToConf();
	boolean setCurrentCall(int callId);

	// Audio
	void setSpeakerphoneOn(boolean on);
	void setMicrophoneMute(boolean on);
	void setBluetoothOn(boolean on);
	MediaState getCurrentMediaState();
	void confAdjustTxLevel(int port, float value);
	void confAdjustRxLevel(int port, float value);
	float confGetTxLevel(int port);
	float confGetRxLevel(int port);
	void playWaveFile(String filePath, int callId, int way);
	void stopWaveFile(int callId);
	void startRecording(int callId, String file);
	void stopRecording(int callId);
	AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isVideo);

	// Video
	void refreshVideoDevices();
	void rotateVideo(int callId, boolean isRemote, int degree);
	void rotateCapturer(int callId, int degree);
	boolean switchCameraToFront(int windowId, boolean front);
	void setVideoMuteOn(int callId, boolean mute);
	void setSendingRtpVideo(int callId, boolean send);
	void setSendingRtpAudio(int callId, boolean send);
	void zrtpSASVerified(int callId);
	void zrtpSASRevoke(int callId);

	// Messaging and presence
	void sendMessage(String message, String callee, long accountId);
	void addBuddy(String uri);
	void removeBuddy(String uri);
	void setPresence(int presence, String statusText, long accountId);
	void sendNotify(String to, String body, long accountId, String event);
}
