/*
 * Builds the rows of a list of FacebookPage entries, choosing one of two layouts for each entry.
 * An entry whose type equals "Section" gets a section header row, and any other entry gets a page
 * row. In both cases the entry's name is written into the row's text view. A new row is inflated
 * on every call, so the recycled view passed in is never reused for a non-null entry.
 */
package it.smart21.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.model.FacebookPage;

import java.util.ArrayList;

public class FacebookPagesAdapter extends ArrayAdapter<FacebookPage> {
	
	private final static String TAG = "FacebookPagesAdapter";

	private LayoutInflater inflater;
	private View myConvertView = null;
	private ArrayList<FacebookPage> items;
	
	/**
	 * costruisce un adapter per le pagine Facebook
	 * 
	 * @param myContext
	 *            context
	 * @param items
	 *            pagine Facebook e sezioni
	 */

	public FacebookPagesAdapter(Context myContext,
			ArrayList<FacebookPage> items) {
		super(myContext, 0, items);
		this.items = items;
		inflater = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * When the entry at this position is null, the incoming convertView is returned as it came.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		this.myConvertView = convertView;
		FacebookPage obj = items.get(position);
		if (obj != null) {
			// getType() is called directly, so every non-null entry must have a non-null type.
			if (obj.getType().equals("Section")) {
				myConvertView = inflater.inflate(R.layout.facebook_page_section, null);
				
				TextView tv_section = (TextView) myConvertView.findViewById(R.id.section_item_title);
				
				if (tv_section != null) {
					tv_section.setText(obj.getName());
				}
			} else {
				myConvertView = inflater.inflate(R.layout.facebook_page, null);
				
				TextView tv_page = (TextView) myConvertView.findViewById(R.id.tv_page);
				
				if (tv_page != null) {
					tv_page.setText(obj.getName());
				}
			}
		}
		return myConvertView;
	}
}
