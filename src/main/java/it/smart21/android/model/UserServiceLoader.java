package it.smart21.android.model;

import android.location.Location;

/**
 * Holds paging and location state for subclasses that load and cancel users. Each subclass owns
 * its UserDAO.
 */
public abstract class UserServiceLoader {

	/**
	 * Until set, both paging values are 0 and the location is null.
	 */
	private int startPage;
	private int pageSize;
	private Location currentLocation;

	public abstract void loadUsers();

	public abstract void cancelOperation();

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

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

}
