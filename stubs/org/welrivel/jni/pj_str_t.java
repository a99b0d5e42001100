package org.welrivel.jni;

/**
 * Stand-in for the native stack's string wrapper (stubs/, not the real library).
 */
public class pj_str_t {
	private final String ptr;

	public pj_str_t(String ptr) {
		this.ptr = ptr;
	}

	protected static long getCPtr(pj_str_t obj) {
		return obj == null ? 0 : System.identityHashCode(obj);
	}

	public String getPtr() {
		return ptr;
	}
}
