/*
 * Describes one TCP conversation by its endpoints, per-side byte counts, start time and state, and
 * copies it to and from an Android Parcel. String fields start empty and int fields at 0, and the
 * Parcel constructor then overwrites all eight from the stream.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

public class TcpConversation implements Parcelable {
	public String destIp;
	public int destPort;
	public int orgBytesSent;
	public int resBytesSent;
	public String srcIp;
	public int srcPort;
	public String startTime;
	public String state;

	private void initFields() {
		destIp = "";
		srcIp = "";
		startTime = "";
		state = "";
	}

	public TcpConversation() {
		initFields();
	}

	public TcpConversation(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * Reads the eight fields in exactly the order writeToParcel writes them, with strings and ints
	 * interleaved; any change to one method must be mirrored in the other.
	 */
	private void readFromParcel(Parcel in) {
		destIp = in.readString();
		destPort = in.readInt();
		orgBytesSent = in.readInt();
		resBytesSent = in.readInt();
		srcIp = in.readString();
		srcPort = in.readInt();
		startTime = in.readString();
		state = in.readString();
	}

	public static final Parcelable.Creator<TcpConversation> CREATOR = new Parcelable.Creator<TcpConversation>() {
		public TcpConversation createFromParcel(Parcel in) {
			return new TcpConversation(in);
		}

		public TcpConversation[] newArray(int size) {
			return new TcpConversation[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(destIp);
		dest.writeInt(destPort);
		dest.writeInt(orgBytesSent);
		dest.writeInt(resBytesSent);
		dest.writeString(srcIp);
		dest.writeInt(srcPort);
		dest.writeString(startTime);
		dest.writeString(state);
	}
}
