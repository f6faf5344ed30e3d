/*
 * Holds the view of the profile row shown when no user is logged in. bind writes no text into that
 * view; it only sends clicks on the whole row to the listener with the bound item and position.
 */
package it.smart21.android.fragments.tab_menu.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.listview.util.MenuItem;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

public class UserNoLoggedProfileViewHolder extends RecyclerView.ViewHolder {

    private final TextView mMessagePromotional;

    public UserNoLoggedProfileViewHolder(View itemView) {
        super(itemView);
        mMessagePromotional = (TextView) itemView.findViewById(R.id.menu_item_message_promotional);
    }

    public void bind(final MenuItem item, final int position, final OnRecyclerViewItemClickListener<MenuItem> onRecyclerViewItemClickListener) {
        // Replaces any listener from an earlier bind, so a recycled holder reports its current
        // item.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecyclerViewItemClickListener.onRecyclerItemClicked(item, position);
            }
        });
    }

}
