/*
 * Tests the profile tab's way into push subscriptions end to end. It first seeds two enabled
 * subscriptions for a new user through the server's subscribe_post.php and simulates a device
 * position. It then opens the subscription screen from the intent the tab's button starts, and
 * checks which rows appear and which are checked. Each tap on a box is confirmed by reading the
 * user's subscriptions back from the server. The helpers chain: label turns a category id into its
 * shown label, row finds the list child with that label, box takes its check box, and
 * waitForStored waits for a server entry with a given channel and enabled flag.
 */
package it.smart21.android.gootta.service_notification.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.fragments.TabProfileMenuFragment;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.Category;

/** Job: manage the push subscriptions from the profile tab (list, subscribe, unsubscribe). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h4000dp")
public class SubscriptionsTest {

	private static final String SERVICE = "http://script.notifications.example/gootta/notifications/subscriptions/";

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void theListShowsTheUsersChannelsAndATapSubscribesAndUnsubscribes() throws Exception {
		// the user is in Milan: the device's location reaches the app
		Location milan = new Location(LocationManager.NETWORK_PROVIDER);
		// These coordinates differ from the 45.46 / 9.19 that subscription() seeds, so the checks
		// after the tap prove the new subscription takes the device position rather than a seeded
		// one.
		milan.setLatitude(45.4781);
		milan.setLongitude(9.2273);
		milan.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(milan);
		String user = AccountTestSupport.newUser("subs");
		// Seeding and waitForStored must build the same subscriber string, or the lookup finds
		// nothing.
		String subscriber = "subscriptors://gootta/users/" + user;
		// Only /gootta/eventi and a content channel under /gootta/casa are seeded, not
		// /gootta/casa itself, so the casa row starts unchecked.
		AppTestSupport.call(SERVICE + "subscribe_post.php", null, null, "[" + subscription(subscriber, "/gootta/eventi") + ","
				+ subscription(subscriber, "/gootta/casa/idraulico/c12") + "]");
		MainActivity main = AppTestSupport.startApp();
		View tab = AccountTestSupport.openTab(main, "TAB_MENU_APPLICATION", TabProfileMenuFragment.class).getView();
		tab.findViewById(R.id.btn_edit_subscriptions).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// The default is true, so a missing extra also fails: the screen must be opened as not
		// coming from registration.
		assertFalse(next.getBooleanExtra(SelectSubscriptionsActivity.EXTRA_SELECT_SUBSCRIPTION_FROM_REGISTRATION, true));
		// Robolectric does not launch the captured intent, so the screen is built from it here.
		SelectSubscriptionsActivity screen = Robolectric.buildActivity(SelectSubscriptionsActivity.class, next).setup().get();

		// the content channel comes as one more row with the content's title
		assertNotNull(row(screen, "Cerco idraulico"));
		assertTrue(box(screen, label("/gootta/eventi")).isChecked());
		CheckBox casa = box(screen, label("/gootta/casa"));
		assertFalse(casa.isChecked());

		// The first tap subscribes; the server must then hold /gootta/casa with enabled true.
		casa.performClick();
		JSONObject stored = waitForStored(subscriber, "/gootta/casa", true);
		assertEquals(45.4781, stored.getDouble("lat"), 1e-9);
		assertEquals(9.2273, stored.getDouble("lon"), 1e-9);
		// The radius comes from the app resource, not the 20000 seeded for the other channels.
		assertEquals(screen.getResources().getInteger(R.integer.default_content_request_radius), stored.getInt("radius"));
		// The second tap must leave an entry for the channel with enabled false, not just remove
		// the enabled one.
		casa.performClick();
		waitForStored(subscriber, "/gootta/casa", false);
	}

	/**
	 * Values are pasted into the JSON unescaped, so subscriber and channel must not contain quotes
	 * or backslashes.
	 */
	private static String subscription(String subscriber, String channel) {
		return "{\"app_id\":\"Gootta\",\"subscriber\":\"" + subscriber + "\",\"lat\":45.46,\"lon\":9.19,\"radius\":20000,"
				+ "\"channel\":\"" + channel + "\",\"enabled\":true}";
	}

	private static JSONObject waitForStored(final String subscriber, final String channel, final boolean enabled) {
		// A one-element array lets the anonymous Condition hand its result out, since it can only
		// capture final locals.
		final JSONObject[] found = { null };
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				try {
					JSONArray all = new JSONArray(AppTestSupport.get(SERVICE + "get_subscriptions_for_subscriber.php?app_id=Gootta&subscriber="
							+ subscriber)).getJSONObject(0).getJSONArray("message");
					for (int i = 0; i < all.length(); i++) {
						JSONObject s = all.getJSONObject(i);
						if (channel.equals(s.getString("channel")) && s.getBoolean("enabled") == enabled) {
							found[0] = s;
						}
					}
				} catch (Exception e) {
					// An answer that cannot be parsed ends the test at once instead of counting as
					// not yet stored.
					throw new AssertionError(e);
				}
				return found[0] != null;
			}
		});
		// Reached with null only when waitFor stopped without a match; the message names the
		// channel and the expected flag.
		assertNotNull(channel + " not stored as enabled=" + enabled, found[0]);
		return found[0];
	}

	private static String label(String categoryId) {
		// Only the list returned by getCategories is searched; an id found nowhere there fails the
		// test.
		for (Category category : MyApp.getInstance().getCategoriesTree().getCategories()) {
			if (category.getId().equals(categoryId)) {
				return category.getLabel();
			}
		}
		throw new AssertionError("no category " + categoryId);
	}

	private static CheckBox box(SelectSubscriptionsActivity screen, String label) {
		View row = row(screen, label);
		assertNotNull("no row " + label, row);
		return (CheckBox) row.findViewById(R.id.enabled);
	}

	/**
	 * Only rows currently laid out as RecyclerView children are searched; the class's 4000dp
	 * screen height gives the list room for all of them. The result is null when no label matches.
	 */
	private static View row(SelectSubscriptionsActivity screen, final String label) {
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.subscriptions_list);
		final View[] found = { null };
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				for (int i = 0; i < list.getChildCount(); i++) {
					View row = list.getChildAt(i);
					if (label.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
						found[0] = row;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}
}
