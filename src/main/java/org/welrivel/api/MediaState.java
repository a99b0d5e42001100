/*
 * Carries the speaker, microphone-mute and Bluetooth SCO flags across Binder as a Parcelable. The
 * service fills a new one from AudioManager in getCurrentMediaState.
 */
package org.welrivel.api;

import android.os.Parcel;
import android.os.Parcelable;

/** Audio routing state of the service. */
public class MediaState implements Parcelable {
	public boolean isSpeakerphoneOn, isMicrophoneMute, isBluetoothScoOn;

	public MediaState() {
	}

	private MediaState(Parcel in) {
		// Reads the three ints in the order writeToParcel writes them, and any nonzero int becomes
		// true.
		isSpeakerphoneOn = in.readInt() != 0;
		isMicrophoneMute = in.readInt() != 0;
		isBluetoothScoOn = in.readInt() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(isSpeakerphoneOn ? 1 : 0);
		out.writeInt(isMicrophoneMute ? 1 : 0);
		out.writeInt(isBluetoothScoOn ? 1 : 0);
	}

	public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
		public MediaState createFromParcel(Parcel in) {
			return new MediaState(in);
		}

		public MediaState[] newArray(int size) {
			return new MediaState[size];
		}
	};
}
