/*
 * Declares a generic callback that receives one result of type T.
 */
package it.smart21.android.sdk.reviews.tasks;

public interface OnJSONParsedCallback<T> {
    void onJSONParsed(T result);
}
