/*
 * One leak record: its channel type, a file read/write kind, a time, a tag, and the channel
 * details path, data, host, port and phone number. Which detail fields get set depends on the
 * caller; strings that are not set stay empty. Both enums travel through a Parcel as their names.
 * readFromParcel turns a name that matches no constant into NULL, and writeToParcel writes a null
 * enum as "NULL".
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

public class Leak implements Parcelable {

	public static enum Type {
		FILE, NETWORK, SMS, NULL
	}

	/**
	 * Inside Leak the name FileOperation refers to this enum, not to the class of the same name in
	 * this package.
	 */
	public static enum FileOperation {
		READ, WRITE, NULL
	}

	public Type type;
	public FileOperation operationType;
	public double seconds;
	public String tag;
	public String path;
	public String data;
	public String host;
	public int port;
	public String number;

	public Leak() {
		initFields();
	}

	private void initFields() {
		type = Type.NULL;
		operationType = FileOperation.NULL;
		tag = "";
		path = "";
		data = "";
		host = "";
		number = "";
	}

	public static final Parcelable.Creator<Leak> CREATOR = new Parcelable.Creator<Leak>() {
		public Leak createFromParcel(Parcel in) {
			return new Leak(in);
		}

		public Leak[] newArray(int size) {
			return new Leak[size];
		}
	};

	public Leak(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * The two enum names are parsed independently, so a bad type name does not stop the operation
	 * name from being read. Seconds, four strings, the port and the number then follow in
	 * writeToParcel's order.
	 */
	private void readFromParcel(Parcel in) {
		try {
			this.type = Type.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			this.type = Type.NULL;
		}
		try {
			this.operationType = FileOperation.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			this.operationType = FileOperation.NULL;
		}
		seconds = in.readDouble();
		tag = in.readString();
		path = in.readString();
		data = in.readString();
		host = in.readString();
		port = in.readInt();
		number = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type == null ? Type.NULL.name() : type.name());
		dest.writeString(operationType == null ? FileOperation.NULL.name()
				: operationType.name());
		dest.writeDouble(seconds);
		dest.writeString(tag);
		dest.writeString(path);
		dest.writeString(data);
		dest.writeString(host);
		dest.writeInt(port);
		dest.writeString(number);
	}
}
