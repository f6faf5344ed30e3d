/*
 * Shows shops in a paged list, adding each loaded page to the end and fetching the next page when
 * the user scrolls to the bottom. The loader is supplied from outside through setLoader and must
 * be set before results arrive, since onPostLoadPois reads its page size. onPreLoadPois puts the
 * footer into its loading state before a request. shopsLoaded then calls onPostLoadPois, which
 * sets the empty or all-loaded state from the number of shops received. Tapping a shop opens its
 * detail screen with the shop's id.
 */
package it.smart21.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.activities.ShopInfoActivity;
import it.smart21.android.adapters.ShopsListAdapter;
import it.smart21.android.listview.util.ListViewFooter;
import it.smart21.android.model.Shop;
import it.smart21.android.model.ShopLoaderDelegate;
import it.smart21.android.model.ShopServiceLoader;
import it.smart21.android.utils.FUtils;

import java.util.List;

public class ShopsListFragment extends ListFragment implements ShopLoaderDelegate, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private static final String TAG = "ShopsListFragment";
	
	// Footer
	private ListViewFooter myListFooter;

	// Interfaccia con il Service per la ricerca di esercenti 
	private String query_shops = null; 
	public ShopServiceLoader loader = null;
	
	private ShopsListAdapter adapter = null;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		Log.d(TAG, "onCreateView");

		return inflater.inflate(R.layout.shops_list_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		Log.d(TAG, "==>> onViewCreated");
		
		super.onViewCreated(view, savedInstanceState);
		
		// The list is set up in onViewCreated because getListView only works once the fragment's
		// view exists.
		this.initList();

	}

	@Override
	public void shopsLoaded(List<Shop> arrayShops, String error_message) {
		Log.d(TAG, "shopsLoaded - Start");
		int nPosts = 0;
		if(arrayShops != null)
			nPosts = arrayShops.size();
		// The footer is updated before the new shops are added, so sizeList still counts only the
		// rows shown earlier. Example: a first page of 7 shops with page size 20 gives sizeList 0
		// and nPosts 7, so the empty text is hidden and, since 7 < 20, the all-loaded text is
		// shown.
		this.onPostLoadPois(nPosts);
		
		if(error_message != null) {
			// Return to original value
			if(loader.getStartPage() > 0)
				loader.setStartPage(loader.getStartPage()-1);
			Log.d(TAG, error_message);
			FUtils.printMessage(this.getActivity(), error_message,  Toast.LENGTH_SHORT);
		}else {
			this.loadShopsToList(arrayShops);
		}
		
		Log.d(TAG, "shopsLoaded - End");
	}

	
	private void loadShopsToList(List<Shop> arrayShops) {

		// The first page creates the adapter, and each later page is added to the existing one
		// through addShops.
		if(getListAdapter()==null) {
			adapter = new ShopsListAdapter(this.getActivity().getBaseContext(), 
															R.layout.shop_list_row,
															arrayShops);
			
			setListAdapter(adapter);
		}else {			
			((ShopsListAdapter)getListAdapter()).addShops(arrayShops);
		}
			
	}

    @Override
    public void onDestroyView() {
		Log.d(TAG, "onDestroyView - START");

		// the shops are loaded into this view, so a load still running ends with it
		if(loader != null)
			loader.cancelOperation();
		
		super.onDestroyView();

		Log.d(TAG, "onDestroyView - END");
	}

	private void initList() {
		// Footer
		this.initListViewFooter();
		
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(this);
	}
	
	protected void initListViewFooter() {	
		// The footer is created once and reused. Removing it before adding it keeps a single copy
		// when the view is rebuilt.
		if(myListFooter == null)
			myListFooter = new ListViewFooter(this.getActivity().getBaseContext());
		
		myListFooter.setEmptyListTextView(R.string.lbl_empty_list);
	    
		getListView().removeFooterView(myListFooter);
		getListView().addFooterView(myListFooter);

	    // The adapter is set again after the footer is added, since older ListView versions need
	    // footers in place first; on the first build the field is still null.
	    setListAdapter(adapter);
	    
	    Log.d(TAG, "initListViewFooter completed");

	}
	
	/**
	 * Dropping the adapter makes sizeList return 0, so the next shopsLoaded builds a new adapter
	 * instead of adding to the old results.
	 */
	public void onPreNewSearch() {
		onPreLoadPois();
		emptyList();
	}
	
	public void onPreLoadPois() {
		myListFooter.showEmptyView(false);
		myListFooter.showLoadingCompletedView(false);
		myListFooter.showLoadingView(true);
	}
	
	/**
	 * Hides the loading view, then shows the empty text only when the list was empty and nothing
	 * arrived. The all-loaded text is shown whenever fewer shops arrived than a full page.
	 */
	public void onPostLoadPois(int nPoisLoaded) {
		myListFooter.showLoadingView(false);
		
		// Stampare la lista vuota
		if(this.sizeList()==0) {
			if(nPoisLoaded==0)
				// La lista è vuota perché la ricerca ha dato come
				// risultato "nessun post" 
				myListFooter.showEmptyView(true);
			else {
				myListFooter.showEmptyView(false);
				if(nPoisLoaded < loader.getPageSize())
					myListFooter.showLoadingCompletedView(true);
			}
		}else if(nPoisLoaded < loader.getPageSize())
			myListFooter.showLoadingCompletedView(true);
	}
	
	public void emptyList() {
		setListAdapter(null);
	}
	
	public int sizeList() {
		return getListAdapter()==null ? 0 : getListAdapter().getCount(); 
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		// totalItemCount includes the footer row. Example with page size 20 and start page 0: 20
		// shops plus the footer make 21 rows, 21 is not below 20, so page 1 is requested. Raising
		// the start page lifts the bar to 40, which stops repeated scroll events from asking
		// again. With 15 shops, 16 rows is below 20, so nothing more loads.
		int lastInScreen = firstVisibleItem + visibleItemCount;      
		if((lastInScreen == totalItemCount) && (loader != null)) {
			if(totalItemCount < (loader.getStartPage() + 1)*loader.getPageSize()) {
				Log.d(TAG, "==>> onScroll: end of list reached  -  No more data");
			} else {
				Log.d(TAG, "==>> onScroll: end of list reached  -  Loading more data");
				onPreLoadPois();
				loader.setStartPage(loader.getStartPage() + 1);
				loader.loadShops();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		// Skip the footer of the list 
		if(!(view instanceof ListViewFooter)) {
			// View is a shop of the list
			String poiId = adapter.getItem(pos).getId();
			Log.d(TAG, "Poi Id = " + poiId + "!");
		    
		    Intent shopInfoActivity = new Intent(getActivity().getBaseContext(), ShopInfoActivity.class);
		    shopInfoActivity.putExtra("PoiId", poiId);
		    
	    	startActivity(shopInfoActivity);
		}
	}
	
	public ShopServiceLoader getLoader() {
		return loader;
	}

	public void setLoader(ShopServiceLoader loader) {
		this.loader = loader;
	}

	public String getQuery_shops() {
		return query_shops;
	}

	public void setQuery_shops(String query_shops) {
		this.query_shops = query_shops;
	}
}
