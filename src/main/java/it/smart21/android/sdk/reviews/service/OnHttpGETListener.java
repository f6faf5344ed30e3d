/*
 * Callback that receives a response body, or null on failure, together with the request code.
 */
package it.smart21.android.sdk.reviews.service;

public interface OnHttpGETListener {
    public void onHttpGETDone(String result, int code);
}
