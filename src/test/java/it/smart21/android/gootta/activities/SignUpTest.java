/*
 * Tests the sign-up screen under Robolectric against the local server. It covers the full path
 * from the access screen through photo, account creation, properties and subscriptions back to the
 * access screen, the terms and privacy links, local field validation, and the server's rejection
 * of a taken username or email. Started activities are captured rather than run. Each test
 * therefore builds the next screen from the captured intent and feeds results back with
 * receiveResult, in the order the app asks for them. setUp signs out of both login libraries so no
 * session left by another test makes the app treat the user as already logged in.
 */
package it.smart21.android.gootta.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.WebViewActivity;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.activities.SelectSubscriptionsActivity;
import it.smart21.android.gootta.service_user_properties.activities.UserPropertiesActivity;
import it.smart21.android.utils.FUtils;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		// Clears any login session of the social login library and of Firebase before each test.
		LoginManager.getInstance().logOut();
		FirebaseAuth.getInstance().signOut();
	}

	@Test
	public void signingUpWithAPhotoStoresTheUserThenAsksPropertiesAndSubscriptions() throws IOException {
		AccessAppActivity access = Robolectric.buildActivity(AccessAppActivity.class).setup().get();
		// Clicks the button by its visible text; the access screen starts sign-up for a result,
		// and that request is reused at the end.
		JobScreens.clickText(access, "Registrati");
		ShadowActivity.IntentForResult toSignUp = shadowOf(access).getNextStartedActivityForResult();
		GoottaRegistrationUserActivity signUp = Robolectric.buildActivity(GoottaRegistrationUserActivity.class,
				toSignUp.intent).setup().get();

		cameraOnTheDevice();
		signUp.findViewById(R.id.iv_user).performClick();
		// The click posts the dialog, so the main looper must run before getLatestAlertDialog can
		// see it.
		ShadowLooper.idleMainLooper();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(signUp).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Arbitrary bytes written as the camera's output; they are later compared with the
		// server's copy, both decoded the same way, so only their equality matters.
		byte[] photo = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xFF, (byte) 0xD9 };
		FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.write(photo);
		out.close();
		shadowOf(signUp).receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
		// a second shot, given up, keeps the photo taken
		signUp.findViewById(R.id.iv_user).performClick();
		ShadowLooper.idleMainLooper();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult again = shadowOf(signUp).getNextStartedActivityForResult();
		// The cancelled second shot must leave the first photo in place, as the server's copy is
		// checked against the first bytes below.
		shadowOf(signUp).receiveResult(again.intent, android.app.Activity.RESULT_CANCELED, null);

		// Keeps at most eight digits of nanoTime so reruns against the same server rarely collide,
		// for example 1234567890123 % 100000000 gives "nuovo67890123".
		String username = "nuovo" + (System.nanoTime() % 100000000L);
		String email = username + "@mail.example";
		fill(signUp, "Nuovo Utente", username, email, "segreta1");
		signUp.findViewById(R.id.btn_access).performClick();

		// A successful submit creates the account, logs in, uploads the photo and then starts the
		// properties screen for a result.
		ShadowActivity.IntentForResult toProperties = AccountTestSupport.nextForResult(signUp);
		assertEquals(UserPropertiesActivity.class.getName(), toProperties.intent.getComponent().getClassName());
		assertEquals(username, FUtils.getUserLogged(app).getUsername());
		assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
		assertEquals(new String(photo, "UTF-8"), AppTestSupport.get("http://localhost/users/" + username + "/photo"));
		// Built only to check that it starts from that intent; its result is then handed to
		// sign-up by hand.
		Robolectric.buildActivity(UserPropertiesActivity.class, toProperties.intent).setup();

		shadowOf(signUp).receiveResult(toProperties.intent, android.app.Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult toSubscriptions = shadowOf(signUp).getNextStartedActivityForResult();
		assertEquals(SelectSubscriptionsActivity.class.getName(), toSubscriptions.intent.getComponent().getClassName());
		// This extra tells the subscriptions screen it was reached from registration.
		assertTrue(toSubscriptions.intent.getBooleanExtra("EXTRA_SELECT_SUBSCRIPTION_FROM_REGISTRATION", false));
		Robolectric.buildActivity(SelectSubscriptionsActivity.class, toSubscriptions.intent).setup();

		shadowOf(signUp).receiveResult(toSubscriptions.intent, android.app.Activity.RESULT_OK, null);
		assertTrue(signUp.isFinishing());
		assertEquals(FUtils.USER_REGISTRATION_OK, shadowOf(signUp).getResultCode());
		// Passing the sign-up's USER_REGISTRATION_OK result code back to the access screen makes
		// it start the done screen.
		shadowOf(access).receiveResult(toSignUp.intent, FUtils.USER_REGISTRATION_OK, null);
		assertEquals(GoottaAccessAppDoneActivity.class.getName(),
				shadowOf(access).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void termsAndPrivacyOpenTheirPagesInTheWebView() {
		GoottaRegistrationUserActivity signUp = newSignUp();
		signUp.findViewById(R.id.tv_link_conditions).performClick();
		Intent terms = shadowOf(signUp).getNextStartedActivity();
		signUp.findViewById(R.id.tv_link_privacy).performClick();
		// getNextStartedActivity consumes intents in order, so terms is taken before the privacy
		// click.
		Intent privacy = shadowOf(signUp).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
		assertEquals(app.getString(R.string.web_page_term_of_use), terms.getStringExtra("Url"));
		assertEquals(app.getString(R.string.web_page_privacy), privacy.getStringExtra("Url"));
		// Built from the terms intent; the WebView shadow records the last URL loaded, which must
		// be the Url extra.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, terms).setup().get();
		assertEquals(app.getString(R.string.web_page_term_of_use),
				shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void anEmptyFieldOrABadEmailIsMarkedAndNothingIsSent() {
		GoottaRegistrationUserActivity signUp = newSignUp();
		// Username empty and email malformed, while the full name is valid; the box that fill
		// checks is then cleared.
		fill(signUp, "Nuovo Utente", "", "non-una-email", "segreta1");
		((CheckBox) signUp.findViewById(R.id.checkbox_conditions)).setChecked(false);
		signUp.findViewById(R.id.btn_access).performClick();

		assertNotNull(((EditText) signUp.findViewById(R.id.et_username)).getError());
		assertNotNull(((EditText) signUp.findViewById(R.id.et_email)).getError());
		assertNotNull(((CheckBox) signUp.findViewById(R.id.checkbox_conditions)).getError());
		assertNull(((EditText) signUp.findViewById(R.id.et_fullname)).getError());
		// The button stays enabled so the user can correct and resend, and no screen was started
		// for a result.
		assertTrue(signUp.findViewById(R.id.btn_access).isEnabled());
		assertNull(shadowOf(signUp).getNextStartedActivityForResult());
	}

	@Test
	public void aTakenUsernameOrEmailShowsTheServersReason() {
		GoottaRegistrationUserActivity signUp = newSignUp();
		// The username is already on the server while the email is fresh, so only the username can
		// conflict; the second submit below reverses this with a fresh username and a taken email.
		fill(signUp, "Altro Mario", "mario", "altro" + System.nanoTime() + "@mail.example", "segreta1");
		signUp.findViewById(R.id.btn_access).performClick();
		assertEquals(app.getString(R.string.message_user_already_exists), toast());

		fill(signUp, "Altro Mario", "altro" + (System.nanoTime() % 100000000L), "mario.rossi@mail.example", "segreta1");
		signUp.findViewById(R.id.btn_access).performClick();
		assertEquals(app.getString(R.string.message_user_email_already_exists), toast());
		// After both rejections no user is logged in locally.
		assertNull(FUtils.getUserLogged(app));
	}

	/**
	 * Same setup as in the photo tests: the camera feature is on and one activity resolves
	 * ACTION_IMAGE_CAPTURE.
	 */
	private void cameraOnTheDevice() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "com.android.camera.Camera";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	private GoottaRegistrationUserActivity newSignUp() {
		Intent intent = new Intent(app, GoottaRegistrationUserActivity.class);
		// The screen is opened with the same request code extra it would get from the access
		// screen.
		intent.putExtra("requestCode", FUtils.USER_REGISTATION_REQUEST);
		return Robolectric.buildActivity(GoottaRegistrationUserActivity.class, intent).setup().get();
	}

	private static void fill(GoottaRegistrationUserActivity signUp, String fullname, String username, String email,
			String password) {
		((EditText) signUp.findViewById(R.id.et_fullname)).setText(fullname);
		((EditText) signUp.findViewById(R.id.et_username)).setText(username);
		((EditText) signUp.findViewById(R.id.et_email)).setText(email);
		((EditText) signUp.findViewById(R.id.et_password)).setText(password);
		((CheckBox) signUp.findViewById(R.id.checkbox_conditions)).setChecked(true);
	}

	/**
	 * Clears earlier toasts so the second call does not return the first message, then polls until
	 * a new toast appears and returns its text.
	 */
	private static String toast() {
		ShadowToast.reset();
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return ShadowToast.getLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}
}
