package it.smart21.android.gootta.service_sms_verification.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.service_sms_verification.tasks.IsVerifiedJSONParserTask;
import it.smart21.android.gootta.service_sms_verification.tasks.OnJSONParsedCallback;
import it.smart21.android.gootta.service_sms_verification.tasks.SMSVerificationJSONParserTask;

/**
 * SMS verification through SMSVerificationServiceImpl and the stand-in server, the answers handed to
 * the parser tasks as SMSTokenVerificationActivity and GoottaAccessAppDoneActivity do.
 */
@RunWith(RobolectricTestRunner.class)
public class SMSVerificationServiceTest {

	private final I_SMSVerificationService service = new SMSVerificationServiceImpl();
	private Activity screen;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void theTokenSentToTheNumberMakesTheUserVerified() {
		String user = "t4-" + System.nanoTime();
		assertFalse(isVerified(user));

		String sent = answer(I_SMSVerificationService.GET_TOKEN_CODE, l -> service.getToken(l, user, "Gootta", "+393401234567"));
		String token = parsed(cb -> new SMSVerificationJSONParserTask(screen, cb).execute(sent));
		assertTrue(token, token.matches("\\d{" + I_SMSVerificationService.TOKEN_LENGTH + "}"));

		// the token typed matches: the screen sets the user verified
		String set = answer(I_SMSVerificationService.SET_VERIFIED_CODE, l -> service.setVerified(l, user, "Gootta", true));
		assertTrue(set.contains(I_SMSVerificationService.SUCCESS_CODE));
		assertTrue(isVerified(user));
	}

	@Test
	public void aNumberTheServerRefusesGivesItsMessageInsteadOfAToken() {
		String refused = answer(I_SMSVerificationService.GET_TOKEN_CODE, l -> service.getToken(l, "mario", "Gootta", "123"));
		// SMSTokenVerificationActivity shows a result holding "message" in its snackbar
		assertEquals("message:recipient_number is not a phone number",
				parsed(cb -> new SMSVerificationJSONParserTask(screen, cb).execute(refused)));
	}

	private boolean isVerified(String user) {
		String body = answer(I_SMSVerificationService.IS_VERIFIED_CODE, l -> service.isVerified(l, user, "Gootta"));
		Boolean verified = parsed(cb -> new IsVerifiedJSONParserTask(screen, cb).execute(body));
		return verified;
	}

	private static String answer(int code, Consumer<OnHttpGETListener> call) {
		List<String> got = new ArrayList<>();
		call.accept((result, requestCode) -> got.add(requestCode == code ? result : "request code " + requestCode));
		assertTrue(AppTestSupport.waitFor(() -> !got.isEmpty()));
		return got.get(0);
	}

	private static <T> T parsed(Consumer<OnJSONParsedCallback<T>> task) {
		List<T> got = new ArrayList<>();
		task.accept(got::add);
		assertTrue(AppTestSupport.waitFor(() -> !got.isEmpty()));
		return got.get(0);
	}
}
