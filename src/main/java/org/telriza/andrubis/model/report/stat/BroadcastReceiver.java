/*
 * Records a receiver's name and its intent filter entries as plain strings, and copies both to and
 * from an Android Parcel.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BroadcastReceiver implements Parcelable {
	public String name;
	public List<String> intentFilter;

	private void initFields() {
		name = "";
		intentFilter = new ArrayList<String>();
	}
	
	public BroadcastReceiver() {
		initFields();
	}

	public BroadcastReceiver(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * The name comes first, then the string list is read into the list initFields created, so that
	 * list must exist before this runs; the order matches writeToParcel.
	 */
	private void readFromParcel(Parcel in) {
		name = in.readString();
		in.readStringList(intentFilter);
	}

	public static final Parcelable.Creator<BroadcastReceiver> CREATOR = new Parcelable.Creator<BroadcastReceiver>() {
		public BroadcastReceiver createFromParcel(Parcel in) {
			return new BroadcastReceiver(in);
		}

		public BroadcastReceiver[] newArray(int size) {
			return new BroadcastReceiver[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeStringList(intentFilter);
	}

}
