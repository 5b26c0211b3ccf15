/*
 * Lists the states an app submission can be in; App keeps one of them by name through setStatus.
 */
package org.telriza.andrubis.model;

public enum SubmissionStat {
	ERROR, ERROR_ANDRUBIS_BACKEND, SUBMIT, ANALYZING, CHECKING, RETRY, GOOD, NOTICEABLE, SUSPICIOUS, OBTRUSIVE, MALICIOUS, FILE_TOO_BIG, INCOMPATIBLE_API_LEVEL
}
