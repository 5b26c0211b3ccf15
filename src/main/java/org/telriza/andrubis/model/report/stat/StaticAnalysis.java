/*
 * Gathers the static findings for an app package and moves them across Android Parcels:
 * activities, broadcast receivers, required and used permissions, features, URLs, packages,
 * general package info and the signing certificate. Both constructors first build empty lists and
 * default objects so the Parcel constructor can fill them. The nine fields are then read in the
 * same order writeToParcel writes them. isEmpty judges the report only by its two permission
 * lists.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class StaticAnalysis implements Parcelable {
	public List<Activity> activities;
	public List<BroadcastReceiver> broadcastReceivers;
	public List<Permission> requiredPermissions;
	public List<Permission> usedPermissions;
	public List<Feature> features;
	public List<String> urls;
	public GeneralApkInfo generalApkInfo;
	public Certificate certificate;
	public List<String> packages;

	private void initFields() {
		activities = new ArrayList<Activity>();
		broadcastReceivers = new ArrayList<BroadcastReceiver>();
		requiredPermissions = new ArrayList<Permission>();
		usedPermissions = new ArrayList<Permission>();
		features = new ArrayList<Feature>();
		urls = new ArrayList<String>();
		generalApkInfo = new GeneralApkInfo();
		certificate = new Certificate();
		packages = new ArrayList<String>();

	}

	public StaticAnalysis() {
		initFields();
	}

	public StaticAnalysis(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * Lists of Parcelables use readList with each element's class loader and append to the lists
	 * from initFields. The two string lists use readStringList. The two single objects replace the
	 * defaults set in initFields.
	 */
	private void readFromParcel(Parcel in) {
		in.readList(activities, Activity.class.getClassLoader());
		in.readList(broadcastReceivers, BroadcastReceiver.class.getClassLoader());
		in.readList(requiredPermissions, Permission.class.getClassLoader());
		in.readList(usedPermissions, Permission.class.getClassLoader());
		in.readList(features, Feature.class.getClassLoader());
		in.readStringList(urls);
		generalApkInfo = in.readParcelable(GeneralApkInfo.class.getClassLoader());
		certificate = in.readParcelable(Certificate.class.getClassLoader());
		in.readStringList(packages);
	}

	public static final Parcelable.Creator<StaticAnalysis> CREATOR = new Parcelable.Creator<StaticAnalysis>() {
		public StaticAnalysis createFromParcel(Parcel in) {
			return new StaticAnalysis(in);
		}

		public StaticAnalysis[] newArray(int size) {
			return new StaticAnalysis[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(activities);
		dest.writeList(broadcastReceivers);
		dest.writeList(requiredPermissions);
		dest.writeList(usedPermissions);
		dest.writeList(features);
		dest.writeStringList(urls);
		dest.writeParcelable(generalApkInfo, flags);
		dest.writeParcelable(certificate, flags);
		dest.writeStringList(packages);
	}

	/**
	 * Returns true when both permission lists are empty, even if activities, URLs or other fields
	 * hold data.
	 */
	public boolean isEmpty() {
		return (usedPermissions.isEmpty() && requiredPermissions.isEmpty());
	}
}
