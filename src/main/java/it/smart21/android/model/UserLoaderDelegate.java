/*
 * Callback through which UserDAO's lookup tasks deliver, on the UI thread, the users found and an
 * error text that is null on success.
 */
package it.smart21.android.model;

import java.util.List;

public interface UserLoaderDelegate {

    void usersLoaded(List<User> users, String error);

}
