/*
 * Callback that receives a parsed JSON result of type T.
 */
package it.smart21.android.gootta.service_paradise_point.tasks;

public interface OnJSONParsedCallback<T> {

    void onJSONParsed(T callback);
}
