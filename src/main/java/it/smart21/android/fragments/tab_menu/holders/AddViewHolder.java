/*
 * Holds the views of the add-item menu row. bind writes the entry's title and sends a click
 * anywhere on the row to the listener, together with the bound item and position.
 */
package it.smart21.android.fragments.tab_menu.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.listview.util.MenuItem;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

public class AddViewHolder extends RecyclerView.ViewHolder {

    private final ImageView mMenuItemImage;
    private final TextView mMenuItemTitle;

    public AddViewHolder(View itemView) {
        super(itemView);
        mMenuItemImage = (ImageView) itemView.findViewById(R.id.iv_new_item);
        mMenuItemTitle = (TextView) itemView.findViewById(R.id.menu_item_title);
    }

    public void bind(final MenuItem item, final int position, final OnRecyclerViewItemClickListener<MenuItem> onRecyclerViewItemClickListener) {
        mMenuItemTitle.setText(item.getTitle());
        // Each bind installs a new listener that replaces the previous one, so a recycled holder
        // reports the item it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecyclerViewItemClickListener.onRecyclerItemClicked(item, position);
            }
        });
    }

}
