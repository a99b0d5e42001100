/*
 * Listener whose hold states carry numeric codes for lookup.
 */
package org.welrivel.sdk;

import java.util.EventListener;

public interface OnCallHeldListener extends EventListener {
	enum HoldState {
		NONE(0),
		ACTIVE(1),
		LOCAL_HOLD(2),
		REMOTE_HOLD(3),
		ERROR(4);

		private int value;

		HoldState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans all values; an unmatched code such as 7 returns null.
		 */
		public static HoldState getByValue(int value) {
			for (HoldState st : HoldState.values()) {
				if (st.getValue() == value) {
					return st;
				}
			}
			return null;
		}

	}

	void onCallHeld(int callId, HoldState state);
}
