/*
 * Names the log levels as plain strings that log calls can pass as a level tag; a class that
 * implements the interface can use them unqualified.
 */
package org.telriza.andrubis.log;

/**
 * Log level constants.
 * 
 */
public interface LogConst {
	public static final String ERROR = "ERROR";

	public static final String WARNING = "WARNING";

	public static final String DEBUG = "DEBUG";

	public static final String PERFORMANCE = "PERFORMANCE";
}
