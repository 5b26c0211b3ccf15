/*
 * Record of one DNS query: source and destination endpoints, queried name, protocol, type, result,
 * and a success value kept as an int. String fields default to empty strings and numbers to zero.
 * The object crosses Parcels field by field, and the parcel constructor reads the nine values in
 * the same string/int sequence that writeToParcel writes.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

public class DNSQuery implements Parcelable {

	public String destIp;
	public int destPort;
	public String name;
	public String protocol;
	public String result;
	public String srcIp;
	public int srcPort;
	public int successful;
	public String type;

	public DNSQuery() {
		initFields();
	}

	private void initFields() {
		destIp = "";
		name = "";
		protocol = "";
		result = "";
		srcIp = "";
		type = "";
	}

	public static final Parcelable.Creator<DNSQuery> CREATOR = new Parcelable.Creator<DNSQuery>() {
		public DNSQuery createFromParcel(Parcel in) {
			return new DNSQuery(in);
		}

		public DNSQuery[] newArray(int size) {
			return new DNSQuery[size];
		}
	};

	public DNSQuery(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * The sequence is string, int, four strings, int, int, string; changing one side without the
	 * other misreads every later field.
	 */
	private void readFromParcel(Parcel in) {
		destIp = in.readString();
		destPort = in.readInt();
		name = in.readString();
		protocol = in.readString();
		result = in.readString();
		srcIp = in.readString();
		srcPort = in.readInt();
		successful = in.readInt();
		type = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(destIp);
		dest.writeInt(destPort);
		dest.writeString(name);
		dest.writeString(protocol);
		dest.writeString(result);
		dest.writeString(srcIp);
		dest.writeInt(srcPort);
		dest.writeInt(successful);
		dest.writeString(type);
	}
}
