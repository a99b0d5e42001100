package org.welrivel.utils;

import android.os.Build;

/** Platform version helpers. */
public final class Compatibility {
	private Compatibility() {
	}

	/** @return true when the device runs API level apiLevel or later */
	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/** @return the default sound clock rate in Hz */
	public static String getDefaultFrequency() {
		return "16000";
	}
}
