/*
 * Maps each verdict to a lowercase wire string, with combined verdicts joined by commas. toString
 * returns that string rather than the constant name, so UNWANTED_MALWARE gives "malware,unwanted".
 */
package org.telriza.andrubis.intent;

public enum SafeBrowsingResponse {
	PHISHING("phishing"), MALWARE("malware"), UNWANTED("unwanted"), PHISHING_MALWARE(
			"phishing,malware"), UNWANTED_MALWARE("malware,unwanted"), UNWANTED_PHISHING(
			"phishing,unwanted"), UNWANTED_PHISHING_MALWARE(
			"phishing,malware,unwanted"), OK("ok");
	private String value;

	private SafeBrowsingResponse(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
