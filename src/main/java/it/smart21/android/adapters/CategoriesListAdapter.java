package it.smart21.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.model.Category;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * CategoriesListAdapter    
 * This adapter is used to list the categories using BaseAdapter
 * 
 * In CategoriesListAdapter, view holder pattern are used within the getView() method.
 * The ViewHolderItem class is used to hold references to the views of each item. 
 */

public class CategoriesListAdapter extends BaseAdapter {
  	
	private static final String TAG = "CategoriesListAdapter";
	
	protected List<Category> categories;
	private int layoutResourceId;
	private Context context;
	private LayoutInflater inflater;
	private String listFor;
	
	
	/**
	 * The adapter keeps its own filtered list, built once here. Later changes to the caller's list
	 * do not show up, and a null list throws.
	 */
	public CategoriesListAdapter(Context context, List<Category> categories, int layoutResourceId, String listFor){
		Log.d(TAG, "CategoriesListAdapter");
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		// get the specific categories list depending on visibility and listFor parameter
		this.categories = getCategoriesList(categories, listFor);
		
		this.layoutResourceId = layoutResourceId;
		this.listFor = listFor;
	}
	
	
   /**
	* getCategoriesList
	* Get categories list depends on visibility and listFor
	* @param categories
	* @param listFor 
	* @return categories
	* 
	*   search list: visibility 10 and 30
	*   wizard list: visibility 20 and 30
	* 
	*/
	private List<Category> getCategoriesList(List<Category> categories, String listFor){
	    // Only the two exact listFor strings select anything. Any other value, including null,
	    // gives an empty list. Input order is kept, and visibility 30 qualifies in both modes.
	    List<Category>  filtred = new ArrayList<Category>();
	    
    	    for (Category category: categories) {
		if ("CATEGORY_VISIBILITY_SEARCH".equals(listFor)) {
		    switch (category.getVisibility()){
		        case FUtils.CATEGORY_VISIBILITY_SEARCH_ONLY:
		        case FUtils.CATEGORY_VISIBILITY_ALL:
		        	    filtred.add(category);
		        	    break;
		    }
		}
		else if ("CATEGORY_VISIBILITY_WIZARD".equals(listFor)) {
		    switch (category.getVisibility()){
		        case FUtils.CATEGORY_VISIBILITY_WIZARD_ONLY:
		        case FUtils.CATEGORY_VISIBILITY_ALL:
		        	    filtred.add(category);
		        	    break;
		    }
		}
	    }
	    
	    return filtred;
	}
	
	
	@Override
	public int getCount() {
		return categories.size();
	}
	
	@Override
	public Category getItem(int position){
		return categories.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// Ids are positions in the filtered list, not category ids.
		return position;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolderItem holder = null;
		
		if (convertView == null) {
			// The parent is passed with attachToRoot false, so the root's layout params from XML
			// apply and the ListView still attaches the row itself.
			convertView = inflater.inflate(layoutResourceId, parent, false);	        
			holder = new ViewHolderItem();	        
			holder.tvLabel = (TextView) convertView.findViewById(R.id.tv_category_label);	        
		        convertView.setTag(holder);		        
		} 
		else {
			holder = (ViewHolderItem)convertView.getTag();
		}
		    
		Category category = getItem(position);		
		// A null entry leaves the recycled row showing whatever it was last bound to.
		if (category != null){
		    holder.tvLabel.setText(category.getLabel());
		     
		    String imageCategory_url = 
		        context.getResources().getString(R.string.service_host) +
		        "/imagerepo/service/images/search?url=/" +
		        context.getResources().getString(R.string.tenant) +
		        "/category" + category.getId() + "/icon.png";
		    	
		    AQuery aq = new AQuery(convertView);
		    // AQuery caches in memory only.
		    aq.id(R.id.iv_category).image(imageCategory_url, true, false);
		}
		
		return convertView;
	}
	
	
	private static class ViewHolderItem {
	    public TextView tvLabel;
	}
}
