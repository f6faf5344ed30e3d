/*
 * Builds the sidebar menu rows from a list of MenuItem entries, choosing a layout from each item's
 * type string. Section items become headers that do not react to clicks. USER_PROFILE becomes
 * either a row with the logged-in user's name and photo or a not-logged row. Web-view, browser and
 * function items share one simple titled row, and ADD_ITEM gets its own row. Each call inflates a
 * fresh row, passing the parent for layout parameters without attaching to it.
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
import com.androidquery.callback.ImageOptions;

import it.smart21.android.R;
import it.smart21.android.listview.util.MenuItem;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.ServiceUtil;

import java.util.ArrayList;

/**
 * la seguente classe è un adapter che costruisce la view della sidebar o del menu
 * 
 * 
 */
public class MenuItemsAdapter extends ArrayAdapter<MenuItem> {

	private final static String TAG = "MenuItemsAdapter";
	private LayoutInflater inflater;
	private View myConvertView = null;
	private ArrayList<MenuItem> items;

	/**
	 * costruisce un adapter per la sidebar
	 * 
	 * @param myContext
	 *            context
	 * @param items
	 *            oggetti del menu items
	 */
	public MenuItemsAdapter(Context myContext, ArrayList<MenuItem> items) {
		super(myContext, 0, items);
		this.items = items;
		inflater = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.d(TAG, "MenuItemsAdapter");
	}

	/**
	 * @param position
	 *            posizione dell'elemento
	 * @param convertView
	 *            view che verrà convertita
	 * @param parent
	 *            view parent
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled view is the result only when the item is null or its type matches none of
		// the branches below. The branches are separate ifs, but the type strings all differ, so
		// at most one of them runs.
		this.myConvertView = convertView;
		MenuItem obj = items.get(position);
		if (obj != null) {
			if (obj.getType().equals("SECTION")) {
				myConvertView = inflater.inflate(R.layout.menu_item_section,
						parent, false);
				// The header row's click and long-click listeners are cleared and long-click is
				// disabled, so the header does not respond like a selectable entry.
				myConvertView.setOnClickListener(null);
				myConvertView.setOnLongClickListener(null);
				myConvertView.setLongClickable(false);
				final TextView title = (TextView) myConvertView
						.findViewById(R.id.menu_item_title);
				title.setText(obj.getTitle());
			}
			if (obj.getType().equals("USER_PROFILE")) {
				// The login state is checked each time the row is built, so the same USER_PROFILE
				// item can show either layout depending on when it is drawn.
				if (FUtils.isUserLogged(getContext())) {
					String username = FUtils.getUserLogged(getContext())
							.getUsername();
					myConvertView = inflater.inflate(
							R.layout.menu_item_user_profile,
							parent, false);

					TextView tv_user = (TextView) myConvertView
							.findViewById(R.id.tv_user);
					if (tv_user != null) {
						tv_user.setText(username);
					}
					
					String host = ServiceUtil.serviceHost(getContext());
					// With service host H and user name U, the photo address is "H/users/U/photo".
					String imageUrl = String.format("%s/users/%s/photo", host, username);
					AQuery aq = new AQuery(myConvertView); 
					ImageOptions options = new ImageOptions();
					// Memory and file caching are both turned off, so the photo is fetched again
					// from the host every time this row is built.
					options.memCache = false;
					options.fileCache = false;
					aq.id(R.id.iv_user).image(imageUrl, options);
				} else {
					// When no user is logged in, the row gets a fixed layout and no name or photo
					// is set on it.
					myConvertView = inflater.inflate(
							R.layout.menu_item_user_not_logged, parent, false);
				}
			}
			// ITEM_WEBVIEW_URL, ITEM_BROWSER_URL and ITEM_FUNCTION all use the same simple layout
			// with only the title filled in, so their rows look the same here.
			if (obj.getType().equals("ITEM_WEBVIEW_URL")) {
				myConvertView = inflater.inflate(R.layout.menu_item_simple,
						parent, false);
				final TextView title = (TextView) myConvertView
						.findViewById(R.id.menu_item_title);
				
				if (title != null) {
					title.setText(obj.getTitle());
				}
				
			}
			if (obj.getType().equals("ITEM_BROWSER_URL")) {
				myConvertView = inflater.inflate(R.layout.menu_item_simple,
						parent, false);
				final TextView title = (TextView) myConvertView
						.findViewById(R.id.menu_item_title);
				
				if (title != null) {
					title.setText(obj.getTitle());
				}
				
			}
			if (obj.getType().equals("ADD_ITEM")) {
				myConvertView = inflater.inflate(R.layout.menu_item_add, parent,
						false);
				final TextView title = (TextView) myConvertView
						.findViewById(R.id.menu_item_title);
				
				if (title != null) {
					title.setText(obj.getTitle());
				}
			}
			if (obj.getType().equals("ITEM_FUNCTION")) {
				myConvertView = inflater.inflate(R.layout.menu_item_simple,
						parent, false);
				final TextView title = (TextView) myConvertView
						.findViewById(R.id.menu_item_title);
				
				if (title != null) {
					title.setText(obj.getTitle());
				}
				
			}
		}
		return myConvertView;
	}

}
