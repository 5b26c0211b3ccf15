/*
 * Holds a signing certificate's name, fingerprints, owner, issuer, serial number and validity
 * bounds, all as text except the nested Fingerprints, and copies them through an Android Parcel.
 * The fingerprint travels as a nested Parcelable written with the same flags as the outer object.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

public class Certificate implements Parcelable {
	public String name;
	public Fingerprints fingerprint;
	public String owner;
	public String issuer;
	public String serialNumber;
	public String validityFrom;
	public String validityUntil;

	private void initFields() {
		name = "";
		fingerprint = new Fingerprints();
		owner = "";
		issuer = "";
		serialNumber = "";
		validityFrom = "";
		validityUntil = "";
	}

	public Certificate() {
		initFields();
	}

	public Certificate(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		name = in.readString();
		// Replaces the empty Fingerprints made by initFields with the one read from the stream;
		// the Fingerprints class loader lets the Parcel find its CREATOR.
		fingerprint = in.readParcelable(Fingerprints.class.getClassLoader());
		owner = in.readString();
		issuer = in.readString();
		serialNumber = in.readString();
		validityFrom = in.readString();
		validityUntil = in.readString();
	}

	public static final Parcelable.Creator<Certificate> CREATOR = new Parcelable.Creator<Certificate>() {
		public Certificate createFromParcel(Parcel in) {
			return new Certificate(in);
		}

		public Certificate[] newArray(int size) {
			return new Certificate[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must stay in step with readFromParcel, with the fingerprint second, between name
	 * and owner.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeParcelable(fingerprint, flags);
		dest.writeString(owner);
		dest.writeString(issuer);
		dest.writeString(serialNumber);
		dest.writeString(validityFrom);
		dest.writeString(validityUntil);
	}
}
