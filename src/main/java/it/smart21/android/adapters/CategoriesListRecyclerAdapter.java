/*
 * Shows a filtered list of categories in a RecyclerView and reports taps on a row to a callback.
 * The constructor keeps only the categories whose visibility fits the listFor mode, and that
 * filtered list backs the item count, getItem and binding. onCreateViewHolder inflates the row
 * layout given to the constructor, and the ViewHolder looks up the label and icon views once.
 * onBindViewHolder then fills them for each position, loads the icon from the image service and
 * sets the row's click listener.
 */
package it.smart21.android.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.model.Category;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * CategoriesListRecyclerAdapter
 * RecyclerView adapter listing the categories; a click on a row is passed to the callback.
 */

public class CategoriesListRecyclerAdapter extends RecyclerView.Adapter<CategoriesListRecyclerAdapter.ViewHolder> {

	protected List<Category> categories;
	private @LayoutRes int rowLayout;
	private Context context;
	private String listFor;
	/**
	 * Receives the bound category and its position when a row is tapped.
	 */
	private OnRecyclerViewItemClickListener<Category> callback;

	public CategoriesListRecyclerAdapter(Context context, OnRecyclerViewItemClickListener<Category> callback, List<Category> categories, @LayoutRes int rowLayout, String listFor){
		this.context = context;
		this.callback = callback;
		
		// get the specific categories list depending on visibility and listFor parameter
		this.categories = getCategoriesList(categories, listFor);
		
		this.rowLayout = rowLayout;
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
	    // Builds a new list, so the caller's list is not modified; that list must not be null, as
	    // it is iterated directly.
	    List<Category>  filtred = new ArrayList<Category>();
	    
    	    for (Category category: categories) {
		// Search mode keeps the SEARCH_ONLY and ALL visibilities, wizard mode keeps WIZARD_ONLY
		// and ALL; any other listFor, null included, adds nothing and leaves the adapter empty.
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
	public int getItemCount() {
		return categories.size();
	}
	
	public Category getItem(int position){
		return categories.get(position);
	}
	
	@Override
	public long getItemId(int position){
		// Ids equal positions, so an id is not tied to a particular category.
		return position;
	}

    	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
		return new ViewHolder(view);
	}

 
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		
		final Category category = getItem(position);
		
		// A null item leaves the row's views and listener as an earlier bind set them.
		if (category != null){
		    holder.tvLabel.setText(category.getLabel());
		     
		    String imageCategory_url = 
		        context.getResources().getString(R.string.service_host) +
		        "/imagerepo/service/images/search?url=/" +
		        context.getResources().getString(R.string.tenant) +
		        "/category" + category.getId() + "/icon.png";
		    
		    // AQuery targets the holder's ImageView directly, with its memory cache on and its
		    // file cache off.
		    AQuery aq = new AQuery(context);
		    aq.id(holder.ivCategory).image(imageCategory_url, true, false);
		    
			// The listener is replaced on each bind so it captures this row's current category and
			// position.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			        callback.onRecyclerItemClicked(category, position);
			    }
			});
		}
	}
	

    	public class ViewHolder extends RecyclerView.ViewHolder {
		private final TextView  tvLabel;
		private final ImageView ivCategory;

		public ViewHolder(View itemView) {
			super(itemView);
			tvLabel = (TextView) itemView.findViewById(R.id.tv_category_label);
			ivCategory = (ImageView) itemView.findViewById(R.id.iv_category);
		}
	}
}
