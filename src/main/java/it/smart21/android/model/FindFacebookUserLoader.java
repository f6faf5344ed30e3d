package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

/**
 * This class is used to retrieve the user from a facebook token.
 *
 * Each instance must be used ONLY ONE time!
 *
 * User of this class are notified via a loader delegate
 * running on the main thread.
 *
 * Usage example:
 *
 * FindFacebookUserLoader loader = new FindFacebookUserLoader(getActivity(), this);
 * loader.setTokenFb(<the token>);
 * loader.loadUsers();
 *
 * Suscribe to interface - UserLoaderDelegate - to be notified...
 *
 * This class provide also a gateway to DAOs way to de-couple code.
 */
public class FindFacebookUserLoader extends UserServiceLoader
{
    private static final String TAG = "FindFacebookUserLoader";

    // =================================================================================
    // Private variables
    // =================================================================================

    // Facebook token
    private String tokenFb;

    // DAO
    private UserDAO userDAO;

    // =================================================================================
    // Public methods
    // =================================================================================
    public FindFacebookUserLoader(Context context)
    {
        // This constructor leaves the DAO without a delegate, so results go only to a delegate set
        // on the DAO some other way.
        userDAO = new UserDAO(context);
    }

    /**
     * Results reach the given delegate through the DAO; the loader itself keeps no reference to
     * it.
     */
    public FindFacebookUserLoader(Context context, UserLoaderDelegate delegate)
    {
        userDAO = new UserDAO(context);
        userDAO.setDelegate(delegate);
    }

    @Override
    public void loadUsers()
    {
        Log.d(TAG, "loadUsers: start");
        // tokenFb is passed as it stands, so it is null here when setTokenFb was never called.
        userDAO.findFacebookUser(tokenFb);
        Log.d(TAG, "loadUsers: end" );
    }

    @Override
    public void cancelOperation()
    {
        // Cancels only the task the DAO is currently holding.
        userDAO.cancelOperation();
    }

    public String getTokenFb()
    {
        return tokenFb;
    }

    public void setTokenFb(String tokenFb)
    {
        this.tokenFb = tokenFb;
    }
}
