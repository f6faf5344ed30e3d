/*
 * Lets the user pick a place. It loads shops near the current location for the logged-in user and
 * lists them with a status footer; tapping one returns it to the caller as the "PoiSelected" extra
 * and finishes. Typing text swaps the list for two synthetic rows with ids "1" and "2", which
 * start AddShopActivity or ShopsListResultSearchActivity with the typed text, and their
 * "PoiSelected" result is passed straight back the same way. Clearing the text replays the saved
 * nearby shops. shopsPending marks a load cut off by onStop so that onRestart can start it again.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.adapters.ChooseAPoiAdapter;
import it.smart21.android.adapters.ShopsListAdapter;
import it.smart21.android.listview.util.ListViewFooter;
import it.smart21.android.model.Shop;
import it.smart21.android.model.ShopLoaderDelegate;
import it.smart21.android.model.ShopServiceLoader;
import it.smart21.android.model.ShopsSearchNearestLoader;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopsListNearestActivity extends ListActivity 
								implements 
								ShopLoaderDelegate, 
								OnItemClickListener, 
								OnScrollListener,
								SearchView.OnQueryTextListener{
	private static final String TAG = "ShopsListNearestActiv";
	
	/**
	 * Last list handed to shopsLoaded, kept so that clearing the search text can show it again
	 * without a new load; null until the first reply.
	 */
	private List<Shop> shops = null;
	/**
	 * Created only when a result list is shown; initListViewFooter passes it to setListAdapter, so
	 * that first call passes null.
	 */
	private ShopsListAdapter adapter = null;
	private ListViewFooter myListFooter;
    private SearchView searchView;
    
	public ShopServiceLoader loaderShops = null;
	private EditText textPOI;
	private Button clearTextBtn;
	/**
	 * True from the start of a load until a real reply, either a list or an error, arrives.
	 */
	private boolean shopsPending = false;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shops_list_activity);
		
		setSearchPOIText();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		loadShops();
	}
	
	private void setSearchPOIText() {
		clearTextBtn = (Button) findViewById(R.id.clearText);
		clearTextBtn.setVisibility(View.GONE);
		
		clearTextBtn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Setting the text to null fires onTextChanged with empty text, which replays the
		    	// saved shops.
		    	textPOI.setText(null);
				clearTextBtn.setVisibility(View.GONE);
		    }
		});
		
		textPOI = (EditText) findViewById(R.id.textPOI);
		textPOI.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				Log.d(TAG,	"beforeTextChanged- CHARSEQUENCE: " + s.toString());

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				Log.d(TAG, "onTextChanged-CHAR: " + s);
				
				// Empty text means the field was cleared: the list is emptied and the saved shops
				// are replayed through shopsLoaded with no error, which puts the nearby list back.
				if (s.toString().isEmpty()) {
					Log.d(TAG, "onQueryTextChange - text IS null!!");
					onPreNewSearch();
					shopsLoaded(shops, null);
				} else {
					Log.d(TAG, "onQueryTextChange - text IS NOT null!!");
					
					// Otherwise two fixed rows replace the list, built from string resources
					// formatted with the typed text. onItemClick tells them apart only by the ids
					// "1" and "2", so those ids must stay in step with it.
					List<Shop> pois = new ArrayList<Shop>();
					String title = String.format(getResources().getString(
							R.string.add_custom_poi_title), s.toString());
					String description = getResources().getString(
							R.string.add_custom_poi_message);
					pois.add(new Shop("1", title, description, "", "", "", "", "", "", "", "", "", "",
							"", "", "", "", ""));
					title = String.format(getResources().getString(
							R.string.find_other_poi_title), s.toString());
					description = getResources().getString(
							R.string.find_other_poi_message);
					pois.add(new Shop("2", title, description, "", "", "", "", "", "", "", "", "", "",
							"", "", "", "", ""));
	
					// Adapter per le prime due righe
					ChooseAPoiAdapter choose_adapter = new ChooseAPoiAdapter( getApplicationContext(),
							R.layout.choose_a_poi_row, pois);
					
					// While this adapter is set, a nearby reply is stored in shops but not shown,
					// because loadShopsToList installs its adapter only when none is set.
					ShopsListNearestActivity.this.setListAdapter(choose_adapter);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

				Log.d(TAG, "afterTextChanged-CHAR: " + s);

			}

		});
	}
	
	/**
	 * Order matters: initList creates the footer that onPreNewSearch drives, and shopsPending is
	 * set before the load starts so that a stop during the load is caught.
	 */
	private void loadShops(){
		this.initList();
		this.initShopsLoader();
		onPreNewSearch();
		this.shopsPending = true;
		this.loaderShops.loadShops();
	}
	
	/**
	 * Builds a new nearby loader from the current location and the logged-in user; it takes this
	 * activity as delegate, so replies come back to shopsLoaded.
	 */
	private void initShopsLoader() {
		Log.d(TAG, "==>> initShopsLoader");
		ShopsSearchNearestLoader loader = new ShopsSearchNearestLoader(this, this);
		
		loader.setCurrentLocation(FUtils.getCurrentLocation(this));
		loader.setUserAsking(FUtils.getUserLogged(this));
		this.loaderShops = loader;
	}

	@Override
	public void shopsLoaded(List<Shop> shops_list, String error_message) {
		Log.d(TAG, "shopsLoaded - START");
		// Clearing the search field replays the saved shops with no error: null while still pending.
		if (shops_list != null || error_message != null)
			this.shopsPending = false;
		// Stored even on an error or null reply, so a later replay after clearing the search shows
		// what this reply held.
		this.shops = shops_list;
		
		int num_shops = 0;
		if(this.shops != null){
			num_shops = this.shops.size();
		}
		
		// Called before the list is filled, so onPostLoadPois sees the list still emptied by
		// onPreNewSearch. For example, 5 shops hide the loading view and show the completed view,
		// then the adapter with 5 rows is set; 0 shops show the empty view instead.
		onPostLoadPois(num_shops);
		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(this,error_message, Toast.LENGTH_SHORT);
		} else {
			loadShopsToList(this.shops);
		}
		
		Log.d(TAG, "shopsLoaded - END");
	}
	
	private void loadShopsToList(List<Shop> shops) {
		
		// Installs an adapter only into an empty list; callers clear it first through
		// onPreNewSearch, otherwise the rows already shown stay and the new list is not displayed.
		if (this.getListAdapter() == null) {
			this.adapter = new ShopsListAdapter(this, R.layout.shop_list_row, shops);
			setListAdapter(this.adapter);
		}
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop - START");
		if (this.loaderShops != null){
			this.loaderShops.cancelOperation();
		}
		super.onStop();
		Log.d(TAG, "onStop - END");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Starts the load again if it was cancelled in onStop before the result arrived.
		if (this.shopsPending) {
			// A new loader is needed because the previous one was cancelled; initList is not
			// repeated, so the footer added in onCreate stays.
			this.initShopsLoader();
			this.loaderShops.loadShops();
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
		
		// Removing before adding keeps repeated calls from stacking footers, and the footer is
		// added before setListAdapter, the order older ListView versions require.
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
		// The footer states change only when no rows are shown; with rows present it just hides
		// the loading view.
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
		// For example, rows 10 to 19 visible out of 20 give 10 + 10 = 20, the bottom. With start
		// page 0 and page size 20, a total below 20 means the last page came back short. Both
		// branches only log; no further page is requested.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		// is the bottom item visible?
		if ((lastInScreen == totalItemCount) && (this.loaderShops != null)){
			if (totalItemCount < (this.loaderShops.getStartPage()+1) * this.loaderShops.getPageSize()){
				Log.d(TAG, "==>> onScroll: end of list reached  -  No more data");
			}else{
				Log.d(TAG, "==>> onScroll: end of list reached  -  Loading more data");
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
	@Override
	public void onItemClick(AdapterView<?> listView, View itemView, int position, long itemId) {
		// Footer clicks are ignored. The adapter currently set decides the action: a real shop is
		// returned to the caller, while a synthetic row starts another activity with the typed
		// text.
		if ( !(itemView instanceof ListViewFooter) ){
			ListAdapter adp = getListAdapter();
			if(adp instanceof ShopsListAdapter){
				Shop shop = ((ShopsListAdapter)adp).getItem(position);
				
				Log.d(TAG, "Selected nearest Poi Id = " + shop.getId() + "!");
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("PoiSelected", shop);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}else if(adp instanceof ChooseAPoiAdapter){
				Shop shop = ((ChooseAPoiAdapter)adp).getItem(position);
				String searchText = textPOI.getText().toString();
				
				if(shop.getId().equals("1")){
					Log.d	(TAG, "Richiesta la creazone di un luogo personalizzato con '"
									+ searchText + "'!");
					
					Intent intent = new Intent(this, AddShopActivity.class);
					intent.putExtra("PoiName", searchText);
					
					startActivityForResult(intent, FUtils.ADD_A_SHOP_REQUEST);
				}else if(shop.getId().equals("2")){
					Log.d(TAG,
							"Richiesta la ricerca di altri luoghi nelle vicinanze con '"
									+ searchText + "'!");
					
					Intent intent = new Intent(this, ShopsListResultSearchActivity.class);
					intent.putExtra("PoiFindByName", searchText);
					
					startActivityForResult(intent, FUtils.FIND_A_SHOP_REQUEST);
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Both request codes are handled alike: a shop picked on the search or add screen becomes
		// this activity's own result, so the caller gets it in one step. A result other than
		// RESULT_OK leaves this screen open.
		switch (requestCode) {
		case FUtils.FIND_A_SHOP_REQUEST:
			if(resultCode == Activity.RESULT_OK){
				Shop shop = (Shop)data.getSerializableExtra("PoiSelected");
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("PoiSelected", shop);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
			
			break;
		case FUtils.ADD_A_SHOP_REQUEST:
			if(resultCode == Activity.RESULT_OK){
				Shop shop = (Shop)data.getSerializableExtra("PoiSelected");
				
				Intent resultIntent = new Intent();
				resultIntent.putExtra("PoiSelected", shop);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
			
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onQueryTextChange(String newText) {
		// Same handling as the text watcher's onTextChanged, for a SearchView query; returning
		// false leaves the SearchView's default behaviour in place.
		if (newText.isEmpty()) {
			Log.d(TAG, "onQueryTextChange - text IS null!!");
			onPreNewSearch();
			shopsLoaded(shops, null);
		} else {
			Log.d(TAG, "onQueryTextChange - text IS NOT null!!");
			
			List<Shop> pois = new ArrayList<Shop>();
			String title = String.format(getResources().getString(
					R.string.add_custom_poi_title), newText);
			String description = getResources().getString(
					R.string.add_custom_poi_message);
			pois.add(new Shop("1", title, description, "", "", "", "", "", "", "", "", "", "",
					"", "", "", "", ""));
			title = String.format(getResources().getString(
					R.string.find_other_poi_title), newText);
			description = getResources().getString(
					R.string.find_other_poi_message);
			pois.add(new Shop("2", title, description, "", "", "", "", "", "", "", "", "", "",
					"", "", "", "", ""));

			// Adapter per le prime due righe
			ChooseAPoiAdapter choose_adapter = new ChooseAPoiAdapter( this,
					R.layout.choose_a_poi_row, pois);
			
			setListAdapter(choose_adapter);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Log.d(TAG, "onQueryTextSubmit");
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu items are added; the up arrow is still handled in onOptionsItemSelected.
		return true;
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
