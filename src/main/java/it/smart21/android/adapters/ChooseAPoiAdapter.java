package it.smart21.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.model.Shop;

import java.util.List;

/**
 *  
 * ChooseAPoiAdapter Custom ArrayAdapter<Shop>
 * the adapter shows the choice rows offered while a place is typed
 * (create a new place, search other places): title and message of each choice  
 *           
 */
public class ChooseAPoiAdapter extends ArrayAdapter<Shop> {

	private int layoutResourceId;

	public ChooseAPoiAdapter(Context context, int layoutResourceId, List<Shop> items) {
		super(context, layoutResourceId, items);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.tv_message);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The choice rows carry their title in the name and their message in the description.
		Shop choice = getItem(position);
		holder.tvTitle.setText(choice.getName());
		holder.tvMessage.setText(choice.getDescription());

		return convertView;
	}

	private class ViewHolder {
		public TextView tvTitle;
		public TextView tvMessage;
	}
}
