/*
 * Binds a User to a list row that shows the username, and forwards taps anywhere on the row to a
 * listener along with the user and its position.
 */
package it.smart21.android.gootta.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.smart21.android.gootta.R;
import it.smart21.android.model.User;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

public class UserResponderViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = UserResponderViewHolder.class.getName();

    private TextView mUsername;
    private View itemView;

    public UserResponderViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.mUsername = (TextView)itemView.findViewById(R.id.username);
    }

    /**
     * The click handler captures the user and position given here, so rebinding the holder
     * replaces the previous listener and reports the position from the latest bind.
     */
    public void bind(final User userResponder, final int position, final OnRecyclerViewItemClickListener<User> onRecyclerViewItemClickListener) {
        mUsername.setText(userResponder.getUsername());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecyclerViewItemClickListener.onRecyclerItemClicked(userResponder, position);
            }
        });
    }

}
