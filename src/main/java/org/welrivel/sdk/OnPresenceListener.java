/*
 * Callback for a change in a buddy's presence, with its status and note.
 */
package org.welrivel.sdk;

import org.welrivel.api.SipManager;

public interface OnPresenceListener {
	void onPresenceChanged(String uri, SipManager.PresenceStatus status, String note);
}
