/*
 * Alerting listener with common provisional status codes.
 */
package org.welrivel.sdk;

public interface OnRemoteAlertingListener {
	static int TRYING = 100;
	static int RINGING = 180;
	static int SESSION_PROGRESS = 183;



	void onRemoteAlerting(int callId, int statusCode, long accId);
}
