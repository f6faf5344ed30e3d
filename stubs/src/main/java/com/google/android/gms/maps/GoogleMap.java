// Stand-in for Google Maps (Google Play services): a map that keeps its camera position and
// settings and draws nothing. The camera starts at (0,0), zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {

	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private final UiSettings uiSettings = new UiSettings();
	private boolean myLocationEnabled;

	GoogleMap() {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}
}
