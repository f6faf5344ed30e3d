/*
 * Generic single-method callback through which the parser tasks deliver their results.
 */
package it.smart21.android.gootta.service_notification.task;

/**
 * Interface
 */
public interface OnJSONParsedCallback<T> {
    void onJSONParsed(T t);
}
