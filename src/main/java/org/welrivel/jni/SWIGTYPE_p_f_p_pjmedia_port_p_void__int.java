/*
 * Opaque holder for a native function pointer address; the futureUse flag is ignored and nothing
 * here frees memory.
 */
package org.welrivel.jni;

public class SWIGTYPE_p_f_p_pjmedia_port_p_void__int {
  private transient long swigCPtr;

  protected SWIGTYPE_p_f_p_pjmedia_port_p_void__int(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_pjmedia_port_p_void__int() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_pjmedia_port_p_void__int obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
