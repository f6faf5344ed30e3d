/*
 * Receives a GET response body, or null on failure, with its request code.
 */
package it.smart21.android.gootta.service_paradise_point.service;

/**
 * Interface
 */
public interface OnHttpGETListener {
    void onHttpGETDone(String jsonResult, int code);
}
