/*
 * Set the username first; loadUsers then hands it to a UserDAO built on the given Context. The
 * paging and location fields inherited from UserServiceLoader are not passed on.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

/**
 * Loads the one user with the given username. The result goes to the delegate set on
 * getUserDAO().
 */
public class UsersSearchByUsernameLoader extends UserServiceLoader {

    private final static String TAG = "UsersSearchByUsernameLoader";


    private String username;
    private UserDAO userDAO;


    public UsersSearchByUsernameLoader(Context context) {

        super();

        userDAO = new UserDAO(context);
    }


    @Override
    public void loadUsers() {

        Log.d(TAG, "loadUsers: start");

        // The username is passed as it was set, and is null if setUsername was never called.
        userDAO.searchByUsername(username);

        Log.d(TAG, "loadUsers: end");

    }



    @Override
    public void cancelOperation() {
        this.userDAO.cancelOperation();
    }

    public UserDAO getUserDAO() {
        return userDAO;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
