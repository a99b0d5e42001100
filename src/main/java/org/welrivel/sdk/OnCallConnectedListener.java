/*
 * Callback for a call reaching the connected state, with its remote contact.
 */
package org.welrivel.sdk;

public interface OnCallConnectedListener {
	void onCallConnected(int callId, String remoteContact);
}
