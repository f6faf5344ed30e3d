/*
 * Checks signing in against the local test server: the form's validation, a wrong password,
 * sign-up ending as a sign-in, and the path from a like pressed while logged out to the like being
 * counted. setUp starts the server and logs out of both Facebook and Firebase, so each test begins
 * signed out. Screens are chained by hand: the intent a screen started for a result is built into
 * the next activity, and that activity's result is handed back with receiveResult. The signIn
 * helper fills the form, taps the button, and waits until the screen finishes or shows a toast.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import it.smart21.android.AppTestSupport;
import it.smart21.android.R;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.activities.GoottaAccessAppDoneActivity;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import it.smart21.android.gootta.fragments.TabHomeFragment;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.utils.FUtils;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/**
	 * The application under test, read in setUp; the tests use it to read the stored user and the
	 * device's registration id.
	 */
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
	public void aLikeWhileLoggedOutSignsInAndReturnsToTheContent() throws Exception {
		MainActivity main = AppTestSupport.startApp();
		final ListView list = homeList(main);
		// Waits until the home list has more than one row and the server's devices store maps this
		// device's registration id to an empty string, that is, the device is stored with no user
		// yet.
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 1
						&& "".equals(AppTestSupport.<Map<String, String>>stored("devices").get(FUtils.getRegistrationId(app)));
			}
		});
		// Tapping the first row opens the content's details for a result.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent toDetails = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(GoottaContentDetailsActivityCompat.class.getName(), toDetails.getComponent().getClassName());
		GoottaContentDetailsActivityCompat details = Robolectric.buildActivity(GoottaContentDetailsActivityCompat.class,
				toDetails).setup().get();

		// A like pressed while logged out starts AccessAppActivity for a result instead of
		// counting.
		details.findViewById(R.id.tvBtnLike).performClick();
		ShadowActivity.IntentForResult toAccess = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(AccessAppActivity.class.getName(), toAccess.intent.getComponent().getClassName());
		AccessAppActivity access = Robolectric.buildActivity(AccessAppActivity.class, toAccess.intent).setup().get();
		JobScreens.clickText(access, "Accedi");
		ShadowActivity.IntentForResult toLogin = shadowOf(access).getNextStartedActivityForResult();
		final LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class, toLogin.intent).setup().get();
		// Signing in must end the form with USER_LOGIN_OK and store the user, and the server must
		// then map the same registration id to that username.
		signIn(login, "mario", "mario123");
		assertEquals(FUtils.USER_LOGIN_OK, shadowOf(login).getResultCode());
		assertEquals("mario", FUtils.getUserLogged(app).getUsername());
		final String regId = FUtils.getRegistrationId(app);
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return "mario".equals(AppTestSupport.<Map<String, String>>stored("devices").get(regId));
			}
		}));

		// The login result goes back to the access screen, which starts the done screen; the SMS
		// verification flag must be stored before the done screen's result is passed on.
		shadowOf(access).receiveResult(toLogin.intent, FUtils.USER_LOGIN_OK, null);
		ShadowActivity.IntentForResult toDone = shadowOf(access).getNextStartedActivityForResult();
		assertEquals(GoottaAccessAppDoneActivity.class.getName(), toDone.intent.getComponent().getClassName());
		GoottaAccessAppDoneActivity done = Robolectric.buildActivity(GoottaAccessAppDoneActivity.class, toDone.intent).setup().get();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return Utils.readSMSVerificationFromStorage(app);
			}
		}));
		// The access screen must then finish with USER_LOGIN_OK, and that result handed to the
		// details screen lets the next like go through.
		shadowOf(access).receiveResult(toDone.intent, shadowOf(done).getResultCode(), null);
		assertTrue(access.isFinishing());
		assertEquals(FUtils.USER_LOGIN_OK, shadowOf(access).getResultCode());
		shadowOf(details).receiveResult(toAccess.intent, FUtils.USER_LOGIN_OK, null);

		final TextView like = (TextView) details.findViewById(R.id.tvBtnLike);
		final String before = like.getText().toString();
		like.performClick();
		// The like is counted once its label changes from the text it had before the tap.
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return !before.equals(like.getText().toString());
			}
		}));
	}

	@Test
	public void theFormAcceptsAUsernameOrAnEmailAndRefusesAnythingElse() {
		LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
		EditText username = (EditText) login.findViewById(R.id.et_username);
		EditText password = (EditText) login.findViewById(R.id.et_password);

		// With both fields empty the form shows the "Dati non corretti!" toast and marks each
		// field "required".
		signIn(login, "", "");
		assertEquals("Dati non corretti!", ShadowToast.getTextOfLatestToast());
		assertEquals("required", username.getError().toString());
		assertEquals("required", password.getError().toString());

		// A name with a space is reported as an invalid email and a one-letter password as
		// invalid; neither attempt logs anyone in.
		signIn(login, "mario rossi", "mario123");
		assertEquals("invalid email", username.getError().toString());
		signIn(login, "mario", "x");
		assertEquals("invalid password", password.getError().toString());
		assertNull(FUtils.getUserLogged(app));

		// An e-mail address is accepted in the username field and signs in as the account with the
		// expected username.
		signIn(login, "mario.rossi@mail.example", "mario123");
		assertEquals(FUtils.USER_LOGIN_OK, shadowOf(login).getResultCode());
		assertEquals("mario", FUtils.getUserLogged(app).getUsername());
	}

	@Test
	public void aWrongPasswordShowsTheAuthenticationErrorAndStays() {
		LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
		// A wrong password shows the authentication-error string as a toast, and the form stays
		// open with no user stored.
		signIn(login, "mario", "sbagliata");
		assertEquals(app.getString(R.string.message_authentication_exception), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(FUtils.getUserLogged(app));
	}

	@Test
	public void signingUpFromTheFormEndsItAsASignIn() {
		LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class).setup().get();
		// The link starts registration with request code USER_REGISTATION_REQUEST; a
		// USER_REGISTRATION_OK result must close the form with USER_LOGIN_OK.
		JobScreens.clickText(login, "Non sei registrato? Registrati");
		ShadowActivity.IntentForResult toSignUp = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(FUtils.USER_REGISTATION_REQUEST, toSignUp.requestCode);
		shadowOf(login).receiveResult(toSignUp.intent, FUtils.USER_REGISTRATION_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(FUtils.USER_LOGIN_OK, shadowOf(login).getResultCode());
	}

	/**
	 * Fills both fields and taps "Accedi"; the waitFor result is not asserted, so callers check
	 * the outcome themselves.
	 */
	private void signIn(final LoginUserActivity login, String username, String password) {
		((EditText) login.findViewById(R.id.et_username)).setText(username);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		// Resetting toasts makes the wait below react only to a toast this attempt shows, not to
		// one left over from an earlier call.
		ShadowToast.reset();
		JobScreens.clickText(login, "Accedi");
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return login.isFinishing() || ShadowToast.getLatestToast() != null;
			}
		});
	}

	/**
	 * Finds the TabHomeFragment among the main activity's fragments and returns its list, failing
	 * when no home tab is attached.
	 */
	private static ListView homeList(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof TabHomeFragment) {
				return ((TabHomeFragment) f).getListView();
			}
		}
		throw new AssertionError("no home tab");
	}
}
