/*
 * Holds the title view of a menu row that opens a link in the browser. bind writes the title and
 * sends row clicks to the listener with the bound item and position.
 */
package it.smart21.android.fragments.tab_menu.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.listview.util.MenuItem;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

public class BrowserUrlViewHolder extends RecyclerView.ViewHolder {

    private final TextView mMenuItemTitle;

    public BrowserUrlViewHolder(View itemView) {
        super(itemView);
        mMenuItemTitle = (TextView) itemView.findViewById(R.id.menu_item_title);
    }

    public void bind(final MenuItem item, final int position, final OnRecyclerViewItemClickListener<MenuItem> onRecyclerViewItemClickListener) {

        // Listeners and long-click left from an earlier bind are cleared before the new click
        // listener is set. The reported position is the one given at bind time, and
        // TabMenuFragment uses it to index its items.
        itemView.setOnClickListener(null);
        itemView.setOnLongClickListener(null);
        itemView.setLongClickable(false);
        mMenuItemTitle.setText(item.getTitle());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecyclerViewItemClickListener.onRecyclerItemClicked(item, position);
            }
        });
    }

}
