package org.telriza.andrubis.preferences;

/**
 * The API key sent to the safe-browsing lookup as "apikey".
 */
public final class GoogleSafeBrowsingKey {

	private static final String KEY = "API_KEY_PLACEHOLDER";

	public static String get() {
		return KEY;
	}
}
