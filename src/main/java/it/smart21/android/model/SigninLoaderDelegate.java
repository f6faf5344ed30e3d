package it.smart21.android.model;

/**
 * Callback for signin: the response body, or null with an error message.
 */
public interface SigninLoaderDelegate {
	public void signedIn(String response, String error_message);
}
