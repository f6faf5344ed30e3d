package it.smart21.android.gootta.service_notification.service;

/**
 * Triggered when an HTTP request has completed
 */
public interface OnHttpGETListener {

    void onHttpGETDone(String response, int code);

}
