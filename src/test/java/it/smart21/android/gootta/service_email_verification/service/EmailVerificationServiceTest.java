package it.smart21.android.gootta.service_email_verification.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import it.smart21.android.AppTestSupport;

/**
 * The e-mail verification check of GoottaSplashScreenActivity through EmailVerificationServiceImpl
 * and the stand-in server: a user counts as verified when the roles hold ROLE_VALIDUSER.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailVerificationServiceTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	@Test
	public void onlyAUserWhoVerifiedTheEmailHasTheValidUserRole() {
		// in the seed mario verified his e-mail, lucia did not
		assertTrue(roles("mario", "mario123").contains("ROLE_VALIDUSER"));
		String lucia = roles("lucia", "lucia123");
		assertTrue(lucia.contains("ROLE_USER"));
		assertFalse(lucia.contains("ROLE_VALIDUSER"));
	}

	private static String roles(String username, String password) {
		List<String> answer = new ArrayList<>();
		new EmailVerificationServiceImpl().isVerified(
				(data, code) -> answer.add(code == I_EmailVerificationService.IS_VERIFIED_CODE ? data : "request code " + code),
				username, Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
		assertTrue(AppTestSupport.waitFor(() -> !answer.isEmpty()));
		return answer.get(0);
	}
}
