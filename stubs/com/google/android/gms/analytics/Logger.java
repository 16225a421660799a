/*
 * Stand-in for the logger of Google's analytics library, which no reachable registry serves; the
 * analytics service is not rebuilt. It only keeps the level it is given.
 */
package com.google.android.gms.analytics;

public class Logger {

	public enum LogLevel {
		VERBOSE, INFO, WARNING, ERROR
	}

	private LogLevel logLevel = LogLevel.WARNING;

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}
