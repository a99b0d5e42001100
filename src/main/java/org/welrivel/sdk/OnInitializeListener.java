package org.welrivel.sdk;

public interface OnInitializeListener {
	/**
	 * States the service reports in ON_INITIALIZE, sent as their value.
	 */
	enum InitializeState {
		START(0),
		INFO(1),
		WARNING(2),
		FAIL(3),
		SUCCESS(4);

		private int value;

		InitializeState(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for an unknown value.
		 */
		public static InitializeState valueOf(int value) {
			for (InitializeState st : InitializeState.values()) {
				if (st.getValue() == value) {
					return st;
				}
			}
			return null;
		}
	}

	void onInitializeState(InitializeState state, String message);
}
