/*
 * Turns each Abuse in the list into a row that shows only its description. getView inflates the
 * abuse_list_item layout when the list offers no recycled row. It keeps the description TextView
 * in a ViewHolder stored as the row's tag, and on later calls reads that holder back so only the
 * text is replaced.
 */
package it.smart21.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.model.Abuse;

import java.util.List;

/**
 *  
 * AbuseListAdapter Custom ArrayAdapter<Abuse>
 * the adapter is in charge of enumerate list of abuses  
 *           
 */
public class AbuseListAdapter extends ArrayAdapter<Abuse> {
  	
	private static final String TAG = "AbuseListAdapter";
	
	/**
	 * The resource id is handed to ArrayAdapter unchanged; getView inflates its own layout instead
	 * of using it.
	 */
	public AbuseListAdapter(Context context, int textViewResourceId, List<Abuse> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Log.d(TAG, "getView: position=" + position  + "  -  convertView=" + convertView); 
		
		ViewHolder holder = null;
		Abuse abuse;
		
		if (convertView == null) {
		        LayoutInflater layoutInflater = (LayoutInflater)getContext()
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = layoutInflater.inflate(R.layout.abuse_list_item, null);
		        holder = new ViewHolder();
		        holder.tv_abuse_description = (TextView)convertView.findViewById(R.id.tv_abuse_description);
		        convertView.setTag(holder);
		    } 
		    else {
		        holder = (ViewHolder)convertView.getTag();
		    }
		
		    // getItem must return a non-null Abuse here, since its description is read directly.
		    abuse = getItem(position);
		    holder.tv_abuse_description.setText(abuse.getDescription());
		    
		return convertView;
	}
	
	private class ViewHolder {
        public TextView    tv_abuse_description;
    }
}
