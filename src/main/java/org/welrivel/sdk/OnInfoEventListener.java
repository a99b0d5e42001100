/*
 * Callback receiving the packet of a received SIP INFO request.
 */
package org.welrivel.sdk;

public interface OnInfoEventListener {
	void onReceivedSipInfoMsg(String packet);
}
