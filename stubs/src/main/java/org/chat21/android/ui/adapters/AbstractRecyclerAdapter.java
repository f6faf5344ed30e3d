// Stand-in for the chat SDK: a RecyclerView adapter over the caller's own list (not a copy, so the
// caller adds to it and calls notifyDataSetChanged); subclasses make and bind the view holders.
package org.chat21.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class AbstractRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	private final List<T> items;

	public AbstractRecyclerAdapter(Context context, List<T> items) {
		this.items = items;
	}

	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}
}
