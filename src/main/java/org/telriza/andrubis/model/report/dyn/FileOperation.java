/*
 * One file access, with its kind, time in seconds, path and data. The kind travels through a
 * Parcel as its enum name and is parsed back with valueOf. The writer turns a null kind into NULL,
 * and the reader turns a name that matches no constant into NULL.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

public class FileOperation implements Parcelable {

	public static enum OperationType {
		READ, WRITE, NULL
	}

	public OperationType type;
	public double seconds;
	public String path;
	public String data;

	public FileOperation() {
		initFields();
	}

	private void initFields() {
		type = OperationType.NULL;
		path = "";
		data = "";
	}

	public static final Parcelable.Creator<FileOperation> CREATOR = new Parcelable.Creator<FileOperation>() {
		public FileOperation createFromParcel(Parcel in) {
			return new FileOperation(in);
		}

		public FileOperation[] newArray(int size) {
			return new FileOperation[size];
		}
	};

	public FileOperation(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * A string that names no constant makes valueOf throw IllegalArgumentException, which is
	 * caught here to fall back to NULL. For example, "DELETE" reads back as NULL, and the
	 * remaining fields are still read in order.
	 */
	private void readFromParcel(Parcel in) {
		try {
			this.type = OperationType.valueOf(in.readString());
		} catch (IllegalArgumentException e) {
			this.type = OperationType.NULL;
		}
		seconds = in.readDouble();
		path = in.readString();
		data = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A null type is written as "NULL" so the reader always gets a name; the field order must
		// match readFromParcel.
		dest.writeString(type == null ? OperationType.NULL.name() : type.name());
		dest.writeDouble(seconds);
		dest.writeString(path);
		dest.writeString(data);
	}
}
