// Stand-in for Google Maps (Google Play services): where the map's camera looks (its centre) and
// its zoom level.
package com.google.android.gms.maps.model;

public class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
