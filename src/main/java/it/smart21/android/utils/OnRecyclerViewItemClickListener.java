/*
 * Generic listener receiving a clicked item of type T and its position.
 */
package it.smart21.android.utils;

public interface OnRecyclerViewItemClickListener<T> {
    void onRecyclerItemClicked(T item, int position);

}
