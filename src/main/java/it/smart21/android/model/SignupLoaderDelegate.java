package it.smart21.android.model;

/**
 * Callback for signup: the new User, or null with an error message.
 */
public interface SignupLoaderDelegate {
	public void signedUp(User user, String error_message);
}
