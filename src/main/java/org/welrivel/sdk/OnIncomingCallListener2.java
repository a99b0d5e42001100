/*
 * Variant that also receives the raw SIP packet of the incoming call.
 */
package org.welrivel.sdk;

public interface OnIncomingCallListener2 extends OnIncomingCallListener {
	void OnIncomingCall(int callId, String remoteContact, long accountId, String sipPacket);
}
