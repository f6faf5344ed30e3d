/*
 * Drives the Facebook sign-in path end to end against the test server. Each test writes a Facebook
 * identity (id, name, email, token) to a temporary properties file and points the
 * FacebookIdentity.FILE_PROPERTY system property at it. It then clicks the Facebook button on an
 * access screen. A known identity ends on the access-done screen with both the app user and the
 * Firebase user set, while an unknown one goes through a registration screen prefilled with the
 * identity's name and email. Each click only starts work that finishes later, so results are
 * polled with AppTestSupport.waitFor.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.FacebookIdentity;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import it.smart21.android.AppTestSupport;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaAccessAppDoneActivity;
import it.smart21.android.gootta.activities.GoottaRegistrationUserActivity;
import it.smart21.android.gootta.activities.LoginSignupActivity;
import it.smart21.android.gootta.service_user_properties.activities.UserPropertiesActivity;
import it.smart21.android.utils.FUtils;

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

	/**
	 * Application context, needed by FUtils to read back the logged-in user.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		// Facebook and Firebase sessions are both ended so each test starts with nobody signed in,
		// whatever the previous test left behind.
		LoginManager.getInstance().logOut();
		FirebaseAuth.getInstance().signOut();
	}

	@After
	public void tearDown() {
		// Clearing the property keeps a later test from reading the identity file written here,
		// and the Facebook session is ended again for the same reason.
		System.clearProperty(FacebookIdentity.FILE_PROPERTY);
		LoginManager.getInstance().logOut();
	}

	@Test
	public void aKnownFacebookUserIsSignedInFromTheAccessScreen() throws IOException {
		facebookIdentity("1001", "Lucia Bianchi", "lucia.bianchi@mail.example", "fb-token-lucia");
		final AccessAppActivity access = Robolectric.buildActivity(AccessAppActivity.class).setup().get();

		access.findViewById(R.id.btn_facebook_access).performClick();
		// Sign-in finishes asynchronously. peek leaves the started intent in place, so
		// getNextStartedActivityForResult can take it afterwards.
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(access).peekNextStartedActivityForResult() != null;
			}
		});

		// The identity with id 1001 is expected to belong to the server user lucia, both as the
		// app's stored user and as the Firebase uid.
		assertEquals("lucia", FUtils.getUserLogged(app).getUsername());
		assertEquals("lucia", FirebaseAuth.getInstance().getCurrentUser().getUid());
		assertEquals(FUtils.USER_REGISTRATION_OK, shadowOf(access).getResultCode());
		ShadowActivity.IntentForResult toDone = shadowOf(access).getNextStartedActivityForResult();
		assertEquals(GoottaAccessAppDoneActivity.class.getName(), toDone.intent.getComponent().getClassName());
	}

	@Test
	public void anUnknownFacebookUserSignsUpPrefilledFromTheGraph() throws IOException {
		// An id built from nanoTime makes the identity new to the server on each run, so the
		// sign-up branch is taken rather than sign-in.
		String id = Long.toString(System.nanoTime());
		String token = "fb-token-" + id;
		facebookIdentity(id, "Nuova Utente", "nuova" + id + "@mail.example", token);
		final LoginSignupActivity access = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();

		access.findViewById(R.id.btn_facebook_access).performClick();
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(access).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult toSignUp = shadowOf(access).getNextStartedActivityForResult();
		assertEquals(GoottaRegistrationUserActivity.class.getName(), toSignUp.intent.getComponent().getClassName());
		// This request code tells a Facebook sign-up apart from an ordinary registration.
		assertEquals(FUtils.USER_FACEBOOK_REGISTATION_REQUEST, toSignUp.requestCode);

		// The registration screen is built from the very intent the access screen started, so it
		// receives whatever data that screen put in it.
		final GoottaRegistrationUserActivity signUp = Robolectric.buildActivity(GoottaRegistrationUserActivity.class,
				toSignUp.intent).setup().get();
		assertEquals("Nuova Utente", text(signUp, R.id.et_fullname));
		assertEquals("nuova" + id + "@mail.example", text(signUp, R.id.et_email));
		// With Facebook supplying the credential, the password field is hidden.
		assertEquals(View.GONE, signUp.findViewById(R.id.et_password).getVisibility());

		// Takes the last eight characters of the id: for example "123456789012345" gives
		// "fb89012345". The id must be at least eight characters long, or substring throws.
		String username = "fb" + id.substring(id.length() - 8);
		((EditText) signUp.findViewById(R.id.et_username)).setText(username);
		((CheckBox) signUp.findViewById(R.id.checkbox_conditions)).setChecked(true);
		signUp.findViewById(R.id.btn_access).performClick();
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(signUp).peekNextStartedActivityForResult() != null;
			}
		});
		assertEquals(UserPropertiesActivity.class.getName(),
				shadowOf(signUp).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// Checks on the server that the Facebook token is now connected to the chosen username, by
		// a plain substring match on the JSON the connections endpoint returns.
		assertTrue(AppTestSupport.get("http://localhost/api/connections/find?providerId=facebook&accessToken=" + token)
				.contains("\"username\":\"" + username + "\""));
	}

	/**
	 * Reads an EditText's current text. The view with the given id must be an EditText, or the
	 * cast fails.
	 */
	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void facebookIdentity(String id, String name, String email, String token) throws IOException {
		File file = File.createTempFile("facebook", ".properties");
		// The file is removed when the JVM exits, not when the test ends, so each call leaves one
		// temporary file until then.
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		// Writes one key=value pair per line in properties format, with values taken as given and
		// not escaped.
		out.write("id=" + id + "\nname=" + name + "\nemail=" + email + "\ntoken=" + token + "\n");
		out.close();
		System.setProperty(FacebookIdentity.FILE_PROPERTY, file.getAbsolutePath());
	}
}
