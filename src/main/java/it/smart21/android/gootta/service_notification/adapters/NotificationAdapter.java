/*
 * Shows received notifications in a RecyclerView, with one row_notification row per item.
 * onCreateViewHolder inflates a row and wraps it in a NotificationHolder. onBindViewHolder passes
 * the holder the item, its position and the click listener, and leaves filling the row and wiring
 * the click to NotificationHolder.bind. The item count and the bound items come straight from the
 * list given to the constructor.
 */
package it.smart21.android.gootta.service_notification.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.holders.NotificationHolder;
import it.smart21.android.gootta.service_notification.models.Notification;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.List;

/**
 * Allow to display the list of received notifications.
 */

public class NotificationAdapter extends RecyclerView.Adapter<NotificationHolder> {

    private static final String TAG = NotificationAdapter.class.getName();

    // adapter model
    private Context mContext;
    /**
     * Must not be null, because getItemCount calls size on it.
     */
    private List<Notification> mNotificationsList;
    /**
     * Handed unchanged to every holder at bind time.
     */
    private OnRecyclerViewItemClickListener<Notification> onNotificationClickListener;

    /**
     * The list is held by reference, not copied, so the caller refreshes the rows with
     * notifyDataSetChanged after changing it.
     */
    public NotificationAdapter(Context context,
                               List<Notification> notifications,
                               OnRecyclerViewItemClickListener<Notification> onNotificationClickListener) {
        this.mContext = context;
        this.mNotificationsList = notifications;
        this.onNotificationClickListener = onNotificationClickListener;
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false so the row gets RecyclerView layout params
        // while RecyclerView itself adds the view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_notification, parent, false);
        return new NotificationHolder(v);
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        // Each bind passes the current item, so a recycled holder is refilled with the new row's
        // data.
        holder.bind(mNotificationsList.get(position), position, onNotificationClickListener);
    }

    @Override
    public int getItemCount() {
        return this.mNotificationsList.size();
    }
}
