/*
 * Lists the first-level categories under the tenant root with fast scrolling, loading them
 * asynchronously through CategoryDAO and receiving every result in categoriesLoaded. That one
 * callback serves two kinds of request, told apart by firstLevel. The initial root listing fills
 * the list. A later load of a selected category's children either opens a fast-scroll list of
 * those children or, when there are none, opens the contents list for that category.
 * categorySelected must store the category before its children are requested, because a leaf
 * result reads it. Destroying the view cancels the latest load.
 */
package it.smart21.android.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.activities.CategoriesFastScrollListActivity;
import it.smart21.android.activities.ContentsListActivity;
import it.smart21.android.adapters.CategoriesListAdapter;
import it.smart21.android.loaders.ContentsByCategoryLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.CategoriesLoaderDelegate;
import it.smart21.android.model.Category;
import it.smart21.android.model.CategoryDAO;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectFirstLevelCategoryFastScrollFragment extends SearchByCategoryListFragment implements CategoriesLoaderDelegate {
	private static final String TAG = "NewSelectFirstLevelCategoryFastScrollFragment";
	
	// Interface to Category Loader
	protected CategoryDAO loader = null;
	
	private boolean firstLevel = true;
	private Category categorySelected = null;

	protected String rootCategories = null;
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		
		// The state that loadCategories reads is set before super.onActivityCreated runs. The root
		// path is "/" followed by the tenant string resource.
		this.firstLevel = true;
		this.rootCategories = "/" + getActivity().getResources().getString(R.string.tenant);
		getListView().setFastScrollEnabled(true);
		super.onActivityCreated(savedInstanceState);
	}
	
	private void loadingAnimation(boolean on) {
		getActivity().setProgressBarIndeterminateVisibility(on);
	}
	
	@Override
	protected void loadCategories() {
		
		loadingAnimation(true);
				
		// Each request gets a new CategoryDAO with this fragment as delegate. The field keeps the
		// latest one so onDestroyView can cancel it. The progress indicator stays on until
		// categoriesLoaded turns it off.
		loader = new CategoryDAO(getActivity(), this);		
		loader.getLevelList(rootCategories, "label");
			
	}
	
	@Override
	protected void loadCategoriesToList(List<Category> childrenCategories) {
		
		// As in the wizard list, the adapter and header are built only once, here with search
		// visibility, so later calls with an adapter already set change nothing.
		if(getListAdapter()==null) {
			Log.d(TAG, "loadCategoriesToList - Inizializzazione dell'adapter.");
			int nLayoutCategoryListRow = R.layout.category_list_row;
			CategoriesListAdapter adapter = new CategoriesListAdapter(getActivity(),
															childrenCategories,
															nLayoutCategoryListRow,
															"CATEGORY_VISIBILITY_SEARCH");
			
			View listViewHeader = getListviewHeader();
			getListView().addHeaderView(listViewHeader);
			
			this.setListAdapter(adapter);
		}
	}

	@Override
	public void categoriesLoaded(List<Category> arrayCategories, String error_message) {
		Log.d(TAG, "categoriesLoaded");
		
		// On an error, only a short toast is shown. No screen opens, the list is unchanged and
		// firstLevel keeps its value.
		if(error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(this.getActivity(), error_message,  Toast.LENGTH_SHORT);
			
		}else {
			if(this.firstLevel) {
				loadCategoriesToList(arrayCategories);
			} else {
				// Devo avviare l'activity di tipo CategoriesFastScrollListActivity 
				// Passandogli l'elenco di categorie
				// Solo se hanno figli					
				if(arrayCategories.size()>0) {
					// The result is copied into an ArrayList so it can travel as the
					// "ChildrenCategories" extra.
					ArrayList<Category> childrenCategories = new ArrayList<Category>(arrayCategories);
					Intent categoriesFastScrollListActivityIntent = new Intent(getActivity(), CategoriesFastScrollListActivity.class);
					categoriesFastScrollListActivityIntent.putExtra("ChildrenCategories", childrenCategories);
					
					startActivity(categoriesFastScrollListActivityIntent);
				}else {
					// A leaf category opens its contents starting at page 0, with the page size
					// taken from resources and the content type from the category's otype. The
					// search location is preferred, and the current location is used when no
					// search location is set.
					int page=0;
					int page_size = this.getResources().getInteger(R.integer.contentsList_page_size);
					String categories = this.categorySelected.getId();
					String title = this.categorySelected.getLabel();
					String contentType = this.categorySelected.getOtype();
					User userLogged = FUtils.getUserLogged(this.getActivity());
					Location location = FUtils.getSearchLocation(this.getActivity());
					if (location==null){
						location = FUtils.getCurrentLocation(this.getActivity());
					}
					
					LoaderParams loaderParams = new ContentsByCategoryLoaderParams(page,
																				page_size,
																				categories,
																				userLogged,
																				location,
																				contentType);
					
					// Apro l'acrivity
					Intent contentsListActivityIntent = new Intent(getActivity(), ContentsListActivity.class);
					contentsListActivityIntent.putExtra("LoaderParams", loaderParams);
					contentsListActivityIntent.putExtra("ActivityTitle", title);
					
					startActivity(contentsListActivityIntent);
				}
			}
		}
		
		// The indicator is switched off on every path, including errors.
		loadingAnimation(false);
	}
	
	/**
	 * Stores the category at the given adapter index and requests its children. The indicator
	 * switched on here is turned off in categoriesLoaded.
	 */
	@Override
	protected void categorySelected(int firstVisibleItem) {
		
		loadingAnimation(true);
		
		// La posizione è relativa alle categorie sul ListView
		this.categorySelected = ((CategoriesListAdapter)getListAdapter()).getItem(firstVisibleItem);
		
		loadChildCategories();
		
	}

	private void loadChildCategories() {
		
		// firstLevel never returns to true in this fragment, so every later result is handled as a
		// child listing.
		this.firstLevel = false;
		
		String parentId = this.categorySelected.getId();
		loader = new CategoryDAO(getActivity(), this);
		loader.getLevelList(parentId, "label");
	}
	
	@Override
    public void onDestroyView() {
		Log.d(TAG, "onDestroyView");

		// the categories are loaded into this view, so a load still running ends with it
		if(loader != null)
			loader.cancelOperation();
		
		super.onDestroyView();

	}
}
