/*
 * Parcelable permission model: a name and the list of Call entries tied to it, parcelled as the
 * name and then the list. toString returns the name alone, so sorting or showing these objects as
 * strings uses the permission name.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Permission implements Parcelable {
	public String name;
	public List<Call> calls;

	private void initFields() {
		name = "";
		calls = new ArrayList<Call>();
	}

	public Permission() {
		initFields();
	}

	public Permission(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		name = in.readString();
		// readList fills the empty list that initFields created. Call's class loader is needed to
		// rebuild each Call element.
		in.readList(calls, Call.class.getClassLoader());
	}

	public static final Parcelable.Creator<Permission> CREATOR = new Parcelable.Creator<Permission>() {
		public Permission createFromParcel(Parcel in) {
			return new Permission(in);
		}

		public Permission[] newArray(int size) {
			return new Permission[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// writeList writes each element as a Parcelable, which the Call entries are.
		dest.writeList(calls);
	}

	/**
	 * The name, which StaticAnalysisFragmentAdapter sorts by.
	 */
	@Override
	public String toString() {
		return name;
	}
}
