/*
 * Parcelable record of a service operation: a type, a time in seconds and the service name. The
 * type goes into the parcel as its enum constant name and is read back by name, so any string
 * without a matching constant becomes the NULL constant.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

public class Service implements Parcelable {

	/**
	 * NULL stands for an unknown type instead of a Java null.
	 */
	public static enum OperationType {
		STARTED, NULL
	}

	public OperationType type;
	public double seconds;
	public String service;

	public Service() {
		initFields();
	}

	private void initFields() {
		type = OperationType.NULL;
		service = "";
	}

	public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
		public Service createFromParcel(Parcel in) {
			return new Service(in);
		}

		public Service[] newArray(int size) {
			return new Service[size];
		}
	};

	public Service(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		try {
			// valueOf throws IllegalArgumentException for a name that has no constant, and that
			// case falls back to NULL. writeToParcel never writes a null name.
			this.type = OperationType.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			this.type = OperationType.NULL;
		}
		seconds = in.readDouble();
		service = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null type is written as "NULL", so the reader always receives a real constant name.
		dest.writeString(type == null ? OperationType.NULL.name() : type.name());
		dest.writeDouble(seconds);
		dest.writeString(service);
	}
}
