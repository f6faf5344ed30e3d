/*
 * Extends the category list with a horizontal slider of the latest contents in the list header,
 * and adds search and chat actions to the options menu. onCreate caches the application, and
 * onActivityCreated sends one screen view, builds the category adapter and header once, and starts
 * a timeline load of up to MAX_CONTENTS items. The loader calls back contentsLoaded, which shows
 * or hides the slider and fills HorizontalAdapter. Category taps are routed as in the plain list,
 * and slider taps reach onRecyclerItemClicked. onDestroyView clears the list adapter and cancels
 * the pending load, so a recreated view builds its header and slider again.
 */
package it.smart21.android.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.activities.CategoriesListActivity;
import it.smart21.android.activities.ChatActivity;
import it.smart21.android.activities.ContentsListActivity;
import it.smart21.android.activities.SearchActivity;
import it.smart21.android.adapters.CategoriesListAdapter;
import it.smart21.android.loaders.ContentsByCategoryLoaderParams;
import it.smart21.android.loaders.ContentsTimelineLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SearchByCategoryListWithContentsSliderFragment extends ListFragment implements ContentLoaderDelegate, OnRecyclerViewItemClickListener<Content> {
    private static final String TAG = SearchByCategoryListWithContentsSliderFragment.class.getName();
    /**
     * Page size of the slider's timeline request.
     */
    private final int MAX_CONTENTS = 10;

	/**
	 * Set in onCreate and read by every later callback, so it is not available before onCreate
	 * runs.
	 */
	private MyApplication myApp;
	/**
	 * Kept across contentsLoaded calls and across view recreation, and is null until the first
	 * successful load.
	 */
	private HorizontalAdapter horizontalAdapter;
	/**
	 * The loader started by the last loadContents call, which onDestroyView cancels.
	 */
	private ContentServiceLoader mLoader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myApp = (MyApplication)getActivity().getApplicationContext();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
		setHasOptionsMenu(true);
		
		return inflater.inflate(R.layout.search_by_category_list_with_contents_slider_fragment, container, false);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
	    super.onStop();
	    GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}

	@Override
	public void onDestroyView() {
	    // The adapter is created again, together with the header, when the view is recreated.
	    setListAdapter(null);
	    // Cancels an outstanding slider load with the view it fills. mLoader is null when
	    // loadContents never ran.
	    if (mLoader != null) {
	        mLoader.cancelOperation();
        }
	    super.onDestroyView();
	}
	
	protected void googleAnalyticsInit () {
        //It's important to send relative path to Google Analytics.
        String path = "/";

        // Get tracker.
        Tracker t = myApp.getTracker(MyApplication.TrackerName.APP_TRACKER);
        if( t != null) {

	        String data;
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
		
		// Categories are loaded first, so the header that holds the slider is in the list before
		// the content load starts.
		googleAnalyticsInit();
		
		loadCategories();

        // Carico le ultime notizie inserite
        loadContents();
		
		super.onActivityCreated(savedInstanceState);
	}

    private void loadContents() {
        LoaderParams loaderParams = getContentsLoaderParams();
        // This fragment is passed as the delegate, so the loader reports back through
        // contentsLoaded.
        mLoader = loaderParams.getLoader(getActivity(), this);
        mLoader.loadContents();
    }

    /**
     * Requests the first page of MAX_CONTENTS timeline items for the logged user, which may be
     * null. It always uses the current device location, not the chosen search location that
     * categorySelected prefers.
     */
    public LoaderParams getContentsLoaderParams() {
        int startPage = 0;
        int pageSize = MAX_CONTENTS;
        User userAsking = FUtils.getUserLogged(getActivity());
        Location location = FUtils.getCurrentLocation(getActivity());

        LoaderParams loaderParams = new ContentsTimelineLoaderParams(
                startPage,
                pageSize,
                userAsking, 
                location);

        return loaderParams;
    }
	
	private void loadingAnimation(boolean visible) {
		getActivity().setProgressBarIndeterminateVisibility(visible);
	}
	
	protected void loadCategories() {
		loadingAnimation(true);	
		List<Category> categoriesFirstLevel = myApp.getCategoriesTree().getCategoriesFirstLevel();
		loadCategoriesToList(categoriesFirstLevel);
		loadingAnimation(false);
	}
	
	protected void loadCategoriesToList(List<Category> categories) {
		
		// The adapter check makes setup run once per view. Because onDestroyView sets the adapter
		// to null, a recreated view gets a fresh header, added before setListAdapter as ListView
		// requires on older platforms.
		if( getListAdapter() == null ) {
			Log.d(TAG, "loadCategoriesToList - Inizializzazione dell'adapter.");
		
			// lancio l'adapter per tutti gli elementi
			int layoutResourceId;
			layoutResourceId = R.layout.category_list_row_with_slider;
			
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
	 * This header only gets its background colour. The slider views inside it are filled later by
	 * contentsLoaded.
	 */
	protected View getListviewHeader()  {		
		
		int layoutResourceId;
    	layoutResourceId = R.layout.search_by_category_list_with_contents_slider_header;
    		 
    	View header = getActivity().getLayoutInflater().inflate(layoutResourceId, null);
    	
    	// Cambio il colore di sfondo di tutto l'header
        int colorBackground;
    	colorBackground = getResources().getColor(R.color.search_by_category_list_header_background);
        header.setBackgroundColor(colorBackground);

		return header;
	}

	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.d(TAG, "Click on item: " + position + "!");
        // Controllo quale posizione della list è stata cliccata, controllo la prima per l'header
        if( position != 0 ){
        	categorySelected(position-1);
        } else {
        	FUtils.printMessage(getActivity(), "v.getId() = " + v.getId() + "position == " + position, Toast.LENGTH_SHORT);
        }
    }
    
    protected void categorySelected(int position) {
    	String categoryId = ((CategoriesListAdapter)getListAdapter()).getItem(position).getId();
    	String categoryLabel = ((CategoriesListAdapter)getListAdapter()).getItem(position).getLabel();
    	String categoryOType = ((CategoriesListAdapter)getListAdapter()).getItem(position).getOtype();
    	Log.d(TAG, "Category Id = " + categoryId);
    	    	
    	List<Category> children = myApp.getCategoriesTree().getCategoryChildren(categoryId);
    	// With children, the list opens CategoriesListActivity with a "Tutto" entry first that
    	// reuses the parent id. The children are copied into a Serializable ArrayList for the
    	// extra. A leaf category opens the first page of its contents, preferring the chosen
    	// search location.
    	if( children.size() > 0 ) {
    		
    		//creo una voce con tutto per poterla cliccare
       		Category categoryAll = new Category(categoryId, "", "Tutto", "", "", "", false, 30);
    		children.add(0,categoryAll);
    		ArrayList<Category> categories = new ArrayList<Category>(children);
        	
    		Intent intent = new Intent(getActivity(), CategoriesListActivity.class);
    		intent.putExtra("ChildrenCategories", categories);
    		intent.putExtra("CategoryParentId", categoryId);
        	intent.putExtra("CategoryParentLabel", categoryLabel);
        	startActivity(intent);
        	
    	} else {
	    	// mando un intent per la lista dei contenuti relativi alla categoria premuta
            int startPage = 0;    
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
            User userAsking = FUtils.getUserLogged(getActivity());
            
    		Location searchLocation = FUtils.getSearchLocation(getActivity());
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

    @Override
    public void contentsLoaded(List<Content> contents, String error_message) {

        // Both views are looked up through the activity, not the fragment's own view.
        LinearLayout slidingImagesLayout = (LinearLayout) getActivity().findViewById(R.id.sliding_images);
        RecyclerView horizontal_recycler_view = (RecyclerView) getActivity().findViewById(R.id.horizontal_recycler_view);

        // The slider is shown only when there is no error message and at least one item. The size
        // is read only after the error check passes, and in every other case the error is logged
        // and the slider is hidden.
        if (error_message == null && contents.size() > 0) {
            slidingImagesLayout.setVisibility(View.VISIBLE);

            int ROWSCOUNT = 1;
            // A grid with one row in horizontal orientation gives a single row that scrolls
            // sideways.
            GridLayoutManager horizontalLayoutManager = new GridLayoutManager(getActivity(), ROWSCOUNT, LinearLayoutManager.HORIZONTAL, false);
            horizontal_recycler_view.setLayoutManager(horizontalLayoutManager);

            // The adapter is created once. Later calls hand it the newly delivered list and
            // attach it to the current recycler view.
            if (horizontalAdapter == null) {
                horizontalAdapter = new HorizontalAdapter(contents, this);
                horizontal_recycler_view.setAdapter(horizontalAdapter);
            } else {
                // The adapter now holds the new list. It is attached again because the recycler
                // view may be a new one after view recreation, and notifyDataSetChanged rebinds
                // the rows.
                horizontalAdapter.contents = contents;
                horizontal_recycler_view.setAdapter(horizontalAdapter);
                horizontalAdapter.notifyDataSetChanged();
            }
        } else {
            Log.e(this.getClass().getName(), "cannot retrieve contents. " + error_message);
            slidingImagesLayout.setVisibility(View.GONE);
        }
    }

    /* Setto le varie opzioni per la finestra di ricerca */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The chat item is visible only when chat is enabled and a user is logged in, and hidden
        // in every other case.
        inflater.inflate(R.menu.categories_list_fragment_menu, menu);
        // se il pulsante di chat è abilitato e l'utente è loggato, allora rendi visibile
        if (isChatEnabled()) {
            boolean isUserLogged = FUtils.isUserLogged(getContext());

            if (isUserLogged) {
                menu.findItem(R.id.actionbar_chat).setVisible(true);
            } else {
                menu.findItem(R.id.actionbar_chat).setVisible(false);
            }
        } else {
            menu.findItem(R.id.actionbar_chat).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    private boolean isChatEnabled(){
        boolean isChatEnabled = false;

        String visibilityButtonSearch = getContext().getString(R.string.enable_chat_button_in_home);
        // The resource string is compared ignoring case, so "Yes" enables chat. "no" and any other
        // value leave chat disabled.
        if( visibilityButtonSearch.compareToIgnoreCase("yes") == 0  ) {
            isChatEnabled = true;
        } else if( visibilityButtonSearch.compareToIgnoreCase("no") == 0 ) {
            isChatEnabled = false;
        } else {
            isChatEnabled = false;
        }

        return isChatEnabled;
    }

    /**
     * Event Click Listener for each menu item
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Returns true for the two handled items and passes every other item to super.
        if (item.getItemId() == R.id.actionbar_search) {
            searchAction();
        } else if (item.getItemId() == R.id.actionbar_chat) {
            chatAction();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void searchAction(){
        Intent intent = new Intent(getActivity().getBaseContext(), SearchActivity.class);
        startActivity(intent);
    }

    private void chatAction()
    {
        Intent intent = new Intent(getActivity().getBaseContext(), ChatActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRecyclerItemClicked(Content content, int position) {
        // The details screen class comes from the application, and the tapped content travels in
        // the "Content" extra.
        Intent i = new Intent(getActivity(), myApp.getContentDetailsActivityClass());
        i.putExtra("Content", content);
        startActivity(i);
    }

    /**
     * Binds the slider's contents to image rows. As an inner class it uses the fragment's
     * getResources, and contentsLoaded replaces its contents field directly.
     */
    private class HorizontalAdapter extends RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {

        private List<Content> contents;
        private OnRecyclerViewItemClickListener<Content> callback;

        public HorizontalAdapter(List<Content> horizontalList, OnRecyclerViewItemClickListener<Content> callback) {
            this.contents = horizontalList;
            this.callback = callback;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public View rowItem;
            public ImageView imageView;

            public MyViewHolder(View view) {
                super(view);
                rowItem = itemView;
                imageView = (ImageView) itemView.findViewById(R.id.image);
            }

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated with the parent but not attached, so its layout params apply and
            // the RecyclerView attaches it itself.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_item_content_slider, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            final Content content = contents.get(position);

            // Fetching image from url using Glide
            Glide.with(MyApplication.getInstance())
                    .load(content.getImageURL())
                    .placeholder(getResources().getDrawable(R.drawable.placeholder_no_image))
                    .into(holder.imageView);

            // The click listener is set again on each bind because holders are recycled, and it
            // reports the position captured at bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onRecyclerItemClicked(content, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows whichever list contentsLoaded last assigned.
            return contents.size();
        }
    }
}
