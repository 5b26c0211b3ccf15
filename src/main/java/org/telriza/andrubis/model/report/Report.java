/*
 * Top-level report that nests the analysis summary, version, dynamic analysis, static analysis and
 * rating, each of them its own Parcelable. The no-argument constructor gives every part a fresh
 * empty instance, so callers can fill them without null checks. Parceling writes the five parts in
 * a fixed order, and the parcel constructor reads them back in that order, passing each part's
 * class loader so its CREATOR can be found.
 */
package org.telriza.andrubis.model.report;

import android.os.Parcel;
import android.os.Parcelable;

import org.telriza.andrubis.model.report.dyn.DynamicAnalysis;
import org.telriza.andrubis.model.report.stat.StaticAnalysis;

public class Report implements Parcelable {
	public Analysis analysis;
	public ReportVersion reportVersion;
	public DynamicAnalysis dynamicAnalysis;
	public StaticAnalysis staticAnalysis;
	public Rating rating;

	public Report() {
		initFields();
	}

	private void initFields() {
		analysis = new Analysis();
		reportVersion = new ReportVersion();
		dynamicAnalysis = new DynamicAnalysis();
		staticAnalysis = new StaticAnalysis();
		rating = new Rating();
	}

	public static final Parcelable.Creator<Report> CREATOR = new Parcelable.Creator<Report>() {
		public Report createFromParcel(Parcel in) {
			return new Report(in);
		}

		public Report[] newArray(int size) {
			return new Report[size];
		}
	};

	public Report(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * The defaults from initFields are replaced here by whatever the parcel holds for each part,
	 * read in writeToParcel's order.
	 */
	private void readFromParcel(Parcel in) {
		analysis = in.readParcelable(Analysis.class.getClassLoader());
		reportVersion = in.readParcelable(ReportVersion.class.getClassLoader());
		dynamicAnalysis = in.readParcelable(DynamicAnalysis.class
				.getClassLoader());
		staticAnalysis = in.readParcelable(StaticAnalysis.class
				.getClassLoader());
		rating = in.readParcelable(Rating.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(analysis, flags);
		dest.writeParcelable(reportVersion, flags);
		dest.writeParcelable(dynamicAnalysis, flags);
		dest.writeParcelable(staticAnalysis, flags);
		dest.writeParcelable(rating, flags);
	}
}
