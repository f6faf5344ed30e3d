/*
 * Holds the parameters for a general, unfiltered content listing, and turns them into a
 * ContentsLoader carrying the page, page size, location and requesting user. It is created either
 * from resources, with page zero and the list page size, or with explicit values.
 */
package it.smart21.android.loaders;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.ContentsLoader;
import it.smart21.android.model.User;

import java.io.Serializable;

public class ContentsLoaderParams extends LoaderParams implements Serializable {

	private static final long serialVersionUID = -406076863665346817L;
	private static final String TAG = "ContentsLoaderParams";
	
	/**
	 * Sets only the start page and the page size, which is read from the list page size resource.
	 */
	public ContentsLoaderParams(Context context) {	
		Log.d(TAG, "ContentsLoaderParams - constructor");
		setStartPage(0);
		setPageSize(context.getResources().getInteger(R.integer.contentsList_page_size));
	}
	
	public ContentsLoaderParams(int currPage, int pageSize, User userAsking, Location currentLocation) {
		Log.d(TAG, "ContentsLoaderParams - constructor");
		setStartPage(currPage);
		setPageSize(pageSize);
		setUserAsking(userAsking);
		// currentLocation must be non-null. Its latitude and longitude are kept as a two-element
		// array in that order.
		double [] loc = {currentLocation.getLatitude(), currentLocation.getLongitude()};
		setLocation(loc);
	}
	
	@Override
	public ContentServiceLoader getLoader(Context context, ContentLoaderDelegate delegate) {
		Log.d(TAG, "getLoader");
		ContentsLoader contentsTimeLineLoader = new ContentsLoader(context);
		contentsTimeLineLoader.setStartPage(getStartPage());
		contentsTimeLineLoader.setPageSize(getPageSize());
		contentsTimeLineLoader.setCurrentLocation(getLocationObject());
		contentsTimeLineLoader.setUserAsking(getUserAsking());
		// The delegate goes onto the loader's DAO before the loader is returned. Every call
		// constructs a new ContentsLoader.
		contentsTimeLineLoader.getContentDAO().setDelegate(delegate);
		return contentsTimeLineLoader;
	}
	
}
