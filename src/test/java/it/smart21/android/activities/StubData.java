package it.smart21.android.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import stubserver.StubServer;

/** What the content-job tests create on the stand-in server and read back from it. */
final class StubData {

	private StubData() {
	}

	/** Opens the details of a content as a list does. */
	static GoottaContentDetailsActivityCompat openDetails(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoottaContentDetailsActivityCompat.class)
				.putExtra("Content", JobScreens.loadContent(id));
		final GoottaContentDetailsActivityCompat details =
				Robolectric.buildActivity(GoottaContentDetailsActivityCompat.class, intent).setup().get();
		// shown once the creator, loaded after the content, is on screen
		assertTrue(AppTestSupport.waitFor(() -> ((TextView) details.findViewById(R.id.tvContentCreatedBy)).length() > 0));
		return details;
	}

	/** Calls the main API as the given user (pairs of name, value form fields; GET when there are none). */
	static JSONObject api(String path, String user, String password, String... form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/api" + path).openConnection();
			if (user != null) {
				c.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			}
			if (form.length > 0) {
				StringBuilder body = new StringBuilder();
				for (int i = 0; i < form.length; i += 2) {
					body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
				}
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			InputStream in = c.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(path + ": " + e, e);
		}
	}

	private static final List<String[]> UPLOADS = new ArrayList<String[]>();

	/** Uploads a content as the given user (form fields in pairs) and returns its id; deleteUploads removes it. */
	static String upload(String user, String password, String... form) {
		try {
			String id = api("/products/upload", user, password, form).getString("id");
			UPLOADS.add(new String[] { user, password, id });
			return id;
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** Deletes what upload made, so the other tests' lists stay as the seed has them. */
	static void deleteUploads() {
		for (String[] u : UPLOADS) {
			api("/products/" + u[2] + "/delete", u[0], u[1]);
		}
		UPLOADS.clear();
	}

	/** The first item the API gives for a path (a content, a shop). */
	static JSONObject item(String path) {
		try {
			return api(path, null, null).getJSONArray("items").getJSONObject(0);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** The reports the stand-in server has stored. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> abuses() {
		try {
			Field storeField = StubServer.class.getDeclaredField("store");
			storeField.setAccessible(true);
			Object store = storeField.get(null);
			Field abuses = store.getClass().getDeclaredField("abuses");
			abuses.setAccessible(true);
			synchronized (store) {
				return new ArrayList<Map<String, Object>>((List<Map<String, Object>>) abuses.get(store));
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
