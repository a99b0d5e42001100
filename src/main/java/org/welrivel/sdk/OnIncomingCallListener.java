/*
 * Callback for an incoming call, with the caller and the account id.
 */
package org.welrivel.sdk;

public interface OnIncomingCallListener {
	void OnIncomingCall(int callId, String remoteContact, long accountId);
}
