/*
 * Tests MainActivity's periodic check for new notifications through the icon of its notifications
 * tab, read back as the drawable resource the icon was created from. Helpers find the tab by its
 * "TAB_NOTIFICATIONS" tag and poll until the icon changes, and the tests move time forward by
 * idling Robolectric's main looper. Further cases cover a NotificationsHasNewLoader with no
 * delegate, and the repeating task being removed when the activity stops.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import it.smart21.android.AppTestSupport;
import it.smart21.android.R;
import it.smart21.android.model.NotificationsHasNewLoader;

/** The "new notifications" badge: MainActivity asks the server at each interval and marks the notifications tab. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsBadgeTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		FirebaseAuth.getInstance().signOut();
	}

	/**
	 * Scans the tabs for the one tagged "TAB_NOTIFICATIONS" and returns the resource id its icon
	 * was created from. Throws AssertionError when no tab carries that tag.
	 */
	private static int notificationsIcon(MainActivity main) {
		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if ("TAB_NOTIFICATIONS".equals(tabs.getTabAt(i).getTag())) {
				return shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId();
			}
		}
		throw new AssertionError("no notifications tab");
	}

	/**
	 * Returns false if the icon never reaches the wanted resource within waitFor's polling.
	 */
	private static boolean iconBecomes(final MainActivity main, final int icon) {
		return AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return notificationsIcon(main) == icon;
			}
		});
	}

	@Test
	public void eachIntervalMainActivityAsksAgainAndMarksTheNotificationsTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the check at resume went without a user: nothing new for nobody
		AppTestSupport.logIn("mario", "mario123");
		assertEquals(R.drawable.ic_tab_notifications, notificationsIcon(main));

		// Idling the main looper by exactly one check interval lets the delayed task run once,
		// this time with mario logged in.
		ShadowLooper.idleMainLooper(main.getResources().getInteger(R.integer.search_interval_of_new_notifications), TimeUnit.MILLISECONDS);
		assertTrue(iconBecomes(main, R.drawable.ic_tab_notifications_has_new));
	}

	@Test
	public void openingTheNotificationsTabRestoresItsIcon() {
		AppTestSupport.logIn("lucia", "lucia123");
		// Here the user logs in before the activity is built, so the check at resume already runs
		// as lucia.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(iconBecomes(main, R.drawable.ic_tab_notifications_has_new));

		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			if ("TAB_NOTIFICATIONS".equals(tabs.getTabAt(i).getTag())) {
				tabs.getTabAt(i).select();
			}
		}
		// Runs pending main-thread work so the tab selection's listeners have restored the icon
		// before it is read.
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.ic_tab_notifications, notificationsIcon(main));
	}

	@Test
	public void aCheckMadeWithoutADelegateEndsQuietly() {
		NotificationsHasNewLoader loader = new NotificationsHasNewLoader(RuntimeEnvironment.getApplication());
		loader.setUserAsking(AppTestSupport.logIn("mario", "mario123"));
		loader.loadNotifications();
		// The test passes as long as settling the loader's work throws nothing.
		AppTestSupport.settle();
	}

	@Test
	public void aStoppedMainActivityNoLongerAsks() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// mHandler and mHandlerTask are read directly, which works because this test shares
		// MainActivity's package.
		assertTrue(main.mHandler.hasCallbacks(main.mHandlerTask));

		controller.pause().stop();
		assertFalse(main.mHandler.hasCallbacks(main.mHandlerTask));
	}
}
