/*
 * Shows contents in a grid, appends each page the loader delivers, and opens the details screen
 * for a tapped item. The loader is handed in through setLoader, and within this class it is only
 * asked for further pages when the grid is scrolled to its end. The adapter field can also be set
 * from outside and is attached whenever the view is created, so its items persist across view
 * recreation. emptyList only detaches the adapter from the grid, so the next page builds a new
 * one.
 */
package it.smart21.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.adapters.ContentsGridExtendedAdapter;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.List;

public class ProductsGridExtendedFragment extends Fragment implements ContentLoaderDelegate, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private static final String TAG = "ProductsGridFragment";

	private String query_products = null;
	public ContentServiceLoader loader = null;
	private ContentsGridExtendedAdapter adapter = null;
	private GridView mGridView = null;
	private TextView mEmptyListTextView;
	private ProgressBar mLoadingMoreProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreateView: start");
		View rootView = inflater.inflate(R.layout.products_grid_extended_fragment, container, false);
		initList(rootView);
		Log.d(TAG, "==>> onCreateView: end");
		return rootView;
	}

	private void initList(View rootView) {
		mGridView = (GridView) rootView.findViewById(R.id.gridview);
		mEmptyListTextView = (TextView) rootView.findViewById(R.id.tv_empty_list);
		mLoadingMoreProgressBar = (ProgressBar) rootView.findViewById(R.id.pb_loading_more);
		// Attaches whatever adapter the field already holds, possibly null; a kept adapter with no
		// items shows the empty text right away.
		mGridView.setAdapter(adapter);
		mEmptyListTextView.setText(R.string.lbl_empty_list);
		if ((mGridView.getAdapter() != null) && (mGridView.getAdapter().getCount() == 0))
			showEmptyView(true);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(this);
	}

	@Override
	public void contentsLoaded(List<Content> contents, String error_message) {
		Log.d(TAG, "contentsLoaded");

		// On error the loader's page moves back by one, undoing the advance in onScroll, so the
		// next scroll retries it; page 0 stays at 0.
		if (error_message != null) {
			loadingAnimation(false);

			int nextPage = loader.getStartPage() - 1; // Torna alla pagina
														// precedente!
			if (nextPage >= 0)
				loader.setStartPage(nextPage);
			Log.d(TAG, error_message);
			FUtils.printMessage(getActivity(), error_message, Toast.LENGTH_SHORT);
		} else {
			loadProductsToList(contents);
		}
	}

	private void loadProductsToList(List<Content> contents) {
		// Called before adding, so sizeList still reflects the grid as it was before this page.
		onPostLoadProducts(contents.size());

		// A grid with no adapter means a first page or a new search, so a new adapter replaces the
		// field; otherwise the page is appended.
		if (mGridView.getAdapter() == null) {
			adapter = new ContentsGridExtendedAdapter(this.getActivity(), R.layout.content_grid_extended_item, contents);
			mGridView.setAdapter(adapter);
		} else {
			((ContentsGridExtendedAdapter) mGridView.getAdapter()).addContent(contents);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "Click on item: " + position);
		Content content = adapter.getItem(position);
		MyApplication myapp = (MyApplication) getActivity().getApplicationContext();
		final Intent intent = new Intent(getActivity(), myapp.getContentDetailsActivityClass());
		intent.putExtra("Content", content);
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastInScreen = firstVisibleItem + visibleItemCount; // items up to the last visible one
		if ((lastInScreen == totalItemCount) && (loader != null)) {
			// Example with page size 10 at start page 1: more is loaded only when the last cell is
			// visible and the grid holds at least 20 items, and the start page then becomes 2.
			if (totalItemCount < ((loader.getStartPage() + 1) * loader.getPageSize())) {
				Log.d(TAG, "==>> onScroll: end of list reached  -  No more data");
			} else {
				Log.d(TAG, "==>> onScroll: end of list reached  -  Loading more data");
				onPreLoadProducts();
				int nextPage = loader.getStartPage() + 1;
				loader.setStartPage(nextPage);
				loader.loadContents();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView - START");
		// the products are loaded into this view, so a load still running ends with it
		if (loader != null)
			loader.cancelOperation();
		super.onDestroyView();

		Log.d(TAG, "onDestroyView - END");
	}

	/**
	 * Shows the loading bar and detaches the adapter, so the next contentsLoaded starts a fresh
	 * grid.
	 */
	public void onPreNewSearch() {
		onPreLoadProducts();
		emptyList();
	}

	public void onPreLoadProducts() {
		showEmptyView(false);
		loadingAnimation(true);
	}

	public void onPostLoadProducts(int numItems) {
		loadingAnimation(false);
		// Only an empty grid changes the empty text: zero new items show it, and any items hide
		// it.
		if (sizeList() == 0) {
			if (numItems == 0) {
				// Nessun risultato dal Web Service
				showEmptyView(true);
			} else {
				showEmptyView(false);
			}
		}
	}

	public void loadingAnimation(Boolean state) {
		showLoadingMoreView(state);
	}

	public void emptyList() {
		mGridView.setAdapter(null);
	}

	public int sizeList() {
		return (mGridView.getAdapter() == null ? 0 : mGridView.getAdapter().getCount());
	}

	/**
	 * INVISIBLE rather than GONE keeps the view's space in the layout.
	 */
	public void showEmptyView(Boolean state) {
		if (state)
			mEmptyListTextView.setVisibility(View.VISIBLE);
		else
			mEmptyListTextView.setVisibility(View.INVISIBLE);
	}

	public void showLoadingMoreView(Boolean state) {
		if (state)
			mLoadingMoreProgressBar.setVisibility(View.VISIBLE);
		else
			mLoadingMoreProgressBar.setVisibility(View.INVISIBLE);
	}

	public void setLoader(ContentServiceLoader loader) {
		this.loader = loader;
	}

	public ContentsGridExtendedAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ContentsGridExtendedAdapter adapter) {
		this.adapter = adapter;
	}

	public String getQuery_products() {
		return query_products;
	}

	public void setQuery_products(String query_products) {
		this.query_products = query_products;
	}
}
