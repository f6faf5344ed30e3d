package it.smart21.android.gootta;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;

/** What the account job tests share: a fresh user of the stand-in server, and waits for the screens it opens. */
public final class AccountTestSupport {

	private AccountTestSupport() {
	}

	/** Signs up a new user on the stand-in server (password = username) and stores it as logged in. */
	public static String newUser(String prefix) throws Exception {
		String username = prefix + Long.toString(System.nanoTime() % 100000000L, 36);
		AppTestSupport.call("/users/signup", null, null, "username=" + username + "&password=" + username + "&email=" + username
				+ "%40example.org&fullName=" + URLEncoder.encode("Test " + username, "UTF-8"));
		AppTestSupport.logIn(username, username);
		return username;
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
