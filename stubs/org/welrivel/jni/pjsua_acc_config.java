package org.welrivel.jni;

/**
 * Stand-in for the native stack's account configuration (stubs/, not the real library).
 */
public class pjsua_acc_config {
	/** Account URI, e.g. "<sip:100@host:5070>" or "sip:100@host". */
	public String id;
	/** Registrar, e.g. "sip:host:5070"; null for an account that never registers. */
	public String reg_uri;
	/** Outbound proxy URI or null. */
	public String proxy;
	public String cred_realm;
	public String cred_username;
	public String cred_data;
	public int reg_timeout;
	public boolean mwi_enabled;
	/** Extra header lines ("Name: value", one per line) added to REGISTER, or null. */
	public String reg_headers;
	/** Contact header parameters (";a=b") and Contact URI parameters, or null. */
	public String contact_params;
	public String contact_uri_params;
	/** Transport id from transport_create. */
	public int transport_id;
}
