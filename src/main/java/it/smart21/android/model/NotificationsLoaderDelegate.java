package it.smart21.android.model;

/**
 * Client of NotificationsHasNewLoader must implement this interface
 */
public interface NotificationsLoaderDelegate
{
    /**
     * num_notification is 0 whenever error_message is not null.
     */
    void notificationsLoaded(int num_notification, String error_message);
}
