// Stand-in for Google Play services' fused location client. It hands on to Android's
// LocationManager (the device): getLastLocation completes with the last known location of the GPS,
// then network, then passive provider (null when none has one); requestLocationUpdates registers a
// LocationListener on the GPS and network providers and delivers each update to the callback as a
// LocationResult, until removeLocationUpdates. A missing location permission fails the task.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

	private static final String TAG = "FusedLocationClient";

	private static final String[] LAST_LOCATION_PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
	private static final String[] UPDATE_PROVIDERS = {
			LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	// the listeners registered on LocationManager for each callback
	private static final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

	private final LocationManager locationManager;

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public Task<Location> getLastLocation() {
		TaskCompletionSource<Location> source = new TaskCompletionSource<Location>();
		try {
			Location last = null;
			List<String> providers = locationManager.getAllProviders();
			for (String provider : LAST_LOCATION_PROVIDERS) {
				if (last == null && providers.contains(provider))
					last = locationManager.getLastKnownLocation(provider);
			}
			source.setResult(last);
		} catch (SecurityException e) {
			source.setException(e);
		}
		return source.getTask();
	}

	public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			removeLocationUpdates(callback);
			List<String> providers = locationManager.getAllProviders();
			for (String provider : UPDATE_PROVIDERS) {
				if (providers.contains(provider))
					locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener,
							looper != null ? looper : Looper.getMainLooper());
			}
			synchronized (listeners) {
				listeners.put(callback, listener);
			}
			source.setResult(null);
		} catch (SecurityException e) {
			Log.w(TAG, "requestLocationUpdates: " + e.getMessage());
			source.setException(e);
		}
		return source.getTask();
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener;
		synchronized (listeners) {
			listener = listeners.remove(callback);
		}
		if (listener != null)
			locationManager.removeUpdates(listener);
		TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
		source.setResult(null);
		return source.getTask();
	}
}
