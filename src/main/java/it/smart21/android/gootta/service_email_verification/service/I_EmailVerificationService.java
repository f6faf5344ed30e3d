/*
 * Declares the email verification request, the code that tags its reply and two status strings.
 */
package it.smart21.android.gootta.service_email_verification.service;

public interface I_EmailVerificationService {

    final static int IS_VERIFIED_CODE = 10;
    final static String SUCCESS_CODE = "200";
    final static String FAIL_CODE = "404";

    public void isVerified(OnHttpGETListener callback, String username, String basicAuthentication);

}
