package org.telriza.andrubis;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
