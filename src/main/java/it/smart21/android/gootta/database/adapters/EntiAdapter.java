/*
 * Shows a list of Ente records as rows of "name (province code)" and narrows that list as the user
 * types. The adapter's backing list and the items field are the same list, so filtering rewrites
 * it through clear() and add(). A full copy taken at construction is always the source that
 * filtering searches. Tapping a row passes that row's Ente and position to the listener supplied
 * by the caller.
 */
package it.smart21.android.gootta.database.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.database.models.Ente;

import java.util.ArrayList;

/**
 * The items list is handed to ArrayAdapter, which reads and changes it directly, so clear() and
 * add() in the filter also change what getView reads from items.
 */
public class EntiAdapter extends ArrayAdapter<Ente> {

    private final String TAG = EntiAdapter.class.getName();

    // this is the Interface used by the adapter to send the retrieved item to View
    public interface OnAdapterItemClickListener {
        void onItemClicked(Ente ente_selected, int position);
    }
    private OnAdapterItemClickListener onClickListener;

    private ArrayList<Ente> items;
    /**
     * This is a shallow copy of the list as it was at construction, so it keeps every entry even
     * after filtering has shrunk items. Entries added to items later do not appear here.
     */
    private ArrayList<Ente> itemsAll;
    private ArrayList<Ente> suggestions;
    private int viewResourceId;

    public EntiAdapter(Context context, OnAdapterItemClickListener onClickListener, int viewResourceId,
                            ArrayList<Ente> items) {
        super(context, viewResourceId, items);
        this.items = items;
        // The copy must be taken before any filtering runs. Otherwise it would only hold whatever
        // subset was showing at the time.
        this.itemsAll = (ArrayList<Ente>) items.clone();
        this.suggestions = new ArrayList<Ente>();
        this.viewResourceId = viewResourceId;
        this.onClickListener = onClickListener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, and only the ones that are missing get inflated. A
        // recycled row keeps its old text when the Ente at this position is null.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(viewResourceId, null);
        }

        final Ente ente = items.get(position);

        if (view != null) {
            // set a click listener for the view
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // call the onItemClicked method that was defined from implementation class
                    onClickListener.onItemClicked(ente, position);
                }
            });
        }

        if (ente != null) {
            TextView mName = (TextView) view.findViewById(R.id.name);
            if (mName != null) {
                // For example, nome "Roma" with sigla "RM" gives "Roma (RM) ", with a trailing
                // space.
                mName.setText(ente.getNome() + " (" + ente.getSiglaProvincia() + ") ");
            }
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        // Turns a chosen result back into plain text, which is just the name without the province
        // code.
        public String convertResultToString(Object resultValue) {
            return ((Ente)(resultValue)).getNome();
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            // With a null constraint the result stays empty with a count of 0, so publishResults
            // leaves the list unchanged.
            if(constraint != null) {
                ArrayList<Ente> suggestions = new ArrayList<Ente>();
                for (Ente ente : itemsAll) {
                    // The match is a case-insensitive prefix match on the name. For example, "ro"
                    // matches "Roma" and "Rovigo" but not "Pesaro".
                    if (ente.getNome().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        suggestions.add(ente);
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            } else {
                filterResults = new FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            ArrayList<Ente> filteredList = (ArrayList<Ente>) filterResults.values;
            // The list is replaced and redrawn only when at least one entry matched. With zero
            // matches the rows already showing stay on screen.
            if(filterResults != null && filterResults.count > 0) {
                clear();
                for (Ente ente : filteredList) {
                    add(ente);
                }
                notifyDataSetChanged();
            }
        }
    };
}
