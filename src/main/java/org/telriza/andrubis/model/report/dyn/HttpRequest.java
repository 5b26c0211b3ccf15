/*
 * One request text and its response text, both empty by default, parceled as two strings with the
 * request first in both directions.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

public class HttpRequest implements Parcelable {
	public String request;
	public String response;

	public HttpRequest() {
		initFields();
	}

	private void initFields() {
		request = "";
		response = "";
	}

	public static final Parcelable.Creator<HttpRequest> CREATOR = new Parcelable.Creator<HttpRequest>() {
		public HttpRequest createFromParcel(Parcel in) {
			return new HttpRequest(in);
		}

		public HttpRequest[] newArray(int size) {
			return new HttpRequest[size];
		}
	};

	public HttpRequest(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * Reads request then response, matching writeToParcel.
	 */
	private void readFromParcel(Parcel in) {
		request = in.readString();
		response = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(request);
		dest.writeString(response);
	}
}
