/*
 * One HTTP connection, with its endpoints, host name, start time and the request/response pairs
 * sent over it. Strings start empty and the request list starts as an empty ArrayList. The parcel
 * form is six scalar fields followed by the list of HttpRequest objects. readFromParcel reads the
 * same sequence and appends the requests into the list that initFields created.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class HttpConversation implements Parcelable {

	public String destIp;
	public int destPort;
	public String hostname;
	public String srcIp;
	public int srcPort;
	public String startTime;
	public List<HttpRequest> requests;

	public HttpConversation() {
		initFields();
	}

	private void initFields() {
		destIp = "";
		hostname = "";
		srcIp = "";
		startTime = "";
		requests = new ArrayList<HttpRequest>();
	}

	public static final Parcelable.Creator<HttpConversation> CREATOR = new Parcelable.Creator<HttpConversation>() {
		public HttpConversation createFromParcel(Parcel in) {
			return new HttpConversation(in);
		}

		public HttpConversation[] newArray(int size) {
			return new HttpConversation[size];
		}
	};

	public HttpConversation(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * readList adds to the existing requests list, so initFields must run first, as the parcel
	 * constructor does.
	 */
	private void readFromParcel(Parcel in) {
		destIp = in.readString();
		destPort = in.readInt();
		hostname = in.readString();
		srcIp = in.readString();
		srcPort = in.readInt();
		startTime = in.readString();
		in.readList(requests, HttpRequest.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(destIp);
		dest.writeInt(destPort);
		dest.writeString(hostname);
		dest.writeString(srcIp);
		dest.writeInt(srcPort);
		dest.writeString(startTime);

		dest.writeList(requests);
	}
}
