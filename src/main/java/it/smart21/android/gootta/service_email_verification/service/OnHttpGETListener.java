/*
 * Callback receiving a GET's response text and the request code identifying it.
 */
package it.smart21.android.gootta.service_email_verification.service;

public interface OnHttpGETListener {

    void onHttpGETDone(String data, int code);

}
