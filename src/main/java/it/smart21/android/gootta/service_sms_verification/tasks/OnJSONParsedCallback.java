/*
 * Single-method callback that receives one result value of type T.
 */
package it.smart21.android.gootta.service_sms_verification.tasks;

public interface OnJSONParsedCallback<T> {
    void onJSONParsed(T result);
}
