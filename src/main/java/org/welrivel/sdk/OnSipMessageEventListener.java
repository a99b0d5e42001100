/*
 * Callback receiving the body of an in-call SIP UPDATE request.
 */
package org.welrivel.sdk;

public interface OnSipMessageEventListener {
	void onReceivedSipUpdateMsg(int callId, String body);
}
