/*
 * Carries thirteen call-media statistics as longs (round-trip time, buffer and burst jitter, sent,
 * received and lost packet counts) so they can cross Android process boundaries as a Parcelable.
 * writeToParcel writes the fields in a fixed sequence. CREATOR rebuilds an instance through the
 * Parcel constructor, which calls readFromParcel to read them back in that same sequence.
 */
package org.welrivel.api;

import android.os.Parcel;
import android.os.Parcelable;

public class AbtoPhoneMediaQuality implements Parcelable{

	/**
	 * Fields are package-private, so code in this package can set them without the setters; they
	 * default to zero.
	 */
	long minRtt;
	long maxRtt;
	long avgRtt;
	long minBufferJitter;
	long maxBufferJitter;
	long avgBufferJitter;
	long devBufferJitter;
	long burstJitter;
	long avgBurstJitter;
	long rxPackets;
	long txPackets;
	long rxLostPackets;
	long txLostPackets;
	
	/**
	 * Used by CREATOR; the parcel must be positioned at the start of this object's data.
	 */
	public AbtoPhoneMediaQuality(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Leaves every statistic at zero until setters fill it.
	 */
	public AbtoPhoneMediaQuality() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		// Zero because the object holds only longs and no file descriptors.
		return 0;
	}

	/**
	 * Must read in exactly the order writeToParcel writes; swapping two lines would silently swap
	 * those two values rather than fail.
	 */
	private final void readFromParcel(Parcel in) {
		minRtt = in.readLong();
		maxRtt = in.readLong();
		avgRtt = in.readLong();
		minBufferJitter = in.readLong();
		maxBufferJitter = in.readLong();
		avgBufferJitter = in.readLong();
		devBufferJitter = in.readLong();
		burstJitter = in.readLong();
		avgBurstJitter = in.readLong();
		rxPackets = in.readLong();
		txPackets = in.readLong();
		rxLostPackets = in.readLong();
		txLostPackets = in.readLong();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The flags argument is ignored; each writeLong appends eight bytes in declaration order.
		out.writeLong(minRtt);
		out.writeLong(maxRtt);
		out.writeLong(avgRtt);

		out.writeLong(minBufferJitter);
		out.writeLong(maxBufferJitter);
		out.writeLong(avgBufferJitter);
		out.writeLong(devBufferJitter);
		out.writeLong(burstJitter);
		out.writeLong(avgBurstJitter);

		out.writeLong(rxPackets);
		out.writeLong(txPackets);
		out.writeLong(rxLostPackets);
		out.writeLong(txLostPackets);
	}

	/**
	 * {@link AbtoPhoneMediaQuality} custom Creator.
	 */
	public static final Parcelable.Creator<AbtoPhoneMediaQuality> CREATOR = new Parcelable.Creator<AbtoPhoneMediaQuality>() {
		// Android requires this static CREATOR field to rebuild instances from a Parcel.
		public AbtoPhoneMediaQuality createFromParcel(Parcel in) {
			return new AbtoPhoneMediaQuality(in);
		}

		// Returns an array of the given size whose slots are all null.
		public AbtoPhoneMediaQuality[] newArray(int size) {
			return new AbtoPhoneMediaQuality[size];
		}
	};

	/**
	 * Accessors store and return values unchanged, with no range checks, so negative values are
	 * accepted.
	 */
	public long getMinRtt() {
		return minRtt;
	}

	public void setMinRtt(long minRtt) {
		this.minRtt = minRtt;
	}

	public long getMaxRtt() {
		return maxRtt;
	}

	public void setMaxRtt(long maxRtt) {
		this.maxRtt = maxRtt;
	}

	public long getAvgRtt() {
		return avgRtt;
	}

	public void setAvgRtt(long avgRtt) {
		this.avgRtt = avgRtt;
	}

	public long getMinBufferJitter() {
		return minBufferJitter;
	}

	public void setMinBufferJitter(long minBufferJitter) {
		this.minBufferJitter = minBufferJitter;
	}

	public long getMaxBufferJitter() {
		return maxBufferJitter;
	}

	public void setMaxBufferJitter(long maxBufferJitter) {
		this.maxBufferJitter = maxBufferJitter;
	}

	public long getAvgBufferJitter() {
		return avgBufferJitter;
	}

	public void setAvgBufferJitter(long avgBufferJitter) {
		this.avgBufferJitter = avgBufferJitter;
	}

	public long getDevBufferJitter() {
		return devBufferJitter;
	}

	public void setDevBufferJitter(long devBufferJitter) {
		this.devBufferJitter = devBufferJitter;
	}

	public long getBurstJitter() {
		return burstJitter;
	}

	public void setBurstJitter(long burstJitter) {
		this.burstJitter = burstJitter;
	}

	public long getAvgBurstJitter() {
		return avgBurstJitter;
	}

	public void setAvgBurstJitter(long avgBurstJitter) {
		this.avgBurstJitter = avgBurstJitter;
	}

	public long getRxPackets() {
		return rxPackets;
	}

	public void setRxPackets(long rxPackets) {
		this.rxPackets = rxPackets;
	}

	public long getTxPackets() {
		return txPackets;
	}

	public void setTxPackets(long txPackets) {
		this.txPackets = txPackets;
	}

	public long getRxLostPackets() {
		return rxLostPackets;
	}

	public void setRxLostPackets(long rxLostPackets) {
		this.rxLostPackets = rxLostPackets;
	}

	public long getTxLostPackets() {
		return txLostPackets;
	}

	public void setTxLostPackets(long txLostPackets) {
		this.txLostPackets = txLostPackets;
	}

}
