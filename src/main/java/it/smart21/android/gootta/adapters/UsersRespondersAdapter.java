/*
 * Binds a list of User objects to RecyclerView rows. Each row is inflated from the responder row
 * layout and wrapped in a UserResponderViewHolder. The holder's bind method then receives the
 * user, its position and the click listener given to the constructor. Item storage and lookup by
 * position come from AbstractRecyclerAdapter.
 */
package it.smart21.android.gootta.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.holders.UserResponderViewHolder;
import it.smart21.android.model.User;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.List;

import org.chat21.android.ui.adapters.AbstractRecyclerAdapter;

public class UsersRespondersAdapter extends AbstractRecyclerAdapter<User, UserResponderViewHolder> {
    private static final String TAG = UsersRespondersAdapter.class.getName();
    private OnRecyclerViewItemClickListener<User> onRecyclerViewItemClickListener;

    /**
     * constructor
     * @param context
     * @param items
     * @param callback
     */
    public UsersRespondersAdapter(Context context, List<User> items, OnRecyclerViewItemClickListener<User> callback) {
        super(context, items);
        this.onRecyclerViewItemClickListener = callback;
    }

    @Override
    public UserResponderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated against the parent without attaching it, so the RecyclerView adds the view
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_user_responder, parent, false);
        return new UserResponderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UserResponderViewHolder holder, int position) {

        User userResponder = getItem(position);
        // The same constructor-supplied listener is passed to every row along with its position.
        holder.bind(userResponder, position, onRecyclerViewItemClickListener);
    }
}
