/*
 * Shows search result contents as grid cells with an image, title, distance and formatted end
 * price. getView stores the recycled cell in the myConvertView field. getViewHolder inflates
 * content_grid_extended_item into that field when it is null and returns the holder from its tag.
 * initViewHolder then fills the texts and loads the image through the same field, so the three
 * must run in that order. addContent appends a batch of results after the current items.
 */
package it.smart21.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.model.Content;

import java.text.DecimalFormat;
import java.util.List;

/**
 *  
 * ContentsGridExtendedAdapter Custom ArrayAdapter<Content>
 * the adapter is in charge of enumerate the search contents  
 */
public class ContentsGridExtendedAdapter extends ArrayAdapter<Content> {
	private static final String TAG = "ContentsGridExtendedAdapter";
	
    /**
     * Shared by getView and both helpers during one call; each call overwrites it.
     */
    private View myConvertView = null;

	public ContentsGridExtendedAdapter(Context context, int textViewResourceId, List<Content> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Log.d(TAG, "getView: position=" + position  + "  -  convertView=" + convertView); 
		
		// set global variable myConvertView - the usage is for aquery image
		myConvertView = convertView;
		
        // Get the ViewHolder
		ViewHolder holder = getViewHolder();
		
		// Init the ViewHolder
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
		        
		        myConvertView = layoutInflater.inflate(R.layout.content_grid_extended_item, null);
		        
		        holder = new ViewHolder();
		        
		        holder.ivContent = (ImageView)myConvertView.findViewById(R.id.iv_content);
		        holder.tvDescription = (TextView)myConvertView.findViewById(R.id.tv_description);
		        holder.tvDistance = (TextView)myConvertView.findViewById(R.id.tv_distance);
		        holder.tvEndPrice = (TextView)myConvertView.findViewById(R.id.tv_end_price);
		        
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
	    Content content;
	    
		content = getItem(position);		
		// A null item is skipped, leaving whatever the recycled cell showed before.
		if (content != null){
		    holder.ivContent.setTag(content.getImageURL()); 
		    holder.tvDescription.setText(content.getTitle());
		    holder.tvDistance.setText(content.getDistance());
		    
		    // End price may be missing or not a number
		    try {
		    	// A null price throws NullPointerException and a non-numeric one
		    	// NumberFormatException; both are caught and the price is hidden with INVISIBLE,
		    	// which keeps its space in the layout.
		    	double d_end_price = Double.parseDouble(content.getEndPrice());
			// Formats with grouping and two decimals, e.g. 1234.5 becomes € 1,234.50 where the
			// default locale groups with a comma and uses a point for decimals.
			DecimalFormat formatter = new DecimalFormat("€ #,###.00");
			String s_end_price = formatter.format(d_end_price);
			holder.tvEndPrice.setText(s_end_price);
			holder.tvEndPrice.setVisibility(View.VISIBLE);
			
		    } catch (Exception e) {
        		holder.tvEndPrice.setVisibility(View.INVISIBLE);
		    }
		    
		    /* set Image view size base on device resolution (x2) */
			int Dwidth   = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.90 / 2);
			int Dheight = Dwidth;
			
			Log.d(TAG, "DImage - Dheigth=" + Dheight + "  -  Dwidth=" + Dwidth);
			
			holder.ivContent.getLayoutParams().height = Dheight;

			String contentImageUrl = content.getImageURL() + "&h=" + Dheight + "&w=" + Dwidth;
			
		   	Log.d(TAG, contentImageUrl);
		
	  		AQuery aq = new AQuery(myConvertView);
	  		// The image is loaded with AQuery's memory cache on and its file cache off.
	  		aq.id(R.id.iv_content).image(contentImageUrl, true, false, 0, 0);
		}
        
    }
	
	/**
	 * addContent
	 * @param List<Content> contents
	 */
	public void addContent(List<Content> contents){
		
		Log.d(TAG, "addContent: adding n°" + contents.size() + " content");
		
		for (int i = 0; i < contents.size(); i++) {
		    Content content = contents.get(i);
		    add(content);
		}
	}
	
	private class ViewHolder {
        public ImageView 	ivContent;
        public TextView     tvDescription;
        public TextView	    tvDistance;
        public TextView     tvEndPrice;
    }
}
