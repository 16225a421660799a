/*
 * Stand-in for the entry point of Google's analytics library, which no reachable registry serves;
 * the analytics service is not rebuilt. One instance per process hands out trackers that log hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Logger logger = new Logger();

	private GoogleAnalytics() { }

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Logger getLogger() {
		return logger;
	}

	public Tracker newTracker(String propertyId) {
		return new Tracker(propertyId);
	}
}
