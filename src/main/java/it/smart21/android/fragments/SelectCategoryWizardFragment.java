/*
 * Shows the top-level wizard categories from the application's shared category tree in a list with
 * a custom header, and routes each tap either to a deeper wizard screen or to starting the wizard
 * for a leaf category. onActivityCreated calls loadCategories, which reads the tree synchronously
 * and passes the result to loadCategoriesToList. loadCategoriesToList builds the adapter and the
 * header a single time. While the header is built, its optional pending-uploads banner and its
 * message panel are set up. A tap on a row needs a logged-in user; without one, the login screen
 * opens instead.
 */
package it.smart21.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.SelectCategoryWizardActivity;
import it.smart21.android.activities.UploadsPendantManagerActivity;
import it.smart21.android.adapters.CategoriesListAdapter;
import it.smart21.android.model.Category;
import it.smart21.android.uploads.manager.UploadPendant;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class SelectCategoryWizardFragment extends ListFragment {
	private static final String TAG = "SelectACategoryFragment";

	// Header
	private RelativeLayout viewHeaderLoaderManager;
	private RelativeLayout viewHeaderMessage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		Log.d(TAG,"onCreateView");

		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.select_category_wizard_fragment, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		
		// Loading happens here rather than in onCreateView because loadCategoriesToList calls
		// getListView to attach the header, and the list view must already exist for that call.
		loadCategories();
		
		super.onActivityCreated(savedInstanceState);
	}
	
	private void loadingAnimation(boolean on) {
		getActivity().setProgressBarIndeterminateVisibility(on);
	}

	/**
	 * The category-tree lookup is synchronous, so the progress indicator is switched on and back
	 * off within this one call; the arguments 1 and null are passed to getCategoryWizard as they
	 * stand.
	 */
	protected void loadCategories() {
		
		loadingAnimation(true);	
		
		List<Category> listCategoriesWizard = 
			((MyApplication) getActivity().getApplicationContext())
			.getCategoriesTree().getCategoryWizard(1, null);
		
		loadCategoriesToList(listCategoriesWizard);
		
		loadingAnimation(false);
	}
	
	protected void loadCategoriesToList(List<Category> childrenCategories) {
		
		// The adapter and header are built only while no adapter is set, so a later call ignores
		// its new list and never adds a second header.
		if(getListAdapter()==null) {
			Log.d(TAG, "loadCategoriesToList - Inizializzazione dell'adapter.");
			int nLayoutCategoryListRow = R.layout.category_list_row;
			CategoriesListAdapter adapter = new CategoriesListAdapter(getActivity(), 
															childrenCategories, 
															nLayoutCategoryListRow, 
															"CATEGORY_VISIBILITY_WIZARD");
			
			View listViewHeader = getListviewHeader();
			// The header is added before setListAdapter, because older ListView versions reject a
			// header added after an adapter. It also becomes row 0, which shifts every category's
			// row position up by one.
			getListView().addHeaderView(listViewHeader);
			
			this.setListAdapter(adapter);
		}

	}
 
	protected View getListviewHeader() {
		int nlayoutHeader = R.layout.select_category_wizard_fragment_header;
		
		View header = getActivity().getLayoutInflater().inflate(nlayoutHeader, null);
		int colorBackground = getResources().getColor(R.color.search_by_category_list_header_background);
		header.setBackgroundColor(colorBackground);
		
		// Both panels are kept in fields for the two init methods below, and both methods check
		// for null in case the header layout lacks that id.
		this.viewHeaderLoaderManager = (RelativeLayout) header.findViewById(R.id.viewLoaderManager);
		this.viewHeaderMessage = (RelativeLayout) header.findViewById(R.id.viewMessage);
		
		initViewUploadsPendant();
		initViewMessage();
		
		return header;
	}
	
	/**
	 * The pending-uploads banner is made visible only when the boolean resource enables it and the
	 * upload manager returns a non-null, non-empty list. Otherwise its visibility is left as the
	 * layout sets it. Tapping its text opens the pending uploads manager.
	 */
	private void initViewUploadsPendant() {

		if(this.viewHeaderLoaderManager!=null) {
			boolean isHeaderLoaderManagerVisible = getResources().getBoolean(R.bool.isVisible_selectCategoryWizard_headerLoaderManager);
			
			if(isHeaderLoaderManagerVisible) {
				MyApplication application = (MyApplication) getActivity().getApplication();
				List<UploadPendant> listUploadsPendant = application.getUploadPendantManager().getUploadsPendant();
				
				if(listUploadsPendant!=null && listUploadsPendant.size()>0) {
					viewHeaderLoaderManager.setVisibility(View.VISIBLE);
					
					TextView tvLoaderManager = (TextView)viewHeaderLoaderManager.findViewById(R.id.tvLoaderManager);
					tvLoaderManager.setOnClickListener(this.tvLoaderManagerClickListener);
				}
			}
		}
	}
	
	private void initViewMessage() {
		if(this.viewHeaderMessage!=null) {
			this.viewHeaderMessage.setVisibility(View.VISIBLE);
		}
	}
	
	public View.OnClickListener tvLoaderManagerClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.d(TAG,"tvLoaderManagerClickListener");
			
			// Apre l'activity: UploadsPendantManagerActivity
			Intent uploadsPendantManagerActivityIntent = new Intent(getActivity(), UploadsPendantManagerActivity.class);
			startActivity(uploadsPendantManagerActivityIntent);
		}
	};
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d(TAG, "onListItemClick - position=" + position);
		
		// The login check comes before the header check, so a guest who taps even the header is
		// sent to the access screen.
		if(!FUtils.isUserLogged(getActivity())){
			Intent accessAppActivityIntent = new Intent(getActivity(), AccessAppActivity.class);
			startActivity(accessAppActivityIntent);
		} else if(position != 0) {
			// Position 0 is the list header
			int nIndexCategorySelected = position - 1;
			Category categorySelected = ((CategoriesListAdapter)getListAdapter())
					.getItem(nIndexCategorySelected);
			
			categoryWizardSelected(categorySelected);
		}
	}

	/**
	 * Reads the chosen category's children from the same shared tree. If there are any, they are
	 * copied into an ArrayList, a type putExtra accepts, and handed to a new wizard screen as
	 * "ChildrenCategories". A category with no children starts the wizard through
	 * FUtils.startWizard.
	 */
	private void categoryWizardSelected(Category categoryWizard) {
		Log.d(TAG, "categoryWizardSelected");
		
		List<Category> listCategoriesWizard = 
			((MyApplication) getActivity().getApplicationContext())
			.getCategoriesTree().getCategoryChildren(categoryWizard.getId());
		
		if(listCategoriesWizard.size()>0) {
			Log.d(TAG,"La categoria selezionata ha figli.");
			
			Intent selectCategoryWizardActivityIntent = new Intent(getActivity(), SelectCategoryWizardActivity.class);
			
			ArrayList<Category> childrenCategories = new ArrayList<Category>(listCategoriesWizard);
			
			selectCategoryWizardActivityIntent.putExtra("ChildrenCategories", childrenCategories);
			
			startActivity(selectCategoryWizardActivityIntent);
		} else {
			Log.d(TAG,"La categoria selezionata NON ha figli.");
			FUtils.startWizard(categoryWizard, getActivity());
		}
	}
}
