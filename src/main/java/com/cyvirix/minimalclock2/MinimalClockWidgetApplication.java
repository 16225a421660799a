/*
 * Lazily creates one Google Analytics tracker per TrackerName and caches it, so later calls for
 * the same name get the same instance.
 */
package com.cyvirix.minimalclock2;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MinimalClockWidgetApplication extends Application {

	private static final String PROPERTY_ID = "UA-00000000-0";
	
	public enum TrackerName {
		APP_TRACKER, // Tracker used only in this app.
	}
	
	HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two first calls cannot both create a tracker for one name; new trackers get
	 * verbose logging and advertising-ID collection.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			Tracker tracker = analytics.newTracker(PROPERTY_ID);
			tracker.enableAdvertisingIdCollection(true);
			trackers.put(trackerId, tracker);
		}
		
		return trackers.get(trackerId);
	}
}
