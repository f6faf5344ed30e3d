/*
 * Fills grid cells with a category's label and an icon loaded from the image service. getView
 * stores the recycled cell in the myConvertView field. getViewHolder inflates category_grid_item
 * into that field when it is null and returns the holder kept in its tag, and initViewHolder sets
 * the label and loads the icon into the same view. Because the three steps share that field, they
 * must run in this order within one call.
 */
package it.smart21.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.model.Category;

import java.util.List;

/**
 *  
 * CategoriesGridAdapter Custom ArrayAdapter<Category>
 * the adapter is in charge of enumerate categories by a grid view   
 *           
 */
public class CategoriesGridAdapter extends ArrayAdapter<Category> {
	private static final String TAG = "CategoriesGridAdapter";
	
	/**
	 * Holds the cell being built by the current getView call; each call overwrites it before the
	 * helpers read it.
	 */
	private View myConvertView = null;
	
	public CategoriesGridAdapter(Context context, int textViewResourceId, List<Category> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Log.d(TAG, "getView: position=" + position  + "  -  convertView=" + convertView); 
		
		myConvertView = convertView;
		
		ViewHolder holder = getViewHolder();
		
		initViewHolder(holder, position);
		
		return myConvertView;
	}
	
	
   /**
	* getViewHolder
	* get holder for this view
	*/
	private ViewHolder getViewHolder(){
	   ViewHolder holder = null;
	   
	    if (myConvertView == null) {
		        LayoutInflater layoutInflater = (LayoutInflater)getContext()
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        
		        myConvertView = layoutInflater.inflate(R.layout.category_grid_item, null);
		        
		        holder = new ViewHolder();
		        
		        holder.tv_label = (TextView)myConvertView.findViewById(R.id.tv_label);
		        myConvertView.setTag(holder);
		    } 
		else {
			holder = (ViewHolder)myConvertView.getTag();
		}
		
		return holder;
	}
	
	/**
	 * initViewHolder
	 * initialize the holder
	 * @param holder
	 * @param position
	 */
	private void initViewHolder(ViewHolder holder, int position) {
	    Category category;
	    
		category = getItem(position);
		
		holder.tv_label.setText(category.getLabel());
		
		// The icon URL joins the service_host string, the image search path, the tenant string and
		// the category id, e.g. id 7 ends in /category7/icon.png.
		String imageCategory_url = getContext().getResources().getString(R.string.service_host) +
		                "/imagerepo/service/images/search?url=/" +
		                getContext().getResources().getString(R.string.tenant) +
		                "/category" + category.getId() + "/icon.png";
		    	
		AQuery aq = new AQuery(myConvertView);
		// The icon is loaded through AQuery with its memory cache on and its file cache off, into
		// the iv_category view of this cell.
		aq.id(R.id.iv_category).image(imageCategory_url, true, false, 0, 0);

    }
	
	
	private class ViewHolder {
        public TextView    tv_label;
    }
}
