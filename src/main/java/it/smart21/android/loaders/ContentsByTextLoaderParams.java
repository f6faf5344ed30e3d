/*
 * Keeps a free-text search's values in serializable form. The constructor stores paging and the
 * asking user in the base class, and stores the location only when one is given, as a latitude and
 * longitude pair. Each call to getLoader copies these values onto a new search loader.
 */
package it.smart21.android.loaders;

import android.content.Context;
import android.location.Location;

import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.ContentsSearchByTextLoader;
import it.smart21.android.model.User;

import java.io.Serializable;

/**
 * Serializable query values of a free-text content search, turned into a
 * ContentsSearchByTextLoader by getLoader.
 */
public class ContentsByTextLoaderParams extends LoaderParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private String searchText;

	public ContentsByTextLoaderParams(String searchText, int currPage, int pageSize, User userAsking, Location currentLocation) {
		this.searchText = searchText;
		setStartPage(currPage);
		setPageSize(pageSize);
		setUserAsking(userAsking);
		// With a null location nothing is stored, so getLocationObject returns null and the loader
		// gets no location.
		if (currentLocation != null) {
			double[] loc = {currentLocation.getLatitude(), currentLocation.getLongitude()};
			setLocation(loc);
		}
	}

	@Override
	public ContentServiceLoader getLoader(Context context, ContentLoaderDelegate delegate) {
		// A new loader is built on each call, so one params object can drive several loads.
		ContentsSearchByTextLoader loader = new ContentsSearchByTextLoader(context, delegate);
		loader.setSearchText(searchText);
		loader.setStartPage(getStartPage());
		loader.setPageSize(getPageSize());
		loader.setCurrentLocation(getLocationObject());
		loader.setUserAsking(getUserAsking());
		return loader;
	}
}
