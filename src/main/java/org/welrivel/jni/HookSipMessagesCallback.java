/*
 * Wraps a native callback object behind a long handle so Java subclasses can receive update and
 * info calls from native code. The public constructor creates the native object and connects this
 * instance to it. delete frees it at most once when owned, and the ownership methods switch which
 * side frees it.
 */
package org.welrivel.jni;

public class HookSipMessagesCallback {
  /**
   * Native address; zero means none or already released.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected HookSipMessagesCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(HookSipMessagesCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only when this wrapper owns it, then zeroes the handle so later calls
   * and finalize do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsuaJNI.delete_HookSipMessagesCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Clearing ownership first means delete only drops the handle.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    pjsuaJNI.HookSipMessagesCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    pjsuaJNI.HookSipMessagesCallback_change_ownership(this, swigCPtr, true);
  }

  public void on_update_received(int acc_id, int call_id, pj_str_t contact, pj_str_t body) {
    // An exact instance dispatches normally, while a subclass calls the explicit base version so
    // native code does not route back into the Java override.
    if (getClass() == HookSipMessagesCallback.class) pjsuaJNI.HookSipMessagesCallback_on_update_received(swigCPtr, this, acc_id, call_id, pj_str_t.getCPtr(contact), contact, pj_str_t.getCPtr(body), body); else pjsuaJNI.HookSipMessagesCallback_on_update_receivedSwigExplicitHookSipMessagesCallback(swigCPtr, this, acc_id, call_id, pj_str_t.getCPtr(contact), contact, pj_str_t.getCPtr(body), body);
  }

  public void on_info_received(int acc_id, int call_id, pj_str_t packet) {
    if (getClass() == HookSipMessagesCallback.class) pjsuaJNI.HookSipMessagesCallback_on_info_received(swigCPtr, this, acc_id, call_id, pj_str_t.getCPtr(packet), packet); else pjsuaJNI.HookSipMessagesCallback_on_info_receivedSwigExplicitHookSipMessagesCallback(swigCPtr, this, acc_id, call_id, pj_str_t.getCPtr(packet), packet);
  }

  public HookSipMessagesCallback() {
    this(pjsuaJNI.new_HookSipMessagesCallback(), true);
    // Links this Java object to the native side so overridden methods receive native calls.
    pjsuaJNI.HookSipMessagesCallback_director_connect(this, swigCPtr, swigCMemOwn, false);
  }

}
