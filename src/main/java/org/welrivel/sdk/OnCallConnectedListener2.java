/*
 * Variant that also receives the raw SIP packet of the connect.
 */
package org.welrivel.sdk;

public interface OnCallConnectedListener2 extends OnCallConnectedListener {
	void onCallConnected(int callId, String remoteContact, String sipPacket);
}
