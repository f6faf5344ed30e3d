// Stand-in for Google Analytics (Google Play services): hands out Trackers and logs activity
// start/stop reports. Nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class GoogleAnalytics {

	private static final String TAG = "GoogleAnalytics";

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context;
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics(context.getApplicationContext());
	}

	public void reportActivityStart(Activity activity) {
		Log.d(TAG, "reportActivityStart: " + activity.getClass().getSimpleName());
	}

	public void reportActivityStop(Activity activity) {
		Log.d(TAG, "reportActivityStop: " + activity.getClass().getSimpleName());
	}

	/** A tracker configured by an xml resource: it is named after the resource. */
	public Tracker newTracker(int configResId) {
		String name;
		try {
			name = context.getResources().getResourceEntryName(configResId);
		} catch (Resources.NotFoundException e) {
			name = String.valueOf(configResId);
		}
		return new Tracker(name);
	}

	/** A tracker for a property id (e.g. "UA-XXXX-Y"). */
	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
