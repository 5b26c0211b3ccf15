/*
 * Parcelable pair of two strings, m1 and m2, which both default to empty and are parcelled in that
 * order.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

public class Call implements Parcelable {
	public String m1;
	public String m2;

	private void initFields() {
		m1 = "";
		m2 = "";
	}

	public Call() {
		initFields();
	}

	public Call(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		// These reads follow the write order. Swapping them would silently exchange the two
		// values.
		m1 = in.readString();
		m2 = in.readString();
	}

	public static final Parcelable.Creator<Call> CREATOR = new Parcelable.Creator<Call>() {
		public Call createFromParcel(Parcel in) {
			return new Call(in);
		}

		public Call[] newArray(int size) {
			return new Call[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(m1);
		dest.writeString(m2);
	}
}
