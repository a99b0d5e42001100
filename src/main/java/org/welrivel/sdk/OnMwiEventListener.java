/*
 * Callback for message-waiting info, with the account id, MIME type and body.
 */
package org.welrivel.sdk;

public interface OnMwiEventListener {
	void onMwiInfo(long accId, String mime, String body);
}
