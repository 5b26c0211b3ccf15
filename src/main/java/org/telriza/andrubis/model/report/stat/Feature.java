/*
 * Parcelable record of a feature: its name and whether it is required. The flag goes into the
 * parcel first as the int 1 or 0, followed by the name.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

public class Feature implements Parcelable {
	public boolean required;
	public String name;

	private void initFields() {
		name = "";
	}

	public Feature() {
		initFields();
	}

	public Feature(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		// Any nonzero value counts as required.
		required = in.readInt() != 0;
		name = in.readString();
	}

	public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {
		public Feature createFromParcel(Parcel in) {
			return new Feature(in);
		}

		public Feature[] newArray(int size) {
			return new Feature[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(required ? 1 : 0);
		dest.writeString(name);
	}
}
