/*
 * Runs a name search for shops and lists the results with a status footer. The name comes from the
 * "PoiFindByName" extra and is sent along with the current location and the logged-in user.
 * Tapping a row returns that shop as the "PoiSelected" result and finishes, and
 * ShopsListNearestActivity relays that result to its own caller. findShops empties the list and
 * starts a fresh loader whose reply arrives in shopsLoaded. searchPending and restartSearch let a
 * search cut off by onStop be run again from scratch in onRestart.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.adapters.ShopsListAdapter;
import it.smart21.android.listview.util.ListViewFooter;
import it.smart21.android.model.Shop;
import it.smart21.android.model.ShopLoaderDelegate;
import it.smart21.android.model.ShopServiceLoader;
import it.smart21.android.model.ShopsSearchByNameLoader;
import it.smart21.android.utils.FUtils;

import java.util.List;

public class ShopsListResultSearchActivity extends ListActivity implements ShopLoaderDelegate, OnItemClickListener, OnScrollListener{
	private static final String TAG = "ShopsListResultSearchActivity";
	
	private ShopsListAdapter adapter = null;
	private ListViewFooter myListFooter;
    
	public ShopServiceLoader loaderShops = null;
	/**
	 * True from the start of a search until any reply arrives.
	 */
	private boolean searchPending = false;
	/**
	 * Copy of searchPending taken in onStop and consumed once by onRestart.
	 */
	private boolean restartSearch = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shops_list_result_search_activity);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		String name = getIntent().getStringExtra("PoiFindByName");
		Log.d(TAG, "Name = " + name);
		// With no name no loader exists, so onStop and onRestart do nothing.
		if(name != null){
			this.setTitle("Ricerca per '"+name+"'");
			this.findShops(name);
		}else{
			FUtils.printMessage(this,"Errore nella ricerca", Toast.LENGTH_SHORT);
		}
		
	}
	
	/**
	 * Each call resets the footer and listeners, builds a new loader and empties the list, so a
	 * rerun starts from the same state as the first search.
	 */
	private void findShops(String name){
		this.initList();
		this.initShopsLoader(name);
		this.onPreNewSearch();
		this.searchPending = true;
		this.loaderShops.loadShops();
	}
	
	private void initShopsLoader(String name) {
		Log.d(TAG, "==>> initShopsLoader");
		ShopsSearchByNameLoader loader = new ShopsSearchByNameLoader(this, this);
		
		loader.setName(name);
		loader.setCurrentLocation(FUtils.getCurrentLocation(this));
		loader.setUserAsking(FUtils.getUserLogged(this));
		this.loaderShops = loader;
	}
	
	@Override
	public void shopsLoaded(List<Shop> shops, String error_message) {
		Log.d(TAG, "shopsLoaded - START");
		// Any reply ends the pending state, including an error or a null list, which counts as 0
		// shops.
		this.searchPending = false;
		
		int num_shops = 0;
		if(shops != null){
			num_shops = shops.size();
		}
		
		onPostLoadPois(num_shops);
		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(this,error_message, Toast.LENGTH_SHORT);
		} else {
			loadShopsToList(shops);
		}
		
		Log.d(TAG, "shopsLoaded - END");
	}
	
	private void loadShopsToList(List<Shop> shops) {
		
		if (this.getListAdapter() == null) {
			this.adapter = new ShopsListAdapter(this, R.layout.shop_list_row, shops);
			setListAdapter(this.adapter);
		}
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop - START");
		if (this.loaderShops != null){
			// Taken before cancelling, so onRestart knows whether the search was cut off; a
			// finished search is not repeated.
			this.restartSearch = this.searchPending;
			this.loaderShops.cancelOperation();
		}
		super.onStop();
		Log.d(TAG, "onStop - END");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.restartSearch) {
			this.restartSearch = false;
			// Reads the name again from the intent; findShops rebuilds everything rather than
			// resuming the cancelled loader.
			this.findShops(getIntent().getStringExtra("PoiFindByName"));
		}
	}
	
	private void initList() {
		this.initListViewFooter();
		
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(this);
	}
	
	protected void initListViewFooter() {
		if(this.myListFooter == null){
			this.myListFooter = new ListViewFooter(this);
		}
		this.myListFooter.setEmptyListTextView(R.string.lbl_empty_list);
		
		getListView().removeFooterView(this.myListFooter);
		getListView().addFooterView(this.myListFooter);
		this.setListAdapter(this.adapter);
		Log.d(TAG, "initListViewFooter completed");
	}
	
	public void onPreNewSearch() {
		onPreLoadPois();
		this.emptyList();
	}
	
	public void onPreLoadPois() {
		this.myListFooter.showEmptyView(false);
		this.myListFooter.showLoadingCompletedView(false);
		this.myListFooter.showLoadingView(true);
	}
	
	public void onPostLoadPois(int numItems) {
		this.myListFooter.showLoadingView(false);
		if (this.sizeList() == 0) {
			if (numItems == 0) {
				this.myListFooter.showEmptyView(true);
			} else {
				this.myListFooter.showEmptyView(false);
				this.myListFooter.showLoadingCompletedView(true);
			}
		}
	}
	
	public void emptyList() {
		this.setListAdapter(null);
	}
	
	public int sizeList() {
		return (this.getListAdapter() == null ? 0 : this.getListAdapter().getCount());
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastInScreen = firstVisibleItem + visibleItemCount;
		// is the bottom item visible?
		if ((lastInScreen == totalItemCount) && (this.loaderShops != null)){
			// For example, start page 0 and page size 20 with 12 items is a short page. Both
			// branches log the same message, and nothing more is loaded.
			if (totalItemCount < (this.loaderShops.getStartPage()+1) * this.loaderShops.getPageSize()){
				Log.d(TAG, "==>> onScroll: end of list reached  -  No more data");
			}else{
				Log.d(TAG, "==>> onScroll: end of list reached  -  No more data");
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
	@Override
	public void onItemClick(AdapterView<?> listView, View itemView, int position, long itemId) {
		if ( !(itemView instanceof ListViewFooter) ){
			// The cast holds because every adapter set here is either a ShopsListAdapter or null.
			Shop shop = ((ShopsListAdapter)getListAdapter()).getItem(position);
			
			Log.d(TAG, "Selected Poi Id = " + shop.getId() + "!");
			
			Intent resultIntent = new Intent();
			resultIntent.putExtra("PoiSelected", shop);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	onBackPressed();
	        	result=true;
	        	break;
	        default:
	        	result=super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}

}
