/*
 * A Robolectric test of logging out from the profile tab's menu. It logs in, sets a Facebook
 * access token and the SMS flag, starts the app and waits until the server maps this device's
 * registration id to the user. After the menu item and the dialog's positive button, it checks
 * that the login screen opens and the main screen finishes. It also checks that the stored user
 * and its file, the SMS flag and both external sessions are cleared, and waits until the server's
 * device entry is empty.
 */
package it.smart21.android.gootta.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.activities.LoginSignupActivity;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class LogOutTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		LoginManager.getInstance().logOut();
		FirebaseAuth.getInstance().signOut();
	}

	@Test
	public void loggingOutFromTheProfileMenuClearsTheSessionAndShowsTheAccessScreen() {
		AppTestSupport.logIn("ospite", "ospite123");
		// The token is set so the test can see logout clear the Facebook session too.
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token-ospite", Arrays.asList("public_profile")));
		Utils.saveSMSVerificationOnStorage(app, true);
		MainActivity main = AppTestSupport.startApp();
		// Waiting for the registration first means the later empty entry comes from the logout,
		// not from a registration still in flight.
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return "ospite".equals(AppTestSupport.<Map<String, String>>stored("devices").get(FUtils.getRegistrationId(app)));
			}
		}));
		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		tabs.getTabAt(tabs.getTabCount() - 1).select();
		ShadowLooper.idleMainLooper();

		// clickMenuItem returns whether the item was handled, so the assertion also checks the
		// logout item exists.
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_logout));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals(LoginSignupActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertNull(FUtils.getUserLogged(app));
		assertNull(StorageUtils.getObjectFromFile(FUtils.FILENAME_USER_LOGGED, app));
		assertFalse(Utils.readSMSVerificationFromStorage(app));
		assertNull(AccessToken.getCurrentAccessToken());
		assertNull(FirebaseAuth.getInstance().getCurrentUser());
		// Read after logout, so the server entry checked is the one for this same id.
		final String regId = FUtils.getRegistrationId(app);
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return "".equals(AppTestSupport.<Map<String, String>>stored("devices").get(regId));
			}
		}));
	}
}
