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

import java.lang.reflect.Field;
import java.util.Map;

import it.smart21.android.AppTestSupport;
import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import stubserver.StubServer;

/** Registering the device for push: the GCM id reaches the server for the device, then for the user. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	private Context app;
	private String regId;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		FirebaseAuth.getInstance().signOut();
		// the id the device's GCM hands out; the server forgets it, so each test sees its own registration
		regId = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.sender_id));
		serverDevices().remove(regId);
		serverDevices().remove("old-id-t12");
	}

	/** The registration ids the stand-in server holds, each with its user ("" for a device alone). */
	@SuppressWarnings("unchecked")
	private static Map<String, String> serverDevices() throws Exception {
		Field storeField = StubServer.class.getDeclaredField("store");
		storeField.setAccessible(true);
		Object store = storeField.get(null);
		Field devices = store.getClass().getDeclaredField("devices");
		devices.setAccessible(true);
		return (Map<String, String>) devices.get(store);
	}

	private boolean serverHolds(final String id, final String user) {
		return AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				try {
					return user.equals(serverDevices().get(id));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	@Test
	public void theDeviceIsRegisteredAtStartAndForTheUserOnceLoggedIn() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(serverHolds(regId, ""));
		assertEquals(regId, FUtils.getStringFromSharedPreferences(FUtils.PROPERTY_REG_ID, "", app));

		LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText("lucia");
		((EditText) login.findViewById(R.id.et_password)).setText("lucia123");
		login.loginUser_ButtonClick(null);
		assertTrue(serverHolds(regId, "lucia"));
	}

	@Test
	public void aNewAppVersionUnregistersTheOldIdAndRegistersANewOne() throws Exception {
		AppTestSupport.logIn("mario", "mario123");
		serverDevices().put("old-id-t12", "mario");
		FUtils.setStringInSharedPreferences(FUtils.PROPERTY_REG_ID, "old-id-t12", app);
		FUtils.setIntInSharedPreferences(FUtils.PROPERTY_APP_VERSION, FUtils.getAppVersion(app) - 1, app);

		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(serverHolds(regId, "mario"));
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				try {
					return !serverDevices().containsKey("old-id-t12")
							&& FUtils.getStringFromSharedPreferences(FUtils.PROPERTY_OLD_REG_ID, "x", app).isEmpty();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}));
		assertEquals(FUtils.getAppVersion(app), FUtils.getIntFromSharedPreferences(FUtils.PROPERTY_APP_VERSION, 0, app));
	}

	@Test
	public void aStoredIdOfThisVersionIsSentAgainWithoutANewRegistration() throws Exception {
		FUtils.setStringInSharedPreferences(FUtils.PROPERTY_REG_ID, "kept-id-t12", app);
		FUtils.setIntInSharedPreferences(FUtils.PROPERTY_APP_VERSION, FUtils.getAppVersion(app), app);

		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(serverHolds("kept-id-t12", ""));
		assertFalse(serverDevices().containsKey(regId));
		serverDevices().remove("kept-id-t12");
	}
}
