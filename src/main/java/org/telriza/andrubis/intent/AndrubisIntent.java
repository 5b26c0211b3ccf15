/*
 * Collects the string constants that parts of the app share when they exchange Android intents:
 * broadcast action names, extra keys and the fixed values those extras may carry. Each nested
 * class groups one kind of message. A sender and a receiver agree only by referring to the same
 * constant, so changing a string here changes the value both sides see. The outer class is
 * abstract and holds no state or methods.
 */
package org.telriza.andrubis.intent;

public abstract class AndrubisIntent {
	/**
	 * Action plus three extra keys for a URL-list broadcast; a receiver reads the URL list, its
	 * status code and its analysis under these keys.
	 */
	public final static class GoogleSafeBrowsing {
		public static final String ACTION = "org.telriza.andrubis.GOOGLE_SAFE_BROWSING_INTENT";

		public static final String KEY_URL_LIST = "KEY_URL_LIST";
		public static final String KEY_URL_LIST_STATUS_CODE = "KEY_URL_LIST_STATUS_CODE";
		public static final String KEY_URL_LIST_ANALYSIS = "KEY_URL_LIST_ANALYSIS";

	}

	/**
	 * Progress broadcast for a submission: KEY_STATE carries one of the three STATE_ values below,
	 * and the estimated time and queue count travel as further extras.
	 */
	public final static class SubmissionTracking {
		public static final String ACTION = "org.telriza.andrubis.SUBMISSION_TRACKING_INTENT";

		public static final String KEY_STATE = "KEY_SUBMISSION_TRACKING_STATE";
		public static final String KEY_ESTIMATED_TIME_IN_MS = "KEY_ESTIMATED_TIME_IN_MS";
		public static final String KEY_JOBS_IN_QUEUE = "KEY_JOBS_IN_QUEUE";

		public static final String STATE_DO_NOT_DISPLAY = "DO_NOT_DISPLAY";
		public static final String STATE_TIMEOUT = "TIMEOUT";
		public static final String STATE_INFO_AVAILABLE = "INFO_AVAILABLE";

	}

	public final static class InvalidCredentials {
		public static final String ACTION = "org.telriza.andrubis.INVALID_CREDENTIALS";
	}

	public final static class AndrubisMaintenance {
		public static final String ACTION = "org.telriza.andrubis.MAINTENANCE";
	}

	public final static class SubmissionError {
		public static final String ACTION = "org.telriza.andrubis.SUBMISSION_ERROR";
	}

	public final static class WifiWarning {
		public static final String ACTION = "org.telriza.andrubis.NO_WIFI_AVAILABLE";
	}

	public final static class InvalidCertificate {
		public static final String ACTION = "org.telriza.andrubis.INVALID_CERTIFICATE_INTENT";
	}

	public final static class ConnectionAborted {
		public static final String ACTION = "org.telriza.andrubis.CONNECTION_ABORTED_INTENT";
	}

	public final static class ExcessiveUsage {
		public static final String ACTION = "org.telriza.andrubis.EXCESSIVE_USAGE_INTENT";
	}

	/**
	 * Broadcast for an online step that lacks a connection; KEY_ONLINE_OPERATION holds one of the
	 * four operation names below to say which step was blocked.
	 */
	public final static class NoConnection {
		public static final String ACTION = "org.telriza.andrubis.NO_CONNECTION_INTENT";
		public static final String KEY_ONLINE_OPERATION = "KEY_ONLINE_OPERATION";

		public static final String SUBMISSION = "SUBMISSION";
		public static final String MASS_SUBMISSION = "MASS_SUBMISSION";
		public static final String HASH_QUERY = "HASH_QUERY";
		public static final String GOOGLE_SAFE_BROWSING = "GOOGLE_SAFE_BROWSING";
	}

	/**
	 * KEY_COMMAND names the extra, and the COMMAND_ constants are the values it may hold.
	 */
	public final static class ServiceCommand {
		public static final String KEY_COMMAND = "COMMAND";
		public static final String COMMAND_SUBMIT = "COMMAND_SUBMIT";
		public static final String COMMAND_OPEN_WEB_REPORT = "COMMAND_OPEN_WEB_REPORT";
		public static final String COMMAND_SUBMIT_ALL = "COMMAND_SUBMIT_ALL";
		public static final String COMMAND_HASH_QUERY = "COMMAND_HASH_QUERY";
		public static final String COMMAND_GOOGLE_SAFE_BROWSING = "COMMAND_GOOGLE_SAFE_BROWSING";

	}

	/**
	 * Extra keys for passing a task, its hash, its report and the report's parts, so sender and
	 * receiver address the same fields.
	 */
	public final static class CommandKey {

		public static final String KEY_TASK_ID = "KEY_TASK_ID";
		public static final String KEY_MD5_HASH = "KEY_MD5_HASH";

		public static final String KEY_REPORT = "KEY_REPORT";

		public static final String KEY_SCORE = "KEY_SCORE";

		public static final String KEY_ANALSYIS = "KEY_ANALSYIS";
		public static final String KEY_DYNAMIC_ANALSYIS = "KEY_DYNAMIC_ANALSYIS";
		public static final String KEY_STATIC_ANALSYIS = "KEY_STATIC_ANALSYIS";
		public static final String KEY_DYNAMIC_URLS = "KEY_DYNAMIC_URLS";
		public static final String KEY_STATIC_URLS = "KEY_STATIC_URLS";
	}
}
