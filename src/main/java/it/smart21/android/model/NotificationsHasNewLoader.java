package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

/**
 * This class is used to tell user if there some notifications.
 *
 * Each instance must be used ONLY ONE time!
 *
 * User of this class are notified via a loader delegate running on the main thread.
 *
 * Usage example:
 *
 * NotificationsHasNewLoader loader = new NotificationsHasNewLoader(getActivity(), this);
 * loader.setUserAsking(<the user>);
 * loader.loadNotifications();
 *
 * Suscribe to interface - NotificationsLoaderDelegate - to be notified when notifications are retrived...
 *
 * This class provide also a gateway to DAOs way to de-couple code.
 */
public class NotificationsHasNewLoader
{
    private static final String TAG = "ShopsSearchNearestLoader";

    // =================================================================================
    // Private variables
    // =================================================================================

    // User
    private User userAsking;

    // DAO
    private NotificationsDAO notificationsDAO;

    // =================================================================================
    // Public methods
    // =================================================================================
    public NotificationsHasNewLoader(Context context)
    {
        notificationsDAO = new NotificationsDAO(context);
    }

    /**
     * Only this constructor sets the delegate; with the one-argument form no notificationsLoaded
     * callback is wired.
     */
    public NotificationsHasNewLoader(Context context, NotificationsLoaderDelegate delegate)
    {
        notificationsDAO = new NotificationsDAO(context);
        notificationsDAO.setDelegate(delegate);
    }

    public void loadNotifications()
    {
        Log.d(TAG, "loadNotifications: start");
        // userAsking may be null, in which case the request goes without basic auth. The count
        // arrives later through notificationsLoaded on the main thread.
        notificationsDAO.hasNew(userAsking);
        Log.d(TAG, "loadNotifications: end" );
    }

    public void cancelOperation()
    {
        // A cancelled request produces no notificationsLoaded callback.
        notificationsDAO.cancelOperation();
    }

    public User getUserAsking()
    {
        return userAsking;
    }

    public void setUserAsking(User userAsking)
    {
        this.userAsking = userAsking;
    }
}
