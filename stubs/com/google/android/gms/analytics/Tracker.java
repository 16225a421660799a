/*
 * Stand-in for the tracker of Google's analytics library, which no reachable registry serves; the
 * analytics service is not rebuilt. A hit is not sent anywhere: it is written to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private static final String TAG = Tracker.class.getName();

	private final String propertyId;
	private boolean advertisingIdCollection;
	private String screenName;

	Tracker(String propertyId) {
		this.propertyId = propertyId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i(TAG, propertyId + " " + hit + " screen=" + screenName + " advertisingId=" + advertisingIdCollection);
	}
}
