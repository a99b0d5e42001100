package org.welrivel.utils.codec;

/** Audio codecs of the stack; getName() is the stack's codec id. */
public enum Codec {
	PCMU("PCMU/8000/1"),
	PCMA("PCMA/8000/1"),
	G722("G722/16000/1"),
	GSM("GSM/8000/1"),
	SPEEX_NB("speex/8000/1"),
	SPEEX_WB("speex/16000/1"),
	ILBC("iLBC/8000/1"),
	OPUS("opus/48000/2"),
	G729("G729/8000/1");

	private final String name;

	Codec(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
