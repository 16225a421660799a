/*
 * Stand-in for the banner view of Google's mobile ads library, which no reachable registry serves;
 * the ad service is not rebuilt. It shows a plain bar with the word "Ad" where the banner stands.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private static final String TAG = AdView.class.getName();

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 204, 0));
	}

	public void loadAd(AdRequest adRequest) {
		Log.d(TAG, "loadAd " + adRequest);
	}
}
