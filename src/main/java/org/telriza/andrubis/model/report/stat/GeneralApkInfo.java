/*
 * Keeps an app's name plus seven yes/no findings about the package, such as manifest and zip
 * validity and use of native code, dynamic code, reflection and crypto, and copies them through an
 * Android Parcel. The flags start false and the name empty.
 */
package org.telriza.andrubis.model.report.stat;

import android.os.Parcel;
import android.os.Parcelable;

public class GeneralApkInfo implements Parcelable {
	public String applicationName;
	public boolean validManifest;
	public boolean validZipFile;
	public boolean validAndroguardZipFile;
	public boolean usesNativeCode;
	public boolean usesDynamicCode;
	public boolean usesReflection;
	public boolean usesCrypto;

	private void initFields() {
		applicationName = "";
	}

	public GeneralApkInfo() {
		initFields();
	}

	public GeneralApkInfo(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	/**
	 * Each boolean was written as an int, so any non-zero value reads as true: a flag set to true
	 * is written as 1 and read back as true, and 0 reads back as false.
	 */
	private void readFromParcel(Parcel in) {
		applicationName = in.readString();
		validManifest = in.readInt() != 0;
		validZipFile = in.readInt() != 0;
		validAndroguardZipFile = in.readInt() != 0;
		usesNativeCode = in.readInt() != 0;
		usesDynamicCode = in.readInt() != 0;
		usesReflection = in.readInt() != 0;
		usesCrypto = in.readInt() != 0;
	}

	public static final Parcelable.Creator<GeneralApkInfo> CREATOR = new Parcelable.Creator<GeneralApkInfo>() {
		public GeneralApkInfo createFromParcel(Parcel in) {
			return new GeneralApkInfo(in);
		}

		public GeneralApkInfo[] newArray(int size) {
			return new GeneralApkInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans go out as 1 or 0, in the same order readFromParcel reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(applicationName);
		dest.writeInt(validManifest ? 1 : 0);
		dest.writeInt(validZipFile ? 1 : 0);
		dest.writeInt(validAndroguardZipFile ? 1 : 0);
		dest.writeInt(usesNativeCode ? 1 : 0);
		dest.writeInt(usesDynamicCode ? 1 : 0);
		dest.writeInt(usesReflection ? 1 : 0);
		dest.writeInt(usesCrypto ? 1 : 0);
	}

}
