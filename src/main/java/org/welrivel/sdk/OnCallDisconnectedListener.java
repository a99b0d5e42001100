/*
 * Callback for a call ending, with its final status code and text.
 */
package org.welrivel.sdk;

public interface OnCallDisconnectedListener {
	void onCallDisconnected(int callId, String remoteContact, int statusCode, String message);
}
