package it.smart21.android.gootta.service_sms_verification.service;

import java.io.Serializable;

public interface I_SMSVerificationService extends Serializable {

    public static final String EXTRA_RECIPIENT_NUMBER = "EXTRA_RECIPIENT_NUMBER";

    public static final int TOKEN_LENGTH = 5;

    public static final int GET_TOKEN_CODE = 10;

    public static final int IS_VERIFIED_CODE = 20;

    public static final int SET_VERIFIED_CODE = 30;

    public static final int REQUEST_SMS_TOKEN_VALIDATION = 98;

    public static final String SUCCESS_CODE = "200";

    public static final String FAIL_CODE = "404";

    //Request a verification token for the user and the recipient number
    public void getToken(OnHttpGETListener onHttpGETListener, String userId, String appId, String recipientNumber);

    //Check if user is already verified with that appId
    public void isVerified(OnHttpGETListener onHttpGETListener, String userId, String appId);

    //Set the user verified
    public void setVerified(OnHttpGETListener onHttpGETListener, String userId, String appId, boolean isVerified);
}
