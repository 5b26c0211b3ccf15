/*
 * Holds the network findings of a dynamic run as three lists (DNS queries, HTTP conversations and
 * other TCP conversations) and moves them across Android Parcels. Both constructors first create
 * empty lists, so the Parcel constructor can have readList fill them. writeToParcel and
 * readFromParcel must keep the same list order. isEmpty and getChildrenCount let callers see which
 * of the three groups hold data.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class NetworkTrafficAnalysis implements Parcelable {
	public List<DNSQuery> dnsQueries;
	public List<HttpConversation> httpTraffic;
	public List<TcpConversation> unknownTcpTraffic;

	private void initFields() {
		dnsQueries = new ArrayList<DNSQuery>();
		httpTraffic = new ArrayList<HttpConversation>();
		unknownTcpTraffic = new ArrayList<TcpConversation>();
	}

	public NetworkTrafficAnalysis() {
		initFields();
	}

	public NetworkTrafficAnalysis(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * Appends into the lists made by initFields, in the same order writeToParcel writes them; each
	 * class loader lets the Parcel rebuild that element type.
	 */
	private void readFromParcel(Parcel in) {
		in.readList(dnsQueries, DNSQuery.class.getClassLoader());
		in.readList(httpTraffic, HttpConversation.class.getClassLoader());
		in.readList(unknownTcpTraffic, TcpConversation.class.getClassLoader());
	}

	public static final Parcelable.Creator<NetworkTrafficAnalysis> CREATOR = new Parcelable.Creator<NetworkTrafficAnalysis>() {
		public NetworkTrafficAnalysis createFromParcel(Parcel in) {
			return new NetworkTrafficAnalysis(in);
		}

		public NetworkTrafficAnalysis[] newArray(int size) {
			return new NetworkTrafficAnalysis[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(dnsQueries);
		dest.writeList(httpTraffic);
		dest.writeList(unknownTcpTraffic);
	}

	public boolean isEmpty() {
		return (dnsQueries.isEmpty() && httpTraffic.isEmpty() && unknownTcpTraffic.isEmpty());
	}

	/**
	 * Counts the non-empty groups, from 0 to 3: with DNS queries and TCP conversations present but
	 * no HTTP traffic, the result is 2.
	 */
	public int getChildrenCount() {
		int children = 0;
		children += dnsQueries.isEmpty() ? 0 : 1;
		children += httpTraffic.isEmpty() ? 0 : 1;
		children += unknownTcpTraffic.isEmpty() ? 0 : 1;

		return children;
	}

}
