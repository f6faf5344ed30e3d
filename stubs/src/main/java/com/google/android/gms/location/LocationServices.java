// Stand-in for Google Play services' location API: the entry point that hands out the fused
// location client (which reads Android's LocationManager) and the settings client.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}

	public static SettingsClient getSettingsClient(Context context) {
		return new SettingsClient();
	}
}
