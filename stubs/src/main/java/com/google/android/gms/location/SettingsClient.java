// Stand-in for Google Play services' location API: the location settings client. The app only
// asks for one and calls nothing on it.
package com.google.android.gms.location;

public class SettingsClient {

	SettingsClient() {
	}
}
