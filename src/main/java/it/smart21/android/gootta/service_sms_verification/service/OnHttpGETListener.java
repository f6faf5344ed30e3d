/*
 * Receives an HTTP reply body, or null, with the caller's request code.
 */
package it.smart21.android.gootta.service_sms_verification.service;

public interface OnHttpGETListener {

    void onHttpGETDone(String serverResponse, int code);
}
