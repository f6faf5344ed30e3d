/*
 * Tests that starting MainActivity registers the device's GCM id with the test server, and that
 * logging in ties that id to the user; the server's stored devices map is used to check both.
 * setUp obtains this device's id and unregisters it along with a fixed old id. Stored preferences
 * then choose the path under test: no stored id, an id from an older app version, or an id of the
 * current version.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import it.smart21.android.AppTestSupport;
import it.smart21.android.R;
import it.smart21.android.utils.FUtils;

/** Registering the device for push: the GCM id reaches the server for the device, then for the user. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	private Context app;
	/**
	 * The id GCM hands this device, obtained in setUp.
	 */
	private String regId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		FirebaseAuth.getInstance().signOut();
		// the id the device's GCM hands out; the server forgets it, so each test sees its own registration
		regId = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.sender_id));
		unregister(regId);
		// The old id used by the version-upgrade test is removed too, in case an earlier run left
		// it registered.
		unregister("old-id-t12");
	}

	/** The registration ids the stand-in server holds, each with its user ("" for a device alone). */
	private static Map<String, String> serverDevices() {
		return AppTestSupport.stored("devices");
	}

	private static void unregister(String id) {
		// No user or password is sent, and the id goes as a regId parameter.
		AppTestSupport.call("/notifications/unregisterdevice", null, null, "regId=" + id);
	}

	/**
	 * Polls until the server maps the id to exactly this user. Pass "" to wait for a registration
	 * that has no user.
	 */
	private boolean serverHolds(final String id, final String user) {
		return AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return user.equals(serverDevices().get(id));
			}
		});
	}

	@Test
	public void theDeviceIsRegisteredAtStartAndForTheUserOnceLoggedIn() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(serverHolds(regId, ""));
		// The registered id is also kept in shared preferences under PROPERTY_REG_ID.
		assertEquals(regId, FUtils.getStringFromSharedPreferences(FUtils.PROPERTY_REG_ID, "", app));

		LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText("lucia");
		((EditText) login.findViewById(R.id.et_password)).setText("lucia123");
		// The click handler is called directly and is given no view.
		login.loginUser_ButtonClick(null);
		assertTrue(serverHolds(regId, "lucia"));
	}

	@Test
	public void aNewAppVersionUnregistersTheOldIdAndRegistersANewOne() throws Exception {
		AppTestSupport.logIn("mario", "mario123");
		// The old id is first registered for mario on the server, so the test can watch it
		// disappear.
		AppTestSupport.call("/notifications/registeruser", "mario", "mario123", "regId=old-id-t12");
		FUtils.setStringInSharedPreferences(FUtils.PROPERTY_REG_ID, "old-id-t12", app);
		// Storing a version one lower than the current one makes the stored id look outdated at
		// startup.
		FUtils.setIntInSharedPreferences(FUtils.PROPERTY_APP_VERSION, FUtils.getAppVersion(app) - 1, app);

		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(serverHolds(regId, "mario"));
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				// With "x" as the default, a missing key fails the check; only a stored empty
				// string passes.
				return !serverDevices().containsKey("old-id-t12")
						&& FUtils.getStringFromSharedPreferences(FUtils.PROPERTY_OLD_REG_ID, "x", app).isEmpty();
			}
		}));
		// After re-registration, the stored version matches the running app.
		assertEquals(FUtils.getAppVersion(app), FUtils.getIntFromSharedPreferences(FUtils.PROPERTY_APP_VERSION, 0, app));
	}

	@Test
	public void aStoredIdOfThisVersionIsSentAgainWithoutANewRegistration() throws Exception {
		FUtils.setStringInSharedPreferences(FUtils.PROPERTY_REG_ID, "kept-id-t12", app);
		FUtils.setIntInSharedPreferences(FUtils.PROPERTY_APP_VERSION, FUtils.getAppVersion(app), app);

		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(serverHolds("kept-id-t12", ""));
		// The stored id of the current version is reused, so this device's GCM id never reaches
		// the server.
		assertFalse(serverDevices().containsKey(regId));
		// setUp does not remove this id, so it is unregistered here.
		unregister("kept-id-t12");
	}
}
