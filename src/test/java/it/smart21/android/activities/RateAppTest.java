/*
 * Tests the rate prompt that AppRater shows from MainActivity. The tests write the counters
 * AppRater keeps in the "apprater" shared preferences and read back the dialog fragment tagged
 * "RateDialog". launchedSoFar sets the launch count and the first-launch time, and each further
 * launch comes from building MainActivity or from calling AppRater.app_launched. Answers are
 * picked by button label: rating opens the store and stops further prompts, "later" resets the
 * count, and "no thanks" stops prompts for good.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import it.smart21.android.AppTestSupport;
import it.smart21.android.utils.AppRater;

/** Rating the app: after enough launches and days MainActivity asks, and the answer decides what follows. */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		FirebaseAuth.getInstance().signOut();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}

	/**
	 * Sets the first launch daysAgo before now; for example, daysAgo 4 gives now minus 345,600,000
	 * ms. commit writes synchronously, so the next read sees the values.
	 */
	private void launchedSoFar(long launches, long daysAgo) {
		prefs.edit().putLong("launch_count", launches)
				.putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY).commit();
	}

	private static AlertDialog rateDialog(MainActivity main) {
		// Idling first lets any pending fragment transaction commit. A null result means the
		// prompt is not showing.
		ShadowLooper.idleMainLooper();
		DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RateDialog");
		return fragment == null || fragment.getDialog() == null ? null : (AlertDialog) fragment.getDialog();
	}

	private static void answer(AlertDialog dialog, String label) {
		// Tries the positive, negative and neutral buttons in turn and clicks the first whose text
		// equals the label. It then idles the looper so the click's effects land, and fails if no
		// button matches.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
			Button button = dialog.getButton(which);
			if (label.equals(button.getText().toString())) {
				button.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void onTheSeventhLaunchAfterThreeDaysMainActivityAsksAndRateOpensTheStore() {
		// Six stored launches plus the one counted when MainActivity starts make the seventh, four
		// days after the first.
		launchedSoFar(6, 4);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		AlertDialog dialog = rateDialog(main);
		assertEquals("Vota questa applicazione!", shadowOf(dialog).getTitle().toString());
		answer(dialog, "Certo!");
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
		assertTrue(prefs.getBoolean("dontshowagain", false));
	}

	@Test
	public void itAsksOnlyAfterSevenLaunchesAndThreeDays() {
		launchedSoFar(0, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Six more calls after the activity's own launch make seven, all within the same moment as
		// the first launch.
		for (int launch = 2; launch <= 7; launch++) {
			AppRater.app_launched(main);
		}
		assertNull("seven launches in less than three days", rateDialog(main));

		// Five stored plus one call make six launches: enough days, but too few launches. The
		// second call reaches seven.
		launchedSoFar(5, 4);
		AppRater.app_launched(main);
		assertNull("six launches in four days", rateDialog(main));
		AppRater.app_launched(main);
		assertNotNull(rateDialog(main));
	}

	@Test
	public void laterAsksAgainAfterAnotherRoundWhileNoThanksNeverAsksAgain() {
		launchedSoFar(6, 4);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		answer(rateDialog(main), "Ricordami dopo");
		assertFalse(prefs.getBoolean("dontshowagain", false));
		// "Later" puts the launch count back to 0 without blocking future prompts.
		assertEquals(0, prefs.getLong("launch_count", -1));

		launchedSoFar(6, 4);
		AppRater.app_launched(main);
		answer(rateDialog(main), "No, grazie");
		assertTrue(prefs.getBoolean("dontshowagain", false));

		// Even with both counters past their thresholds, the "dontshowagain" flag keeps the prompt
		// away.
		launchedSoFar(6, 4);
		AppRater.app_launched(main);
		assertNull(rateDialog(main));
	}
}
