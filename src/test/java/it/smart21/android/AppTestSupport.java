package it.smart21.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

import it.smart21.android.model.Property;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

import stubserver.StubServer;

/**
 * What the tests share: the stand-in server started once in this JVM, the device as a user has it,
 * and a wait that runs the main looper while the app's background tasks talk to the server.
 */
public final class AppTestSupport {

	public interface Condition {
		boolean holds();
	}

	private AppTestSupport() {
	}

	public static void startServer() {
		StubServer.startOnce();
	}

	/** The device as a user has it: the permissions granted and the network location provider on. */
	public static void deviceReady() {
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
	}

	/**
	 * Stores a user of the stand-in server as logged in, as LoginUserActivity does after signing in
	 * (the server's basicAuth is the Base64 of username:password), and signs in to the chat as well.
	 */
	public static User logIn(String username, String password) {
		Application app = RuntimeEnvironment.getApplication();
		String basicAuth = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
		User user = new User(username, "", "", "", basicAuth, new HashMap<String, Property>());
		FUtils.setLoggedUser(user, app);
		FirebaseAuth.getInstance().signInWithEmailAndPassword(username, password);
		ShadowLooper.idleMainLooper();
		return user;
	}

	/** Waits for the activity that the app starts next, and returns its intent (null when none comes). */
	public static Intent nextStartedActivity() {
		final Intent[] next = { null };
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static boolean waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.holds()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		ShadowLooper.idleMainLooper();
		return condition.holds();
	}
}
