/*
 * Major and minor report version, kept as strings that are both empty by default. They are
 * parceled as two strings in a fixed order, and readFromParcel repeats that order.
 */
package org.telriza.andrubis.model.report;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportVersion implements Parcelable {
	public String major;
	public String minor;

	public ReportVersion() {
		initFields();
	}

	private void initFields() {
		major = "";
		minor = "";
	}

	public static final Parcelable.Creator<ReportVersion> CREATOR = new Parcelable.Creator<ReportVersion>() {
		public ReportVersion createFromParcel(Parcel in) {
			return new ReportVersion(in);
		}

		public ReportVersion[] newArray(int size) {
			return new ReportVersion[size];
		}
	};

	public ReportVersion(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * Must read major before minor, the order writeToParcel uses.
	 */
	private void readFromParcel(Parcel in) {
		major = in.readString();
		minor = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(major);
		dest.writeString(minor);
	}
}
