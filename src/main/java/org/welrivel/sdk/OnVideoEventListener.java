/*
 * Callback for a change in the resolution of a call's rendered video.
 */
package org.welrivel.sdk;

public interface OnVideoEventListener {
	void onRenderResolutionChanged(int callId, int width, int height);
}
