// Stand-in for Google Play services' location API: receives the location updates requested from
// FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

public class LocationCallback {

	public void onLocationResult(LocationResult result) {
	}
}
