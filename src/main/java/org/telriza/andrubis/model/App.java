/*
 * Plain record for one installed application, filled field by field by callers. generateFootprint
 * joins label, path, size and modification time with "#", so "Foo", "/a.apk", 120 and 1000 give
 * "Foo#/a.apk#120#1000".
 */
package org.telriza.andrubis.model;

import android.graphics.drawable.Drawable;

public class App {
	public final static String FP_DEL = "#";
	public String applicationLabel;
	public Drawable icon;
	public String publicSourceDir;
	public long fileSizeInKB;
	public long lastModified;
	public String footPrint;
	public int targetSdkVersion;
	public String md5Hash;
	public String taskID;
	public String xmlReport;
	private String status;

	/**
	 * Stores only the enum's name, so getStatus returns that string, or null until a status has
	 * been set.
	 */
	public void setStatus(SubmissionStat stat) {
		this.status = stat.name();
	}

	public String getStatus() {
		return this.status;
	}

	@Override
	public String toString() {
		return applicationLabel;
	}

	public void generateFootprint() {
		this.footPrint = applicationLabel + FP_DEL + publicSourceDir + FP_DEL
				+ fileSizeInKB + FP_DEL + lastModified;
	}
}
