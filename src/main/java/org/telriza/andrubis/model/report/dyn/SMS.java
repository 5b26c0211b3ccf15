/*
 * Parcelable record of an SMS seen during dynamic analysis: the number, a time in seconds and the
 * message data. It is parcelled as string, double, string in this fixed order.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

public class SMS implements Parcelable {
	public String number;
	public double seconds;
	public String data;

	/**
	 * Empty strings mean a new instance never holds null text before a parcel is read into it.
	 */
	private void initFields() {
		number = "";
		data = "";
	}

	public SMS() {
		initFields();
	}

	public SMS(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		number = in.readString();
		seconds = in.readDouble();
		data = in.readString();
	}

	public static final Parcelable.Creator<SMS> CREATOR = new Parcelable.Creator<SMS>() {
		public SMS createFromParcel(Parcel in) {
			return new SMS(in);
		}

		public SMS[] newArray(int size) {
			return new SMS[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeDouble(seconds);
		dest.writeString(data);
	}
}
