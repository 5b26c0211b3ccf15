/*
 * Gathers the behaviour lists of a dynamic analysis: file and network operations, started
 * services, phone calls, leaks and SMS, plus a network traffic analysis object. Every list starts
 * empty and nta starts as a new instance, so a newly built object can answer isEmpty without null
 * checks. Parceling writes the six lists and then nta. The parcel constructor fills the lists it
 * has already created in place with readList, then replaces nta.
 */
package org.telriza.andrubis.model.report.dyn;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DynamicAnalysis implements Parcelable {

	public List<FileOperation> fileOperations;
	public List<NetworkOperation> networkOperations;
	public List<Service> startedServices;
	public List<PhoneCall> phoneCalls;
	public List<Leak> leaks;
	public List<SMS> sms;
	public NetworkTrafficAnalysis nta;

	public DynamicAnalysis() {
		initFields();
	}

	private void initFields() {
		fileOperations = new ArrayList<FileOperation>();
		networkOperations = new ArrayList<NetworkOperation>();
		startedServices = new ArrayList<Service>();
		phoneCalls = new ArrayList<PhoneCall>();
		leaks = new ArrayList<Leak>();
		sms = new ArrayList<SMS>();
		nta = new NetworkTrafficAnalysis();
	}

	public static final Parcelable.Creator<DynamicAnalysis> CREATOR = new Parcelable.Creator<DynamicAnalysis>() {
		public DynamicAnalysis createFromParcel(Parcel in) {
			return new DynamicAnalysis(in);
		}

		public DynamicAnalysis[] newArray(int size) {
			return new DynamicAnalysis[size];
		}
	};

	public DynamicAnalysis(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * readList appends into the lists that initFields just created, so those lists must exist
	 * before this runs; the reads follow writeToParcel's order.
	 */
	private void readFromParcel(Parcel in) {
		in.readList(fileOperations, FileOperation.class.getClassLoader());
		in.readList(networkOperations, NetworkOperation.class.getClassLoader());

		in.readList(startedServices, Service.class.getClassLoader());

		in.readList(phoneCalls, Service.class.getClassLoader());

		in.readList(leaks, Leak.class.getClassLoader());

		in.readList(sms, SMS.class.getClassLoader());

		nta = in.readParcelable(NetworkTrafficAnalysis.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(fileOperations);
		dest.writeList(networkOperations);
		dest.writeList(startedServices);
		dest.writeList(phoneCalls);
		dest.writeList(leaks);
		dest.writeList(sms);

		dest.writeParcelable(nta, flags);
	}

	/**
	 * True only when file operations, phone calls, leaks and SMS are all empty and nta reports
	 * itself empty; network operations and started services are not checked.
	 */
	public boolean isEmpty() {
		return fileOperations.isEmpty() && phoneCalls.isEmpty()
				&& leaks.isEmpty() && sms.isEmpty() && nta.isEmpty();
	}
}
