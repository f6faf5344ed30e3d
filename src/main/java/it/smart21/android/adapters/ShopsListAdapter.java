/*
 * Binds places to list rows showing the name, the formatted address and the distance from the
 * device's current location. getView inflates a row only when no recycled view is passed, and
 * keeps the row's TextViews in a ViewHolder tag so recycled rows skip findViewById. getDistance
 * reads the location held by MyApplication and parses the shop's lat/lon strings, returning null
 * whenever the distance cannot be computed so that the row hides it. addShops appends a page of
 * places through ArrayAdapter.addAll.
 */
package it.smart21.android.adapters;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.model.Shop;
import it.smart21.android.utils.MyApplication;

import java.util.List;
import java.util.Locale;

/**
 *  
 * ShopsListAdapter Custom ArrayAdapter<Shop>
 * the adapter is in charge of enumerate the places (name and address)  
 *           
 */
public class ShopsListAdapter extends ArrayAdapter<Shop> {

	private static final String TAG = "ShopsListAdapter";

	/**
	 * Row layout; it must contain tv_shop_name, tv_shop_formatted_address and tv_shop_distance, or
	 * the ViewHolder fields end up null.
	 */
	private int layoutResourceId;

	public ShopsListAdapter(Context context, int layoutResourceId, List<Shop> shops) {
		super(context, layoutResourceId, shops);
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
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_shop_name);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_shop_formatted_address);
			holder.tvDistance = (TextView) convertView.findViewById(R.id.tv_shop_distance);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		Shop shop = getItem(position);
		holder.tvName.setText(shop.getName());
		holder.tvAddress.setText(shop.getFormatted_address());

		// Distance from the current position, shown only when both positions are known.
		String distance = getDistance(shop);
		if (distance != null) {
			holder.tvDistance.setText(distance);
			holder.tvDistance.setVisibility(View.VISIBLE);
		} else {
			// Hiding is needed because rows are recycled: without it a row would keep the previous
			// shop's distance text.
			holder.tvDistance.setVisibility(View.GONE);
		}

		return convertView;
	}

	private String getDistance(Shop shop) {
		Location currentLocation = MyApplication.getInstance().getCurrentLocation();
		if (currentLocation == null) {
			return null;
		}
		// parseDouble throws NullPointerException on a null coordinate and NumberFormatException
		// on bad text; both are caught below.
		try {
			float[] results = new float[1];
			Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
					Double.parseDouble(shop.getLat()), Double.parseDouble(shop.getLon()), results);
			// distanceBetween stores metres in results[0]; for example 2345 m becomes "2.3 km",
			// with the decimal separator of the default locale.
			return String.format(Locale.getDefault(), "%.1f km", results[0] / 1000);
		} catch (Exception e) {
			// Missing or malformed coordinates
			return null;
		}
	}

	/**
	 * Appends a page of places to the list.
	 */
	public void addShops(List<Shop> shops) {
		// shops must not be null, since size() is called before adding.
		Log.d(TAG, "addShops: adding n°" + shops.size() + " shops");
		addAll(shops);
	}

	private class ViewHolder {
		public TextView tvName;
		public TextView tvAddress;
		public TextView tvDistance;
	}
}
