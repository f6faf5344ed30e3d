/*
 * Loads the users who liked one content item by passing contentId to UserDAO's likes lookup. The
 * delegate is set either by the two-argument constructor or later through getUserDAO; contentId
 * must be set before loadUsers.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class UsersLikesContentLoader extends UserServiceLoader {

    private final static String TAG = "UsersLikesContentLoader";


    private UserDAO userDAO;

    /**
     * Null until setContentId is called; a null id reaches the DAO task and comes back as an error
     * text.
     */
    private String contentId;


    /**
     * Leaves the DAO without a delegate, so the caller must set one before results arrive.
     */
    public UsersLikesContentLoader(Context context) {

        super();

        this.userDAO = new UserDAO (context);
    }

    public UsersLikesContentLoader(Context context, UserLoaderDelegate delegate) {

        super();

        this.userDAO = new UserDAO (context);

        this.userDAO.setDelegate(delegate);

    }



    @Override
    public void loadUsers() {

        Log.d(TAG, "loadUsers: start");

        // Starts the request and returns at once; the users arrive later through the delegate.
        userDAO.searchProductLikes(getContentId());

        Log.d(TAG, "loadUsers: end");

    }


    @Override
    public void cancelOperation() {
        this.userDAO.cancelOperation();
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }


    public UserDAO getUserDAO() {
        return userDAO;
    }

    public void setUserDAO(UserDAO userDAO) {
        this.userDAO = userDAO;
    }
}
