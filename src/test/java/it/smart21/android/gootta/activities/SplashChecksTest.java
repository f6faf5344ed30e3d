/*
 * Robolectric tests that drive GoottaSplashScreenActivity through its start-up checks and assert
 * that it ends by starting MainActivity and finishing itself. The checks covered are the
 * no-connection dialog, the refresh of the logged user, the forwarding of a tapped notification's
 * extras, the runtime permission request and a disabled network location provider. setUp resets
 * shared state before every test, so each test starts from the same device and server state and
 * signed out of Firebase. Started screens are read from the application shadow's queue of started
 * intents. mainActivitiesStarted empties that queue while counting, so it can tell one
 * MainActivity start from two.
 */
package it.smart21.android.gootta.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

/** The checks the splash makes before it hands over to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashChecksTest {

	/**
	 * Application context, set again in setUp for each test and used for system services and
	 * string resources.
	 */
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		FirebaseAuth.getInstance().signOut();
	}

	/**
	 * Replaces the active network that the ConnectivityManager shadow reports. Online is a
	 * connected Wi-Fi network marked available, and offline is a disconnected one marked
	 * unavailable. The check runs while the splash is set up, so this must be called before the
	 * activity is built.
	 */
	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void offlineTheSplashShowsItsOwnMessageAndRetryGoesOnOnceConnected() {
		setOnline(false);
		ActivityController<GoottaSplashScreenActivity> splash = Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();

		// The dialog is already present right after setup, so the connectivity check runs during
		// creation and not on a later callback.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alertdialog_connection_not_present_title), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.alertdialog_connection_not_present_messagge), shadowOf(dialog).getMessage().toString());
		// While the dialog is up, nothing has been started yet.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// The network must be online before retry is clicked, because the positive button runs the
		// check again and goes on only if that check now passes.
		setOnline(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = AppTestSupport.nextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
	}

	@Test
	public void offlineCancelClosesTheSplash() {
		setOnline(false);
		GoottaSplashScreenActivity splash = Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup().get();

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the work queued by the click run before isFinishing is read.
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theLoggedUserIsRefreshedFromTheServerKeepingItsCredentials() {
		User stored = AppTestSupport.logIn("mario", "mario123");
		// The stored user starts with an empty email, so a non-empty email after the splash can
		// only come from the server refresh. The basic-auth comparison then shows that the
		// credentials survived the refresh.
		assertEquals("", stored.getEmail());
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();

		Intent next = AppTestSupport.nextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		User refreshed = FUtils.getUserLogged(app);
		assertEquals("mario.rossi@mail.example", refreshed.getEmail());
		assertEquals(stored.getBasicAuth(), refreshed.getBasicAuth());
		// The email-verification flag is polled instead of read once. assertTrue fails the test if
		// waitFor gives up before the flag turns true.
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return Utils.readEmailVerificationFromStorage(app);
			}
		}));
	}

	@Test
	public void theExtrasOfATappedNotificationAreHandedOnToMainActivityOnce() {
		Bundle push = new Bundle();
		push.putString("Type", "uri");
		push.putString("cURI", "http://localhost/pages/info.html");
		Intent tapped = new Intent(app, GoottaSplashScreenActivity.class)
				.putExtra("NotificationPresent", true).putExtra("notification_bundle_extras", push);
		GoottaSplashScreenActivity splash = Robolectric.buildActivity(GoottaSplashScreenActivity.class, tapped).setup().get();

		Intent next = AppTestSupport.nextStartedActivity();
		assertTrue(next.getBooleanExtra("NotificationPresent", false));
		assertEquals("http://localhost/pages/info.html", next.getBundleExtra("notification_bundle_extras").getString("cURI"));
		// Both extras are gone from the splash's own intent after the hand-over, so running the
		// check again would not forward the same notification a second time.
		assertFalse(splash.getIntent().hasExtra("NotificationPresent"));
		assertNull(splash.getIntent().getBundleExtra("notification_bundle_extras"));
	}

	/** The MainActivity screens the app has started so far. */
	private int mainActivitiesStarted() {
		ShadowLooper.idleMainLooper();
		int count = 0;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (next.getComponent() != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void permissionsGrantedOnTheFirstStartOpenMainActivityOnce() {
		String[] asked = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
		// The four permissions are denied so the splash has to ask for them, and a fresh network
		// fix is simulated before the splash is built.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(45.4642);
		here.setLongitude(9.1900);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		AppTestSupport.logIn("mario", "mario123");
		final GoottaSplashScreenActivity splash = Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup().get();
		// The request is recorded on the activity shadow, so the test polls for it rather than
		// assuming it happens during setup.
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(splash).getLastRequestedPermission() != null;
			}
		}));

		// The permissions are granted in the application shadow before the result is delivered, so
		// any check made after the callback sees them as granted. The result reuses the recorded
		// request code and permission list, with PERMISSION_GRANTED for every entry.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
		int[] granted = new int[asked.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
				shadowOf(splash).getLastRequestedPermission().requestedPermissions, granted);
		// Exactly one MainActivity start is expected: the grant callback must not add a second
		// start to one made earlier.
		assertEquals(1, mainActivitiesStarted());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void locationAllowedOnlyWhileTheAppIsInUseAsksForNothingMore() {
		// Only background location is denied. The test expects no permission request at all and a
		// single MainActivity start.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		AppTestSupport.logIn("mario", "mario123");
		final GoottaSplashScreenActivity splash = Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup().get();

		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return splash.isFinishing();
			}
		}));
		assertNull(shadowOf(splash).getLastRequestedPermission());
		assertEquals(1, mainActivitiesStarted());
	}

	@Test
	public void withTheNetworkLocationOffAndThePermissionsGrantedTheStartGoesOn() {
		// With the network provider disabled, the start still has to reach MainActivity.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		GoottaSplashScreenActivity splash = Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup().get();

		Intent next = AppTestSupport.nextStartedActivity();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
