/*
 * Shows the first level of the application's category tree as a list, with a header row that can
 * hold a search link and a label for the search location, and routes each tap. In
 * onActivityCreated it sends one analytics screen view and then builds the adapter and header
 * once. A category tap either opens a child category list or opens a content list for that
 * category. A tap on the location label starts a location picker, and onActivityResult refreshes
 * the label from the header fields stored when the header was built.
 */
package it.smart21.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.activities.CategoriesListActivity;
import it.smart21.android.activities.ContentsListActivity;
import it.smart21.android.activities.SearchActivity;
import it.smart21.android.activities.SelectLocationActivity;
import it.smart21.android.adapters.CategoriesListAdapter;
import it.smart21.android.loaders.ContentsByCategoryLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Category;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class SearchByCategoryListFragment extends ListFragment {
    private static final String TAG = "SearchByCategoryListFragment";
    
	/**
	 * Sub-views of the list header, stored by getListviewHeader. They are null before the header
	 * is built or when the header layout lacks them, and updateSearchPosition reads
	 * viewHeaderPosition later.
	 */
	private RelativeLayout viewHeaderSearch;
	private RelativeLayout viewHeaderPosition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
		setHasOptionsMenu(true);
		
		return inflater.inflate(R.layout.search_by_category_list_fragment, container, false);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Analytics activity reporting follows the fragment's start and stop, always naming the
	    // host activity.
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	
	/**
	 * Sends one screen view under a fixed screen name with custom dimension 2 set to "/". The
	 * "&uid" field is added only when a user is logged in, and nothing is sent when the
	 * application returns no tracker.
	 */
	protected void googleAnalyticsInit () {

        //It's important to send relative path to Google Analytics.
        String path = "/";

        // Get tracker.
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);
        if( t != null) {

	        String data;
	        // The null check comes first because the username is read from a second call to the
	        // same lookup.
	        if( FUtils.getUserLogged(getActivity()) != null )
	            data = FUtils.getUserLogged(getActivity()).getUsername();
	        else
	            data = null;
	
	        // Forse è importante rinominare il titolo ...
	        t.setScreenName("CategoriesList - Search - All");
	        
	        // Send a screen view.
	        if( data != null )
	            t.send(new HitBuilders.ScreenViewBuilder()
	               .setCustomDimension(2, path)
	               .set("&uid", data)
	               .build());
	        else
                t.send(new HitBuilders.ScreenViewBuilder()
                   .setCustomDimension(2, path)
                   .build());
        }
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		
		// Runs after onCreateView, so getListView inside loadCategories already has a list view to
		// add the header to.
		googleAnalyticsInit();
		
		loadCategories();
		
		super.onActivityCreated(savedInstanceState);
	}
	
	private void loadingAnimation(boolean visible) {
		getActivity().setProgressBarIndeterminateVisibility(visible);
	}
	
	/**
	 * The first-level categories come synchronously from the application's tree, so the progress
	 * indicator is turned on and off within this one call.
	 */
	protected void loadCategories() {
		loadingAnimation(true);	
		List<Category> categoriesFirstLevel = ((MyApplication)getActivity().getApplicationContext()).getCategoriesTree().getCategoriesFirstLevel();
		loadCategoriesToList(categoriesFirstLevel);
		loadingAnimation(false);
	}
	
	protected void loadCategoriesToList(List<Category> categories) {
		
		// The adapter check makes setup run once, so the header is never added twice. The header
		// is added before setListAdapter, which ListView requires on older platform versions.
		if( getListAdapter() == null ) {
			Log.d(TAG, "loadCategoriesToList - Inizializzazione dell'adapter.");
		
			// lancio l'adapter per tutti gli elementi
			int layoutResourceId;
			layoutResourceId = R.layout.category_list_row;
			
	    	CategoriesListAdapter adapter = new CategoriesListAdapter(
	                getActivity(),
	                categories,
	                layoutResourceId, 
	                "CATEGORY_VISIBILITY_SEARCH");
	        
	        // Programmazione dell'adapter
	        // add Header Search
			View header = getListviewHeader();			
			getListView().addHeaderView(header);	
			
			setListAdapter(adapter);
		}
	}
	
	/**
	 * Inflates the header with no parent, stores its two sub-views in the fields and configures
	 * each one. The fields must be set before the init calls below read them.
	 */
	protected View getListviewHeader()  {		
		
		int layoutResourceId;
    	layoutResourceId = R.layout.search_by_category_list_header;
    		 
    	View header = getActivity().getLayoutInflater().inflate(layoutResourceId, null);
    	
    	// Cambio il colore di sfondo di tutto l'header
        int colorBackground;
    	colorBackground = getResources().getColor(R.color.search_by_category_list_header_background);
        header.setBackgroundColor(colorBackground);
    	
        // Recupero la sotto-view
		viewHeaderSearch = (RelativeLayout) header.findViewById(R.id.viewSearch);
		viewHeaderPosition = (RelativeLayout) header.findViewById(R.id.viewPosition);
		
		initViewSearch();
		initViewPosition();
		
		return header;
	}
	
	// Si occupa di inizializzare l'header della ricerca
	private void initViewSearch() {
		
		// Inizializzo l'header Search
		if( viewHeaderSearch != null ) {
			// A boolean resource decides whether the search link is shown. When it is false, the
			// view keeps the visibility from its layout and gets no click listener.
			boolean isHeaderSearchVisible;
			isHeaderSearchVisible = getResources().getBoolean(R.bool.isVisible_searchByCategory_headerSearch);
			
			if( isHeaderSearchVisible ) {
				viewHeaderSearch.setVisibility(View.VISIBLE);
				TextView tvSearch = (TextView) viewHeaderSearch.findViewById(R.id.tvSearch);
				tvSearch.setOnClickListener(tvSearchClickListener);
			}
		} // end if
	}
	
	public View.OnClickListener tvSearchClickListener = new View.OnClickListener() {	
		
		@Override
		public void onClick(View v) {
			Log.d(TAG, "tvSearchClickListener");	
			searchAction();		
		}
	};
	
	// Si occupa di inizializzare l'header della posizione
	private void initViewPosition(){
		
		// Inizializzo l'header Position
		if( viewHeaderPosition != null ) {
			boolean isHeaderPositionVisible;
			// Same pattern as the search link, driven by its own boolean resource.
			isHeaderPositionVisible = getResources().getBoolean(R.bool.isVisible_searchByCategory_headerPosition);
					
			if( isHeaderPositionVisible ) {
				viewHeaderPosition.setVisibility(View.VISIBLE);
				TextView tvPosition = (TextView) viewHeaderPosition.findViewById(R.id.tvPosition);
				// getMyLocationName may first store the current location and city as the
				// application's search location, so the label is filled even on first use.
				tvPosition.setText(getMyLocationName());
				tvPosition.setOnClickListener(tvPositionClickListener);
			}
		} // end if 
	}
	
	public View.OnClickListener tvPositionClickListener = new View.OnClickListener() {	
		
		@Override
		public void onClick(View v) {
			Log.d(TAG, "tvPositionClickListener");
		
			Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
			// The activity is started from the fragment, so the result comes back to this
			// fragment's onActivityResult under SELECT_A_LOCATION_REQUEST.
			startActivityForResult(intent, FUtils.SELECT_A_LOCATION_REQUEST);
			
		}
	};
	
    @Override 
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.d(TAG, "Click on item: " + position + "!");
        // Controllo quale posizione della list è stata cliccata, controllo la prima per l'header
        if( position != 0 ){
        	categorySelected(position-1);
        }
    }
    
    protected void categorySelected(int position) {
    	String categoryId = ((CategoriesListAdapter)getListAdapter()).getItem(position).getId();
    	String categoryLabel = ((CategoriesListAdapter)getListAdapter()).getItem(position).getLabel();
    	String categoryOType = ((CategoriesListAdapter)getListAdapter()).getItem(position).getOtype();
    	Log.d(TAG, "Category Id = " + categoryId);
    	    	
    	// A category with children opens CategoriesListActivity. The first entry in that list
    	// reuses the parent's id with the label "Tutto".
    	List<Category> children =((MyApplication)getActivity().getApplicationContext()).getCategoriesTree().getCategoryChildren(categoryId);    	
    	if( children.size() > 0 ) {
    		
    		//creo una voce con tutto per poterla cliccare
       		Category categoryAll = new Category(categoryId, "", "Tutto", "", "", "", false, 30);
    		children.add(0,categoryAll);
    		// putExtra has no overload for a plain List, so the children are copied into an
    		// ArrayList, which is Serializable.
    		ArrayList<Category> categories = new ArrayList<Category>(children);    		
        	
    		Intent intent = new Intent(getActivity(), CategoriesListActivity.class);
    		intent.putExtra("ChildrenCategories", categories);
    		intent.putExtra("CategoryParentId", categoryId);
        	intent.putExtra("CategoryParentLabel", categoryLabel);
        	startActivity(intent);
        	
    	} else {
	    	// mando un intent per la lista dei contenuti relativi alla categoria premuta
            int startPage = 0;    
            // A leaf category opens the first page, index 0, of its contents, using the page size
            // from an integer resource.
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
            User userAsking = FUtils.getUserLogged(getActivity());
            
    		Location searchLocation = FUtils.getSearchLocation(getActivity());
    		// The location the user picked is used first, and the device's current location is the
    		// fallback.
    		Location location = (searchLocation != null)?searchLocation:FUtils.getCurrentLocation(getActivity());
    		
    		LoaderParams loaderParams = new ContentsByCategoryLoaderParams(
                    startPage,
                    pageSize,
                    categoryId, 
                    userAsking,
                    location,
            		categoryOType);
    		
    		Intent intent = new Intent(getActivity(), ContentsListActivity.class);
    		intent.putExtra("LoaderParams", loaderParams);   
    		intent.putExtra("ActivityTitle", categoryLabel);
        	
        	startActivity(intent);
    	}
    }

    /* Capturo il risultato della SelectLocationActivity */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
	  // Only the location picker's request is handled, and only on RESULT_OK. Every request code
	  // is still passed to super.
	  switch(requestCode) {
	    case FUtils.SELECT_A_LOCATION_REQUEST :
	      if (resultCode == Activity.RESULT_OK){
	    	updateSearchPosition();	
	      }
	      break;
	    }
	  super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * When the application has no search location yet, the current location and city are stored as
     * the search location before its name is returned.
     */
    private String getMyLocationName() {
    	
    	// Se la prima volta non ho un Location settato assegno la posizione corrente come Location iniziale
    	MyApplication myapp = ((MyApplication)getActivity().getApplicationContext());
    	Location searchLocation = myapp.getSearchLocation();
    	if( searchLocation == null ) {
    		myapp.setSearchLocation(FUtils.getCurrentLocation(getActivity()));
    		myapp.setSearchLocationName(FUtils.getCurrentCity(getActivity()));
    	}
    	
		return FUtils.getSearchLocationName(getActivity());
	}
	
	/**
	 * The label changes only when the header has a position view and a search location is set.
	 * Otherwise the old text stays.
	 */
	private void updateSearchPosition() {
		
		// Se header posizione esiste allora aggiornare il campo location 
		if( viewHeaderPosition != null ) {
			Location searchLocation = FUtils.getSearchLocation(getActivity());
			if( searchLocation != null ) {
				String searchLocationName = FUtils.getSearchLocationName(getActivity());			
				TextView tvPosition = (TextView) viewHeaderPosition.findViewById(R.id.tvPosition);
				tvPosition.setText(searchLocationName);
			}
		} // end if
	}
	
	private void searchAction(){
        Intent intent = new Intent(getActivity().getBaseContext(), SearchActivity.class);
        startActivity(intent);
    }

}
