/*
 * Loads one content by id through ContentDAO.searchById, passing the stored id, a location and the
 * asking user; no paging values are sent. Set the id and location before loadContents, or null
 * goes through.
 */
package it.smart21.android.model;

import android.content.Context;
import android.location.Location;
import android.util.Log;

public class ContentsSearchByIdLoader extends ContentServiceLoader {

	private static final String TAG = "ContentsSearchByIdLoader";
	private String contentId;
	private Location currentLocation;
	
	public ContentsSearchByIdLoader(Context context) {
		setContentDAO(new ContentDAO(context));
	}

	@Override
	public void loadContents() {
		Log.d(TAG, "loadContents");
		getContentDAO().searchById(getContentId(), getCurrentLocation(), getUserAsking());
	}
	
	@Override
	public void cancelOperation() {
		getContentDAO().cancelOperation();
	}

	/**
	 * Overrides the inherited accessors so the location lives in this class's own field, and
	 * loadContents reads it through this getter.
	 */
	@Override
	public Location getCurrentLocation() {
		return currentLocation;
	}
	
	@Override
	public void setCurrentLocation(Location location) {
		this.currentLocation = location;
	}
	
	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	
}
