package org.welrivel.sdk;

/**
 * Each callback names its call by callId.
 */
public interface OnZRTPEventListener {

	//ZRTP SAS is ready for confirmation by the user

	void onZrtpSas(int callId, String sas, boolean verified);

	//ZRTP secure state changed

	void onZrtpSecureState(int callId, boolean secure);

	//ZRTP protocol failed

	void onZrtpError(int callId, int severe, int subCode);
}
