/*
 * Tests SMS verification of the phone number. From the user properties screen, the validate button
 * must start SMSTokenVerificationActivity for result. The token is read from the SMS text the
 * server prints on System.out, which setUp redirects into a buffer and tearDown restores and
 * replays. Entering that token is checked through the activity result, local storage, the server's
 * is_verified answer and the stored properties. Two more cases check that a token differing from
 * the sent one is refused, and that a number already saved for another user shows a toast and
 * starts no verification.
 */
package it.smart21.android.gootta.service_sms_verification.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_sms_verification.service.I_SMSVerificationService;
import it.smart21.android.gootta.service_user_properties.activities.UserPropertiesActivity;
import it.smart21.android.gootta.utils.Utils;

/** Job: SMS verification of the phone number from the user properties screen. */
@RunWith(RobolectricTestRunner.class)
public class SmsVerificationTest {

	/**
	 * Collects everything printed during a test, including the SMS lines that tokenSentTo
	 * searches.
	 */
	private final ByteArrayOutputStream server = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		// The original stream must be saved before the redirect, or tearDown could not restore it.
		out = System.out;
		// the stand-in server "sends" the SMS by printing it: the test reads it there as the user reads the SMS
		System.setOut(new PrintStream(server, true));
	}

	@After
	public void tearDown() {
		// Restoring first makes the replayed text reach the real console instead of the buffer
		// itself.
		System.setOut(out);
		out.print(server.toString());
	}

	@Test
	public void theSavedNumberIsVerifiedWithTheTokenTheServiceSent() throws Exception {
		String user = AccountTestSupport.newUser("sms");
		// A new number per test keeps it from clashing with numbers already saved on the server,
		// which the third test shows are refused.
		String number = freshNumber();
		UserPropertiesActivity properties = Robolectric.buildActivity(UserPropertiesActivity.class).setup().get();
		AppTestSupport.settle();
		properties.findViewById(R.id.mobile_phone_edit_btn).performClick();
		((EditText) properties.findViewById(R.id.mobile_phone_edit)).setText(number);
		properties.findViewById(R.id.mobile_phone_validate_now_button).performClick();

		// The request code proves the screen was started for the verification result.
		ShadowActivity.IntentForResult next = AccountTestSupport.nextForResult(properties);
		assertEquals(I_SMSVerificationService.REQUEST_SMS_TOKEN_VALIDATION, next.requestCode);
		SMSTokenVerificationActivity sms = Robolectric.buildActivity(SMSTokenVerificationActivity.class, next.intent).setup().get();
		// The SMS is addressed with the prefix 39 in front, which this test leaves at the screen's
		// default.
		enter(sms, tokenSentTo("39" + number));

		// waitFor's answer is asserted so a screen that never finishes fails here.
		assertTrue(AppTestSupport.waitFor(finished(sms)));
		assertEquals(Activity.RESULT_OK, shadowOf(sms).getResultCode());
		assertTrue(Utils.readSMSVerificationFromStorage(sms));
		assertTrue(AppTestSupport.get("http://script.service.example/ext/sms_verification/is_verified.php?user_id=" + user + "&app_id=Gootta")
				.contains("\"verified\":true"));
		assertTrue(AppTestSupport.get("https://service.example/app/user_properties/get.php?user_id=" + user + "&app_id=Gootta")
				.contains(number));
		// Robolectric does not deliver the result on its own, so it is fed back to the properties
		// screen before checking the verified label and the hidden edit button.
		shadowOf(properties).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, properties.findViewById(R.id.mobile_phone_verified).getVisibility());
		assertEquals(View.GONE, properties.findViewById(R.id.mobile_phone_edit_btn).getVisibility());
	}

	@Test
	public void aWrongTokenIsRefused() throws Exception {
		String user = AccountTestSupport.newUser("sms");
		String number = "39" + freshNumber();
		// The screen is started directly, without the properties screen, with the full number as
		// the recipient extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SMSTokenVerificationActivity.class)
				.putExtra("EXTRA_RECIPIENT_NUMBER", number);
		SMSTokenVerificationActivity sms = Robolectric.buildActivity(SMSTokenVerificationActivity.class, intent).setup().get();
		String token = tokenSentTo(number);
		// Picks a token that surely differs from the sent one: if the SMS carried 11111 it enters
		// 22222, otherwise 11111.
		enter(sms, token.equals("11111") ? "22222" : "11111");

		AppTestSupport.settle();
		assertFalse(sms.isFinishing());
		// The screen stays open and no OK result is set.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sms).getResultCode());
		assertFalse(Utils.readSMSVerificationFromStorage(sms));
		assertTrue(AppTestSupport.get("http://script.service.example/ext/sms_verification/is_verified.php?user_id=" + user + "&app_id=Gootta")
				.contains("\"verified\":false"));
	}

	@Test
	public void aNumberOfAnotherUserIsNotSentForVerification() throws Exception {
		String number = freshNumber();
		// The number, with prefix 39, is first saved to another user on the server; the user
		// created next is the one that edits.
		AppTestSupport.get("https://service.example/app/user_properties/save.php?f=addProperty&app_id=Gootta&user_id="
				+ AccountTestSupport.newUser("other") + "&mobile_phone_number=39" + number);
		AccountTestSupport.newUser("sms");
		UserPropertiesActivity properties = Robolectric.buildActivity(UserPropertiesActivity.class).setup().get();
		AppTestSupport.settle();
		properties.findViewById(R.id.mobile_phone_edit_btn).performClick();
		((EditText) properties.findViewById(R.id.mobile_phone_prefix_edit)).setText("39");
		((EditText) properties.findViewById(R.id.mobile_phone_edit)).setText(number);
		properties.findViewById(R.id.mobile_phone_validate_now_button).performClick();

		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		}));
		assertEquals("Numero di telefono già in uso", ShadowToast.getTextOfLatestToast());
		// Null means no screen was started for result.
		assertEquals(null, shadowOf(properties).getNextStartedActivityForResult());
	}

	private static String freshNumber() {
		String n;
		do {
			// The microseconds of nanoTime, taken modulo 10^9 and padded to nine digits, follow a
			// 3: for example 1234567 gives "3001234567". Any number containing "403" or "404" is
			// drawn again.
			n = "3" + String.format("%09d", (System.nanoTime() / 1000) % 1000000000L);
		} while (n.contains("403") || n.contains("404"));
		return n;
	}

	private String tokenSentTo(final String number) {
		// The number is quoted so its characters match literally; group 1 holds the digits after
		// "codice".
		final Pattern sms = Pattern.compile("SMS to " + Pattern.quote(number) + " for \\w+: codice (\\d+)");
		final String[] token = { null };
		// the token is taken once the server has sent it and the screen has read the answer (its progress dialog is gone)
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				Matcher m = sms.matcher(server.toString());
				Dialog progress = ShadowDialog.getLatestDialog();
				// find() scans the whole buffer from the start, so if the same number got two SMS,
				// the first token is taken. getLatestDialog is null until any dialog has been
				// shown.
				if (m.find() && progress != null && !progress.isShowing()) {
					token[0] = m.group(1);
				}
				return token[0] != null;
			}
		});
		assertNotNull("no SMS sent to " + number, token[0]);
		return token[0];
	}

	private static void enter(SMSTokenVerificationActivity sms, String token) {
		((EditText) sms.findViewById(R.id.sms_token_edit)).setText(token);
		View validate = sms.findViewById(R.id.sms_token_validate_now_button);
		// A validate button still disabled after typing fails here, instead of making the click a
		// silent no-op.
		assertTrue(validate.isEnabled());
		validate.performClick();
	}

	private static AppTestSupport.Condition finished(final Activity activity) {
		return new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return activity.isFinishing();
			}
		};
	}
}
