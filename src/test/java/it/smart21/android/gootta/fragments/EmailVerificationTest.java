/*
 * Robolectric tests for email verification, each starting with the server up and Facebook and
 * Firebase signed out. The splash screen reads the logged-in user's state from the server and
 * stores it locally. The first test checks this for lucia and then for mario, whose stored values
 * differ. The second opens the profile tab, sends a verification mail through a confirm dialog,
 * and counts the server's stored mails until one more arrives.
 */
package it.smart21.android.gootta.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;
import it.smart21.android.gootta.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class EmailVerificationTest {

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
	public void theSplashStoresWhetherTheServerHoldsTheEmailVerified() {
		// Storing true first means the wait passes only once the splash has written lucia's value,
		// false, from the server.
		Utils.saveEmailVerificationOnStorage(app, true);
		AppTestSupport.logIn("lucia", "lucia123");
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return !Utils.readEmailVerificationFromStorage(app);
			}
		}));

		// Mario's expected value is true, so this half checks the stored flag flipping back after
		// lucia's false.
		AppTestSupport.logIn("mario", "mario123");
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return Utils.readEmailVerificationFromStorage(app);
			}
		}));
	}

	@Test
	public void theProfileButtonSendsTheVerificationMail() {
		AppTestSupport.logIn("lucia", "lucia123");
		MainActivity main = AppTestSupport.startApp();
		TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
		// The profile is taken to be the last tab; idling the main looper lets it build its views
		// before the button is looked up.
		tabs.getTabAt(tabs.getTabCount() - 1).select();
		ShadowLooper.idleMainLooper();
		// Counted before the click, so the wait compares against the mails the server already
		// holds.
		final int sent = mailsTo("lucia.bianchi@mail.example");

		main.findViewById(R.id.btn_send_email_verification).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirm dialog must name the address the mail goes to.
		assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString()
				.contains("lucia.bianchi@mail.example"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(app.getString(R.string.tab_profile_confirm_dialog_email_verification_positive_message),
				ShadowToast.getTextOfLatestToast());
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return mailsTo("lucia.bianchi@mail.example") == sent + 1;
			}
		}));
		assertFalse(main.isFinishing());
	}

	/** How many mails the stand-in server sent to this address. */
	private static int mailsTo(String address) {
		// Counts the entries of the server's stored "mails" list whose "to" equals the address;
		// other recipients add 0.
		int n = 0;
		for (Map<String, Object> mail : AppTestSupport.<List<Map<String, Object>>>stored("mails")) {
			n += address.equals(mail.get("to")) ? 1 : 0;
		}
		return n;
	}
}
