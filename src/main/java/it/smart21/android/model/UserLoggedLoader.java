/*
 * Loads the currently logged-in user by calling UserDAO's authenticated lookup. No constructor
 * here sets a delegate, so one must be set through getUserDAO().setDelegate before loadUsers, or
 * the result has nowhere to go.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class UserLoggedLoader extends UserServiceLoader {

    private final static String TAG = "UserLoggedLoader";

    private UserDAO userDAO;


    public UserLoggedLoader(Context context) {

        super();

        this.userDAO = new UserDAO(context);
    }


    @Override
    public void loadUsers() {
        Log.d(TAG, "loadUsers");

        userDAO.getUserLogged();
    }


    /**
     * Cancels only the task this loader's UserDAO started last.
     */
    @Override
    public void cancelOperation() {
        this.userDAO.cancelOperation();
    }


    public UserDAO getUserDAO() {
        return userDAO;
    }

    /**
     * Replacing the DAO drops any delegate set on the old one and the link to its running task.
     */
    public void setUserDAO(UserDAO userDAO) {
        this.userDAO = userDAO;
    }

}
