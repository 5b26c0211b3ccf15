/*
 * Stores one action and category pair as strings, empty by default, and copies it to and from an
 * Android Parcel.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

public class IntentFilter implements Parcelable {
	public String action;
	public String category;

	private void initFields() {
		action = "";
		category = ""; 
	}
	
	public IntentFilter() {
		initFields();
	}

	public IntentFilter(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * action is read before category, matching writeToParcel; each call takes whatever string was
	 * written, including null.
	 */
	private void readFromParcel(Parcel in) {
		action = in.readString();
		category = in.readString();		
	}

	public static final Parcelable.Creator<IntentFilter> CREATOR = new Parcelable.Creator<IntentFilter>() {
		public IntentFilter createFromParcel(Parcel in) {
			return new IntentFilter(in);
		}

		public IntentFilter[] newArray(int size) {
			return new IntentFilter[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(action);
		dest.writeString(category);
	}

}
