/*
 * Variant that also receives the raw SIP packet of the disconnect.
 */
package org.welrivel.sdk;

public interface OnCallDisconnectedListener2 extends OnCallDisconnectedListener {
	void onCallDisconnected(int callId, String remoteContact, int statusCode, String message, String sipPacket);
}
