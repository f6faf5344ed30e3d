/*
 * Keeps the Context and the item list given at construction; subclasses read rows through getItem,
 * and the list reference itself cannot be replaced.
 */
package it.smart21.android.sdk.reviews.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * Base RecyclerView adapter over a list of items; subclasses create and bind the rows.
 */
public abstract class AbstractRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final Context context;
    private final List<T> items;

    public AbstractRecyclerAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows; getItem still needs a non-null list and a position below
        // this count.
        return items != null ? items.size() : 0;
    }
}
