/*
 * Carries one call record, a duration in seconds and a number, across Android Parcels; number
 * starts as an empty string and seconds as 0.0 until read.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneCall implements Parcelable {
	public double seconds;
	public String number;

	private void initFields() {
		number = ""; 
	}
	
	public PhoneCall() {
		initFields();
	}

	public PhoneCall(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * Reads the double then the string, matching writeToParcel; swapping the order on one side
	 * would misread the stream.
	 */
	private void readFromParcel(Parcel in) {
		seconds = in.readDouble();
		number = in.readString();		
	}

	public static final Parcelable.Creator<PhoneCall> CREATOR = new Parcelable.Creator<PhoneCall>() {
		public PhoneCall createFromParcel(Parcel in) {
			return new PhoneCall(in);
		}

		public PhoneCall[] newArray(int size) {
			return new PhoneCall[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(seconds);
		dest.writeString(number);
	}

}
