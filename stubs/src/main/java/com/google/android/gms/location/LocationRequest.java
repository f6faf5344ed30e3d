// Stand-in for Google Play services' location API: the parameters of a location updates request
// (priority and interval in milliseconds).
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int priority = PRIORITY_HIGH_ACCURACY;
	private long interval = 3600000L;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public long getInterval() {
		return interval;
	}
}
