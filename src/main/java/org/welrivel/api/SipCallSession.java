/*
 * Holds one call's state as a Parcelable. ABTOSipService creates these in its calls map, updates
 * them from stack events and returns them through getCalls. The fields are public and the service
 * writes them directly; the getters only read them. Marshalling writes the ints, then the longs,
 * then the strings, then the booleans as 0/1 ints, and the private Parcel constructor must read
 * them back in exactly that order.
 */
package org.welrivel.api;

import android.os.Parcel;
import android.os.Parcelable;

/** State of one call; the service fills the fields. callState uses the SIP invite states 0..6. */
public class SipCallSession implements Parcelable {
	public int callId = -1, callState, lastStatusCode, holdState;
	/**
	 * accId is the account's database id and stays -1 until the service fills it in. callStart and
	 * connectStart are System.currentTimeMillis values, and connectStart stays 0 until the call is
	 * confirmed.
	 */
	public long accId = -1, callStart, connectStart;
	public String remoteContact, lastStatusText;
	/**
	 * afterEnded marks a disconnected call; the service keeps it until the next new call replaces
	 * it.
	 */
	public boolean incoming, mediaHasVideo, afterEnded;

	public SipCallSession() {
	}

	private SipCallSession(Parcel in) {
		callId = in.readInt();
		callState = in.readInt();
		lastStatusCode = in.readInt();
		holdState = in.readInt();
		accId = in.readLong();
		callStart = in.readLong();
		connectStart = in.readLong();
		remoteContact = in.readString();
		lastStatusText = in.readString();
		incoming = in.readInt() != 0;
		mediaHasVideo = in.readInt() != 0;
		afterEnded = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(callId);
		out.writeInt(callState);
		out.writeInt(lastStatusCode);
		out.writeInt(holdState);
		out.writeLong(accId);
		out.writeLong(callStart);
		out.writeLong(connectStart);
		out.writeString(remoteContact);
		out.writeString(lastStatusText);
		out.writeInt(incoming ? 1 : 0);
		out.writeInt(mediaHasVideo ? 1 : 0);
		out.writeInt(afterEnded ? 1 : 0);
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};

	public int getCallId() {
		return callId;
	}

	public int getCallState() {
		return callState;
	}

	public long getAccId() {
		return accId;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public boolean mediaHasVideo() {
		return mediaHasVideo;
	}

	public boolean isAfterEnded() {
		return afterEnded;
	}

	public int getLastStatusCode() {
		return lastStatusCode;
	}

	public String getLastStatusText() {
		return lastStatusText;
	}
}
