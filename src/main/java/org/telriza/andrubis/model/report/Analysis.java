/*
 * Holds the summary fields of an analysis report and moves them across Android Parcels. String
 * fields start as empty strings. The parcel constructor reads the six fields in exactly the order
 * writeToParcel writes them, so adding or reordering a field in one method without the other
 * shifts every later read.
 */
package org.telriza.andrubis.model.report;

import android.os.Parcel;
import android.os.Parcelable;

public class Analysis implements Parcelable {

	public int apiLevel;
	public long fileSize;
	public String md5;
	public String name;
	public String reportVersion;
	public String sha1;

	public Analysis() {
		initFields();
	}

	private void initFields() {
		md5 = "";
		name = "";
		reportVersion = "";
		sha1 = "";

	}

	public static final Parcelable.Creator<Analysis> CREATOR = new Parcelable.Creator<Analysis>() {
		public Analysis createFromParcel(Parcel in) {
			return new Analysis(in);
		}

		public Analysis[] newArray(int size) {
			return new Analysis[size];
		}
	};

	public Analysis(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * The order must match writeToParcel: an int, a long, then four strings.
	 */
	private void readFromParcel(Parcel in) {
		apiLevel = in.readInt();
		fileSize = in.readLong();
		md5 = in.readString();
		name = in.readString();
		reportVersion = in.readString();
		sha1 = in.readString();

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(apiLevel);
		dest.writeLong(fileSize);
		dest.writeString(md5);
		dest.writeString(name);
		dest.writeString(reportVersion);
		dest.writeString(sha1);

	}
}
