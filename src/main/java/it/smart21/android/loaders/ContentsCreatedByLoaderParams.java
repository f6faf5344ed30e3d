/*
 * Holds the parameters for listing content created by a given user, as seen by a requesting user,
 * and produces a configured ContentsSearchCreatedByLoader from them. Unlike the list-based params,
 * the default page size comes from the grid size resource.
 */
package it.smart21.android.loaders;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.ContentsSearchCreatedByLoader;
import it.smart21.android.model.User;

import java.io.Serializable;

public class ContentsCreatedByLoaderParams extends LoaderParams implements Serializable {

	private static final long serialVersionUID = 7372774075272128135L;
	private static final String TAG = "ContentsCreatedByLoaderParams";
	
	private User user;
	
	/**
	 * Starts at page zero with the grid page size. The target user stays null until setUser is
	 * called.
	 */
	public ContentsCreatedByLoaderParams(Context context) {	
		Log.d(TAG, "ContentsCreatedByLoaderParams - constructor");
		setStartPage(0);
		setPageSize(context.getResources().getInteger(R.integer.contentsGrid_size));
	}
	
	/**
	 * user is whose content is searched, while userAsking is who makes the request; the two are
	 * stored in separate fields. currentLocation must be non-null.
	 */
	public ContentsCreatedByLoaderParams(int currPage, int pageSize,
			User user, User userAsking, Location currentLocation) {
		Log.d(TAG, "ContentsCreatedByLoaderParams - constructor");
		setStartPage(currPage);
		setPageSize(pageSize);
		this.user = user;
		setUserAsking(userAsking);
		double [] loc = {currentLocation.getLatitude(), currentLocation.getLongitude()};
		setLocation(loc);
	}
	
	@Override
	public ContentServiceLoader getLoader(Context context, ContentLoaderDelegate delegate) {
		Log.d(TAG, "getLoader");
		ContentsSearchCreatedByLoader contentsTimeLineLoader = new ContentsSearchCreatedByLoader(context);
		contentsTimeLineLoader.setStartPage(getStartPage());
		contentsTimeLineLoader.setPageSize(getPageSize());
		contentsTimeLineLoader.setUser(getUser());
		contentsTimeLineLoader.setCurrentLocation(getLocationObject());
		contentsTimeLineLoader.setUserAsking(getUserAsking());
		// The delegate is set on the DAO of the freshly built loader, so results reach the caller.
		// A new loader is returned on each call.
		contentsTimeLineLoader.getContentDAO().setDelegate(delegate);
		return contentsTimeLineLoader;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}
}
