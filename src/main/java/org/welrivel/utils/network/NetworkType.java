package org.welrivel.utils.network;

/** Network kinds with the preference keys that allow incoming and outgoing calls on them. */
public enum NetworkType {
	WIFI("use_wifi_in", "use_wifi_out"),
	MOBILE("use_3g_in", "use_3g_out"),
	GPRS("use_gprs_in", "use_gprs_out"),
	EDGE("use_edge_in", "use_edge_out"),
	ANYWAY("use_anyway_in", "use_anyway_out");

	private final String inParam;
	private final String outParam;

	NetworkType(String inParam, String outParam) {
		this.inParam = inParam;
		this.outParam = outParam;
	}

	public String getInParamName() {
		return inParam;
	}

	public String getOutParamNamem() {
		return outParam;
	}
}
