/*
 * Stand-in for the ad request of Google's mobile ads library, which no reachable registry serves;
 * the ad service is not rebuilt. It holds the test devices it was built with.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

	private final List<String> testDevices;

	private AdRequest(List<String> testDevices) {
		this.testDevices = testDevices;
	}

	@Override
	public String toString() {
		return "AdRequest " + testDevices;
	}

	public static class Builder {

		private final List<String> testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			testDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(testDevices));
		}
	}
}
