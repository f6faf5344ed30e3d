/*
 * Callback that receives the server response string of a finished GET request.
 */
package it.smart21.android.gootta.service_user_properties.service;

public interface OnHttpGETListener {
    void onHttpGETDone(String serverResponse);
}
