package it.smart21.android.loaders;

import android.content.Context;
import android.location.Location;

import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.User;

import java.io.Serializable;

/**
 * Serializable description of a contents query: paging, asking user and location. The location
 * is kept as {latitude, longitude}, since Location is not Serializable. Each subclass turns it
 * into its loader with getLoader.
 */
public abstract class LoaderParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private int startPage;
	private int pageSize;
	private User userAsking;
	private double[] location;

	public abstract ContentServiceLoader getLoader(Context context, ContentLoaderDelegate delegate);

	public int getStartPage() {
		return startPage;
	}

	public void setStartPage(int startPage) {
		this.startPage = startPage;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public User getUserAsking() {
		return userAsking;
	}

	public void setUserAsking(User userAsking) {
		this.userAsking = userAsking;
	}

	public void setLocation(double[] location) {
		this.location = location;
	}

	/**
	 * The stored coordinates as a Location; null while no location is set.
	 */
	public Location getLocationObject() {
		if (location == null || location.length < 2) {
			return null;
		}
		Location loc = new Location("LoaderParams");
		loc.setLatitude(location[0]);
		loc.setLongitude(location[1]);
		return loc;
	}

}
