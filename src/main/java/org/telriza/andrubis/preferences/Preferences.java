package org.telriza.andrubis.preferences;

import java.util.Locale;

public final class Preferences {

	public static final class UIPrefs {
		/**
		 * Shows the time left of a submission beside its queue length.
		 */
		public static final boolean DISPLAY_SUBMISSION_TIME = true;
		/**
		 * False uses the custom (Qustom) dialogs.
		 */
		public static final boolean USE_STANDARD_DIALOGUES = false;
	}

	public static final class GeneralPrefs {
		/**
		 * The one locale used for case folding and number formats.
		 */
		public static final Locale LOCALE = Locale.ENGLISH;
	}
}
