package it.smart21.android.model;

import android.location.Location;

/**
 * Holds paging, user and location state for subclasses that load and cancel shops. Each subclass
 * owns its ShopDAO.
 */
public abstract class ShopServiceLoader {

	/**
	 * Until set, both paging values are 0 and the other fields are null.
	 */
	private int startPage;
	private int pageSize;
	private User userAsking;
	private Location currentLocation;

	public abstract void loadShops();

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

	public User getUserAsking() {
		return userAsking;
	}

	public void setUserAsking(User userAsking) {
		this.userAsking = userAsking;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

}
