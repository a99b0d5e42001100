package org.welrivel.jni;

/**
 * Stand-in for the native stack's JNI entry points (stubs/, not the real library). Connecting a
 * HookSipMessagesCallback director makes it the object that the stack calls when an UPDATE or INFO
 * arrives in a call.
 */
public class pjsuaJNI {
	private static long nextPtr = 1;
	static volatile HookSipMessagesCallback hook;

	public static synchronized long new_HookSipMessagesCallback() {
		return nextPtr++;
	}

	public static void HookSipMessagesCallback_director_connect(HookSipMessagesCallback self, long cPtr, boolean memOwn, boolean weakGlobal) {
		hook = self;
	}

	public static void HookSipMessagesCallback_change_ownership(HookSipMessagesCallback self, long cPtr, boolean takeOrRelease) {
	}

	public static void delete_HookSipMessagesCallback(long cPtr) {
		HookSipMessagesCallback h = hook;
		if (h != null && HookSipMessagesCallback.getCPtr(h) == cPtr) {
			hook = null;
		}
	}

	/** The base versions do what the native default does: nothing. */
	public static void HookSipMessagesCallback_on_update_received(long cPtr, HookSipMessagesCallback self, int accId, int callId, long contactPtr, pj_str_t contact, long bodyPtr, pj_str_t body) {
	}

	public static void HookSipMessagesCallback_on_update_receivedSwigExplicitHookSipMessagesCallback(long cPtr, HookSipMessagesCallback self, int accId, int callId, long contactPtr, pj_str_t contact, long bodyPtr, pj_str_t body) {
	}

	public static void HookSipMessagesCallback_on_info_received(long cPtr, HookSipMessagesCallback self, int accId, int callId, long packetPtr, pj_str_t packet) {
	}

	public static void HookSipMessagesCallback_on_info_receivedSwigExplicitHookSipMessagesCallback(long cPtr, HookSipMessagesCallback self, int accId, int callId, long packetPtr, pj_str_t packet) {
	}
}
