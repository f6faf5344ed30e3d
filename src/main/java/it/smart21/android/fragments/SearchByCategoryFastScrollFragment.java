/*
 * Category list with fast scrolling that builds its adapter and header only on the first load.
 */
package it.smart21.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import it.smart21.android.R;
import it.smart21.android.adapters.CategoriesListAdapter;
import it.smart21.android.model.Category;

import java.util.List;

public class SearchByCategoryFastScrollFragment extends SearchByCategoryListFragment {
	private static final String TAG = "NewSearchByCategoryFastScrollFragment";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Fast scroll is turned on before the parent setup runs.
		getListView().setFastScrollEnabled(true);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	protected void loadCategoriesToList(List<Category> categories) {
		// Later calls with an adapter already set leave the list unchanged; the header is added
		// before setListAdapter.
		if (getListAdapter() == null) {
			Log.d(TAG, "loadCategoriesToList - Inizializzazione dell'adapter.");
			int layoutResourceId = R.layout.category_list_row;
			CategoriesListAdapter adapter = new CategoriesListAdapter(getActivity(), categories, layoutResourceId, "CATEGORY_VISIBILITY_SEARCH");
			View header = getListviewHeader();
			getListView().addHeaderView(header);
			setListAdapter(adapter);
		}
	}
}
