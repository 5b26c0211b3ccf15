/*
 * Parcelable model of an activity found by static analysis: its name and its intent filters.
 * IntentFilter is not imported, so it resolves to the class of that name in this package. The name
 * is parcelled first, then the filter list.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Activity implements Parcelable {
	public String name;
	public List<IntentFilter> intentFilter;

	private void initFields() {
		name = "";
		intentFilter = new ArrayList<IntentFilter>();
	}

	public Activity() {
		initFields();
	}

	public Activity(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		name = in.readString();
		// readList appends to the list that initFields has just emptied. The class loader lets it
		// rebuild each IntentFilter element that writeList wrote.
		in.readList(intentFilter, IntentFilter.class.getClassLoader());
	}

	public static final Parcelable.Creator<Activity> CREATOR = new Parcelable.Creator<Activity>() {
		public Activity createFromParcel(Parcel in) {
			return new Activity(in);
		}

		public Activity[] newArray(int size) {
			return new Activity[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeList(intentFilter);
	}
}
