/*
 * Shows search result contents as square image cells in a grid. getView reuses the ViewHolder kept
 * in a recycled cell's tag, or inflates content_grid_item and creates one. It sizes the image view
 * from the screen width and column count and loads the content image at that size; an item with id
 * "loadMore" gets the placeholder drawable instead. addContent appends a batch of results after
 * the items already shown.
 */
package it.smart21.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.model.Content;

import java.util.List;

/**
 *  
 * ContentsGridAdapter Custom ArrayAdapter<Content>
 * the adapter is in charge of enumerate contents that have been retrieved from the search   
 *           
 */
public class ContentsGridAdapter extends ArrayAdapter<Content> {
	private static final String TAG = "ContentsGridAdapter";

	public ContentsGridAdapter(Context context, int textViewResourceId, List<Content> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		Content content;
		
		if (convertView == null) {
		    LayoutInflater layoutInflater = (LayoutInflater)getContext()
		    		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    convertView = layoutInflater.inflate(R.layout.content_grid_item, null);
		    holder = new ViewHolder();
		    holder.contentImage = (ImageView)convertView.findViewById(R.id.iv_content);
		    convertView.setTag(holder);
		} 
		else {
		    holder = (ViewHolder)convertView.getTag();
		}

		
		content = getItem(position);
		// The image view's tag holds the image URL without the size parameters added below.
		holder.contentImage.setTag(content.getImageURL()); 
		
		/* set Image view size base on device resolution */
		int numColumns = getContext().getResources().getInteger(R.integer.contentsGrid_numColumns);
		
		int device_px_width    = getContext().getResources().getDisplayMetrics().widthPixels;
		// The cell side is 80% of the screen width split across the columns, e.g. 1080 px with 3
		// columns gives 1080 * 0.80 / 3 = 288 px, used for both width and height.
		int image_px_width     = (int) (device_px_width * 0.80 / numColumns);
		int image_px_height    = image_px_width;
		
		Log.d(TAG, "Image - heigth=" + image_px_height + "  -  width=" + image_px_width);
		
		holder.contentImage.getLayoutParams().width = image_px_width;
		holder.contentImage.getLayoutParams().height= image_px_height;
		
		// The computed size is appended as h and w parameters, e.g. ...&h=288&w=288.
		String contentImageUrl = content.getImageURL() + "&h=" + 
		                                 image_px_height + "&w=" + image_px_width;
		
		Log.d(TAG, contentImageUrl);
		
		// The id must not be null here; the loadMore item never starts a download and shows the
		// placeholder directly.
		if (!content.getId().equals("loadMore")) {
		    AQuery aq = new AQuery(convertView);
	        aq.id(R.id.iv_content).image(contentImageUrl, true, false, 0, R.drawable.placeholder_no_image);	
		} else {
		    holder.contentImage.setImageResource(R.drawable.placeholder_no_image);
		}
		
		return convertView;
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
        public ImageView contentImage;
    }
}
