package it.smart21.android;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Base64;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;
import it.smart21.android.model.Property;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import stubserver.StubServer;

/**
 * What the tests share: the stand-in server started once in this JVM, calls to it and reads of its
 * data, the device as a user has it, the app's start, and the waits that run the main looper while
 * the app's background tasks talk to the server.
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

	/**
	 * The device as a user has it: the permissions granted and the network location provider on; no
	 * image load of an earlier test is left queued or cached in AQuery (its callbacks died with that
	 * test's looper, and content ids come again).
	 */
	public static void deviceReady() {
		AjaxCallback.cancel();
		BitmapAjaxCallback.clearCache();
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
	}

	/** The device has a fix in Piazza del Duomo, taken as the app takes it when it starts. */
	public static void locatedInMilan() {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(45.4642);
		here.setLongitude(9.1900);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		app.getLastLocationNewMethod();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return app.getCurrentLocation() != null;
			}
		});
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

	/** Starts the app from its launcher and returns the MainActivity the splash opens. */
	public static MainActivity startApp() {
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		return Robolectric.buildActivity(MainActivity.class, nextStartedActivity()).setup().get();
	}

	/**
	 * Lets the background tasks started so far (and those they start) finish and hand back their
	 * results, so that none is handled later (in the next test, after its stand-ins were reset).
	 */
	public static void settle() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 2; i++) {
			final boolean[] done = { false };
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					done[0] = true;
				}
			}.execute();
			waitFor(new Condition() {
				@Override
				public boolean holds() {
					return done[0] && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
				}
			});
		}
	}

	/**
	 * A call to the stand-in server (an absolute URL, or a path of the main API), as that user when
	 * one is named: a POST of the body (a form or JSON) when there is one, else a GET. Returns
	 * { status, body }.
	 */
	public static String[] call(String url, String user, String password, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url.startsWith("http") ? url : "http://localhost/api" + url).openConnection();
			if (user != null) {
				c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			Scanner answer = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
			return new String[] { Integer.toString(status), answer.hasNext() ? answer.next() : "" };
		} catch (IOException e) {
			throw new AssertionError(url + ": " + e, e);
		}
	}

	/** The body of the stand-in server's answer to a GET. */
	public static String get(String url) {
		return call(url, null, null, null)[1];
	}

	private static final List<String[]> UPLOADS = new ArrayList<String[]>();

	/** Uploads a content as the given user (form fields in pairs) and returns its id; deleteUploads removes it. */
	public static String upload(String user, String password, String... form) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			String id = new org.json.JSONObject(call("/products/upload", user, password, body.toString())[1]).getString("id");
			UPLOADS.add(new String[] { user, password, id });
			return id;
		} catch (IOException | org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Deletes what upload made, so the other tests' lists stay as the seed has them. */
	public static void deleteUploads() {
		for (String[] u : UPLOADS) {
			call("/products/" + u[2] + "/delete", u[0], u[1], null);
		}
		UPLOADS.clear();
	}

	/** The stand-in server's data: while a test holds its lock, the server answers nothing. */
	public static Object serverStore() {
		try {
			Field store = StubServer.class.getDeclaredField("store");
			store.setAccessible(true);
			return store.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** A copy of what the stand-in server keeps in that list or map of its store (devices, pushes, mails, abuses). */
	@SuppressWarnings("unchecked")
	public static <T> T stored(String name) {
		Object store = serverStore();
		try {
			Field field = store.getClass().getDeclaredField(name);
			field.setAccessible(true);
			synchronized (store) {
				Object kept = field.get(store);
				return (T) (kept instanceof Map ? new HashMap<Object, Object>((Map<?, ?>) kept) : new ArrayList<Object>((List<?>) kept));
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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
