/*
 * Pairs the MD5 and SHA-1 digests as strings, both empty by default; Certificate writes this
 * object inside itself as a nested Parcelable.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

public class Fingerprints implements Parcelable {
	public String md5;
	public String sha1;

	private void initFields() {
		md5 = "";
		sha1 = "";
	}

	public Fingerprints() {
		initFields();
	}

	public Fingerprints(Parcel in) {
		initFields();
		readFromParcel(in);
	};

	/**
	 * md5 is read before sha1, the same order writeToParcel uses; swapping one side would swap the
	 * two values.
	 */
	private void readFromParcel(Parcel in) {
		md5 = in.readString();
		sha1 = in.readString();
	}

	public static final Parcelable.Creator<Fingerprints> CREATOR = new Parcelable.Creator<Fingerprints>() {
		public Fingerprints createFromParcel(Parcel in) {
			return new Fingerprints(in);
		}

		public Fingerprints[] newArray(int size) {
			return new Fingerprints[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(md5);
		dest.writeString(sha1);
	}

}
