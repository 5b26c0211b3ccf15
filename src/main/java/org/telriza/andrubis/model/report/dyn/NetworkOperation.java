/*
 * One network action (open, read or write) with its time in seconds, host and port. It is parceled
 * with its kind written as an enum name. The default kind is NULL and the default host is empty.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

public class NetworkOperation implements Parcelable {

	public static enum OperationType {
		OPEN, READ, WRITE, NULL
	}

	public OperationType type;
	public double seconds;
	public String host;
	public int port;

	public NetworkOperation() {
		initFields();
	}

	private void initFields() {
		type = OperationType.NULL;
		host = "";
	}

	public static final Parcelable.Creator<NetworkOperation> CREATOR = new Parcelable.Creator<NetworkOperation>() {
		public NetworkOperation createFromParcel(Parcel in) {
			return new NetworkOperation(in);
		}

		public NetworkOperation[] newArray(int size) {
			return new NetworkOperation[size];
		}
	};

	public NetworkOperation(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * A name that matches no constant sets type to null rather than NULL, so code that reads type
	 * after unparceling must handle null; writeToParcel turns null back into "NULL".
	 */
	private void readFromParcel(Parcel in) {
		try {
			this.type = OperationType.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			this.type = null;
		}
		seconds = in.readDouble();
		host = in.readString();
		port = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of kind, seconds, host and port must match readFromParcel.
		dest.writeString(type == null ? OperationType.NULL.name() : type.name());
		dest.writeDouble(seconds);
		dest.writeString(host);
		dest.writeInt(port);
	}
}
