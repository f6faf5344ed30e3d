// Stand-in for Google Maps (Google Play services): the map's control settings. They are kept;
// nothing is drawn.
package com.google.android.gms.maps;

public class UiSettings {

	private boolean zoomControlsEnabled = true;
	private boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
