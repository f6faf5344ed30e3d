/*
 * Integer request codes and string extra keys shared across the app. The request codes (250, 255,
 * 256, 257) must stay distinct for any handler that tells results apart by code.
 */
package it.smart21.android.gootta.utils;

public class Constants {
    public static final int REQUEST_CLOSE_JOB = 250;
    public static final String EXTRA_CLOSE_JOB_ID = "EXTRA_CLOSE_JOB_ID";
    public static final String EXTRA_CLOSE_JOB_USER_ASK = "EXTRA_CLOSE_JOB_USER_ASK";


    public static final int REQUEST_CODE_ASK = 255;
    public static final int REQUEST_CODE_CONTENT_DETAILS = 256;
    public static final int REQUEST_CODE_PREPARE_CHAT = 257;


    public static final String EXTRA_PREPARE_ACTIVITY_MESSAGE = "EXTRA_PREPARE_ACTIVITY_MESSAGE";
    public static final String EXTRA_PREPARE_ACTIVITY_CONTACT = "EXTRA_PREPARE_ACTIVITY_CONTACT";
    public static final String EXTRA_PREPARE_ACTIVITY_CONTENT = "EXTRA_PREPARE_ACTIVITY_CONTENT";
}
