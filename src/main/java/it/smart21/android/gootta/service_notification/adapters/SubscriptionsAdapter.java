/*
 * Shows one row per Subscription with its channel label, a circle-cropped image loaded by Glide,
 * and an enabled checkbox. The list passed in is held by reference, so each toggle writes the
 * enabled flag straight into the caller's Subscription objects before the click listener is told.
 * updateItem replaces an entry in place and redraws every row.
 */
package it.smart21.android.gootta.service_notification.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.models.Subscription;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.List;

import org.chat21.android.utils.image.CropCircleTransformation;

/**
 * Allow to display the list of channel subscriptions.
 */

public class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionsAdapter.ViewHolder> {

    private static final String TAG = SubscriptionsAdapter.class.getName();

    // adapter model
    private Context mContext;
    /**
     * Held by reference. It must be non-null because getItemCount calls size() on it, and it must
     * be mutable for updateItem.
     */
    private List<Subscription> mSubscriptionsList;
    /**
     * Invoked from each checkbox click with the row's Subscription and the position captured at
     * bind time.
     */
    private OnRecyclerViewItemClickListener<Subscription> onSubscriptionClickListener;

    public SubscriptionsAdapter(Context context,
                                List<Subscription> subscriptions,
                                OnRecyclerViewItemClickListener<Subscription> onSubscriptionClickListener) {
        this.mContext = context;
        this.mSubscriptionsList = subscriptions;
        this.onSubscriptionClickListener = onSubscriptionClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is passed
        // only so the layout params of row_subscription apply.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_subscription, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Subscription subscription = mSubscriptionsList.get(position);

        holder.tvLabel.setText(subscription.getChannelLabel());
        Glide.with(mContext)
                .load(subscription.getImagePath())
                .bitmapTransform(new CropCircleTransformation(mContext))
                .into(holder.ivCategory);
        holder.cbEnabled.setChecked(subscription.isEnabled());
        // keep the subscription on the checkbox for editing
        holder.cbEnabled.setTag(mSubscriptionsList.get(position));
        // Every bind sets a new listener in place of the one from the row's previous item, so a
        // recycled checkbox writes into the Subscription it now shows.
        holder.cbEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox cb = (CheckBox)view;
                Subscription item = (Subscription) cb.getTag();
                // These writes go through the checkbox tag, the captured subscription and the list
                // entry at the captured position. At bind time all three are the object fetched at
                // the start of this method.
                item.setEnabled(cb.isChecked());
                subscription.setEnabled(cb.isChecked());
                mSubscriptionsList.get(position).setEnabled(cb.isChecked());
                // The listener runs after the flag is set, so it receives the Subscription already
                // holding the new checked state.
                onSubscriptionClickListener.onRecyclerItemClicked(subscription, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.mSubscriptionsList.size();
    }

    /**
     * position must lie in 0..size-1, or remove throws IndexOutOfBoundsException. For example,
     * with three items, updateItem(s, 1) removes the old second item and inserts s at index 1, so
     * the size stays three.
     */
    public void updateItem(Subscription subscription, int position) {
        mSubscriptionsList.remove(position);
        mSubscriptionsList.add(position, subscription);
        // Rebinds every row, not only the replaced one.
        notifyDataSetChanged();
    }


    /**
     * Item view holder of recyclerview adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvLabel;
        private final ImageView ivCategory;
        private final CheckBox cbEnabled;

        public ViewHolder(View view) {
            super(view);
            tvLabel = (TextView) view.findViewById(R.id.label);
            ivCategory = (ImageView) view.findViewById(R.id.iv_category);
            cbEnabled = (CheckBox) view.findViewById(R.id.enabled);
        }
    }

}
