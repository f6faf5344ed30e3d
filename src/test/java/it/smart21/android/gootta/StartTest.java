/*
 * Checks the app's launch against the server that AppTestSupport starts. With the server up, the
 * splash must fill the category tree from it and start MainActivity, whose tabs must match the
 * tabs_tag array in count, order and tag. With the server stopped, the splash must show the
 * backend error dialog and start no activity. Each test makes the server and device ready before
 * building the splash, and setup() takes the activity through its whole start.
 */
package it.smart21.android.gootta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;
import it.smart21.android.model.Category;
import it.smart21.android.utils.MyApplication;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void theLauncherLoadsTheCategoriesAndOpensMainActivityWithItsTabs() {
		// The server and device state must be ready before the splash is built, because the splash
		// reads from the server as soon as setup() creates it.
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();

		Intent next = AppTestSupport.nextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// fromServer turns true only if some category in the tree has the plumber id; |= keeps it
		// true once one matches, so later categories cannot reset it.
		boolean fromServer = false;
		for (Category category : ((MyApplication) RuntimeEnvironment.getApplication()).getCategoriesTree().getCategories()) {
			fromServer |= "/gootta/casa/idraulico".equals(category.getId());
		}
		assertTrue(fromServer);

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		// Tags are compared position by position, so a tab that is missing, extra or out of order
		// fails the test.
		String[] tags = main.getResources().getStringArray(R.array.tabs_tag);
		assertEquals(tags.length, tabs.getTabCount());
		for (int i = 0; i < tags.length; i++) {
			assertEquals(tags[i], tabs.getTabAt(i).getTag());
		}
	}

	@Test
	public void withTheServerUnreachableTheSplashShowsItsErrorAndStays() {
		// The server is stopped before the splash starts, and the finally block starts it again so
		// that later tests find it running even when an assertion here fails.
		StubServer.stop();
		try {
			AppTestSupport.deviceReady();
			Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();

			AppTestSupport.waitFor(new AppTestSupport.Condition() {
				@Override
				public boolean holds() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			});
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(dialog);
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alertdialog_backend_error_title),
					shadowOf(dialog).getTitle().toString());
			// An empty started-activity list shows that the splash stays on its error instead of
			// moving on to MainActivity.
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		} finally {
			AppTestSupport.startServer();
		}
	}
}
