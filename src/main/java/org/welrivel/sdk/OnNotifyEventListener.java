/*
 * Callback receiving the body of a received SIP NOTIFY request.
 */
package org.welrivel.sdk;

public interface OnNotifyEventListener {
	void onReceivedSipNotifyMsg(String body);
}
