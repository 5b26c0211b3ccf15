/*
 * Parcelable holder for a report's rating: a training-set flag, a model version, a feature count
 * stored as text, and the score. Both strings start empty. The parcel holds these four values in a
 * fixed order, and readFromParcel has to follow writeToParcel's order exactly, or later fields
 * read the wrong bytes.
 */
package org.telriza.andrubis.model.report;

import android.os.Parcel;
import android.os.Parcelable;

public class Rating implements Parcelable {
	public boolean inTrainingSet;
	public String modelVersion;
	public String nrOfFeatures;
	public double score;

	public Rating() {
		initFields();
	}

	private void initFields() {
		modelVersion = "";
		nrOfFeatures = "";
	}

	public static final Parcelable.Creator<Rating> CREATOR = new Parcelable.Creator<Rating>() {
		public Rating createFromParcel(Parcel in) {
			return new Rating(in);
		}

		public Rating[] newArray(int size) {
			return new Rating[size];
		}
	};

	public Rating(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		// Any nonzero int counts as true, which matches the 1 or 0 that writeToParcel stores.
		inTrainingSet = in.readInt() != 0;
		modelVersion = in.readString();
		nrOfFeatures = in.readString();
		score = in.readDouble();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(inTrainingSet ? 1 : 0);
		dest.writeString(modelVersion);
		dest.writeString(nrOfFeatures);
		dest.writeDouble(score);
	}
}
