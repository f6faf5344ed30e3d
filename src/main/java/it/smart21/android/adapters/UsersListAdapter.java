/*
 * Binds users to list rows with username, full name and photo. Rows are inflated only when no
 * recycled view is passed, with the two TextViews kept in a ViewHolder tag. The photo URL is built
 * from the username by FUtils and loaded through AQuery each time a row is bound, so a recycled
 * row is pointed at the new user's image. addUsers appends a page of users through
 * ArrayAdapter.addAll.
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
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

import java.util.List;

/**
 *  
 * UsersListAdapter Custom ArrayAdapter<User>
 * the adapter is in charge of enumerate users (photo, username, full name)  
 *           
 */
public class UsersListAdapter extends ArrayAdapter<User> {

	private static final String TAG = "UsersListAdapter";

	/**
	 * Row layout; it must contain tv_username, tv_fullname and the iv_photo ImageView.
	 */
	private int layoutResourceId;

	public UsersListAdapter(Context context, int layoutResourceId, List<User> users) {
		super(context, layoutResourceId, users);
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
			holder.tvUsername = (TextView) convertView.findViewById(R.id.tv_username);
			holder.tvFullName = (TextView) convertView.findViewById(R.id.tv_fullname);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		User user = getItem(position);
		holder.tvUsername.setText(user.getUsername());
		holder.tvFullName.setText(user.getFullName());

		// The photo is loaded from the user image service, cached in memory only.
		String imgUserUrl = FUtils.getPathUserPhoto(user.getUsername(), getContext());
		// The AQuery is built on this row's view so that id(R.id.iv_photo) finds the ImageView
		// inside this row, not one elsewhere in the list.
		AQuery aq = new AQuery(convertView);
		// A target width of 0 keeps the downloaded size; there is no fallback image, preset bitmap
		// or animation.
		aq.id(R.id.iv_photo).image(imgUserUrl, true, false, 0, 0, null, 0, 1.0F);

		return convertView;
	}

	/**
	 * Appends a page of users to the list.
	 */
	public void addUsers(List<User> users) {
		// users must not be null, since size() is called before adding.
		Log.d(TAG, "addUsers: adding n°" + users.size() + " users");
		addAll(users);
	}

	private class ViewHolder {
		public TextView tvUsername;
		public TextView tvFullName;
	}
}
