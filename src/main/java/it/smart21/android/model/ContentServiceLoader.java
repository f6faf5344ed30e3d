/*
 * Abstract holder for the paging, DAO, user and location settings a content loader needs;
 * loadContents and cancelOperation are left to subclasses. The fields are plain properties with no
 * checks, so startPage and pageSize default to 0 and the other fields to null until set.
 */
package it.smart21.android.model;

import android.location.Location;

public abstract class ContentServiceLoader {

	private int startPage;
	private int pageSize;
	private ContentDAO contentDAO;
	private User userAsking;
	private Location currentLocation;

	public abstract void loadContents();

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

	public ContentDAO getContentDAO() {
		return contentDAO;
	}

	public void setContentDAO(ContentDAO contentDAO) {
		this.contentDAO = contentDAO;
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
