package it.smart21.android.gootta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Scanner;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;

/** What the account job tests share: a fresh user of the stand-in server, plain server calls and waits. */
public final class AccountTestSupport {

	private AccountTestSupport() {
	}

	/** Signs up a new user on the stand-in server (password = username) and stores it as logged in. */
	public static String newUser(String prefix) throws Exception {
		String username = prefix + Long.toString(System.nanoTime() % 100000000L, 36);
		post("http://localhost/api/users/signup", "username=" + username + "&password=" + username + "&email=" + username
				+ "%40example.org&fullName=" + URLEncoder.encode("Test " + username, "UTF-8"), null);
		AppTestSupport.logIn(username, username);
		return username;
	}

	/** Posts a form to the stand-in server, as the given user (password = username) when not null. */
	public static void post(String url, String form, String user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		if (user != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
		}
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	public static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	/** Waits for the background tasks started so far (and those they start) to hand back their results. */
	public static void settle() {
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
			AppTestSupport.waitFor(new AppTestSupport.Condition() {
				@Override
				public boolean holds() {
					return done[0];
				}
			});
		}
	}

	/** Waits for the activity to start another one for a result, and returns it. */
	public static ShadowActivity.IntentForResult nextForResult(Activity activity) {
		final ShadowActivity shadow = shadowOf(activity);
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
		assertNotNull(next);
		return next;
	}

	/** Starts the app from its launcher and returns the MainActivity the splash opens. */
	public static MainActivity startApp() {
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		Intent main = AppTestSupport.nextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** Selects the tab with the given tag and returns its fragment once its view is made. */
	public static <T extends Fragment> T openTab(final MainActivity main, String tag, final Class<T> type) {
		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if (tag.equals(tabs.getTabAt(i).getTag())) {
				tabs.getTabAt(i).select();
			}
		}
		final Object[] found = { null };
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				for (Fragment f : main.getSupportFragmentManager().getFragments()) {
					if (type.isInstance(f) && f.getView() != null) {
						found[0] = f;
					}
				}
				return found[0] != null;
			}
		});
		assertNotNull("no " + tag + " tab", found[0]);
		return type.cast(found[0]);
	}
}
