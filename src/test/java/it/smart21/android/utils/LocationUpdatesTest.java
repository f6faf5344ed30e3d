/*
 * Tests MyApplication's location handling. With permission, once the splash screen has started the
 * app, each simulated fix must reach the timeline and shops loader params and FUtils' current
 * location and city. The city comes from DeviceGeocoder, which replaces Geocoder.getFromLocation
 * through the class's Config shadows and must not be called on the main thread. Without
 * permission, the app keeps no location, and FUtils gives latitude 0 and the string for a missing
 * location name.
 */
package it.smart21.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import it.smart21.android.AppTestSupport;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;

/** The user's position: MyApplication's location updates give every query and subscription the position and its city. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationUpdatesTest.DeviceGeocoder.class)
public class LocationUpdatesTest {

	/**
	 * The device's geocoding service: Brera's square is in Milano, anything else in Bergamo. It may
	 * wait on the network, so it notes a call on the main thread.
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static and combined with OR, so a single main-thread call leaves it true for later
		 * checks.
		 */
		static boolean calledOnTheMainThread;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			calledOnTheMainThread |= Looper.myLooper() == Looper.getMainLooper();
			Address address = new Address(Locale.ITALY);
			// 45.4719 falls in the band and gives Milano; 45.6983 does not and gives Bergamo.
			address.setLocality(latitude > 45.46 && latitude < 45.48 ? "Milano" : "Bergamo");
			return Collections.singletonList(address);
		}
	}

	private MyApplication app;
	private LocationManager locationManager;

	@Before
	public void setUp() {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		AppTestSupport.startServer();
		// Signs out so no earlier session carries over; the first test logs in again explicitly.
		FirebaseAuth.getInstance().signOut();
	}

	/** The device moves there; the fused updates come every 20 s, so as much time passes first. */
	private void deviceIsAt(double latitude, double longitude) {
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		AppTestSupport.settle();
	}

	@Test
	public void afterTheStartEachUpdateGivesQueriesAndSubscriptionsThePositionAndItsCity() {
		AppTestSupport.deviceReady();
		AppTestSupport.logIn("mario", "mario123");
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		AppTestSupport.nextStartedActivity();

		// The same fix must be visible both in the loader params and through FUtils.
		deviceIsAt(45.4719, 9.1881);
		assertEquals(45.4719, app.getTimelineLoaderParams().getLocationObject().getLatitude(), 1e-9);
		assertEquals(9.1881, FUtils.getCurrentLocation(app).getLongitude(), 1e-9);
		assertEquals("Milano", FUtils.getCurrentCity(app));

		deviceIsAt(45.6983, 9.6773);
		assertEquals(45.6983, app.getShopsLoaderParams().getLocationObject().getLatitude(), 1e-9);
		assertEquals("Bergamo", FUtils.getCurrentCity(app));
		assertFalse(DeviceGeocoder.calledOnTheMainThread);
	}

	@Test
	public void withoutLocationPermissionQueriesGetNoPositionAndNoCity() {
		// The provider is enabled, so only the denied permissions make the difference; the
		// location request is made after denying them.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		app.getLastLocationNewMethod();

		deviceIsAt(45.4719, 9.1881);
		assertNull(app.getCurrentLocation());
		// With no location in the app, FUtils still returns a location, with latitude 0.
		assertEquals(0.0, FUtils.getCurrentLocation(app).getLatitude(), 0);
		assertEquals(app.getString(R.string.location_name_not_present), FUtils.getCurrentCity(app));
	}
}
