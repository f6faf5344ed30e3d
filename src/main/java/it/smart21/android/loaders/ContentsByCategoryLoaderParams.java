/*
 * Holds the parameters for a content search filtered by category and by an otype value, and turns
 * them into a configured ContentsSearchByCategoryLoader. Callers build it either from resources,
 * which gives page zero and the list page size, or with an explicit page, size, category,
 * requesting user, location and otype. They then call getLoader to get a loader that carries all
 * of these values and reports to the given delegate.
 */
package it.smart21.android.loaders;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.ContentsSearchByCategoryLoader;
import it.smart21.android.model.User;

import java.io.Serializable;

public class ContentsByCategoryLoaderParams extends LoaderParams implements Serializable {
	private static final long serialVersionUID = 7889557104553439873L;
	private static final String TAG = "ContentsByCategoryLoaderParams";
	
	private String categoryId;
	private String otype;
	
	/**
	 * This constructor sets only paging. The category and otype stay null until the setters supply
	 * them.
	 */
	public ContentsByCategoryLoaderParams(Context context) {	
		Log.d(TAG, "ContentsTimelineLoaderParams - constructor");
		setStartPage(0);
		setPageSize(context.getResources().getInteger(R.integer.contentsList_page_size));
	}
	
	public ContentsByCategoryLoaderParams(int currPage, int pageSize,
			String categoryId, User userAsking, Location currentLocation, String otype) {
		Log.d(TAG, "ContentsyTimelineLoaderParams - constructor");
		setStartPage(currPage);
		this.categoryId = categoryId;
		setPageSize(pageSize);
		setUserAsking(userAsking);
		setOtype(otype);
		// currentLocation must not be null, because its coordinates are read directly. They are
		// stored as a two-element array, latitude first and longitude second.
		double [] loc = {currentLocation.getLatitude(), currentLocation.getLongitude()};
		setLocation(loc);
	}
	
	@Override
	public ContentServiceLoader getLoader(Context context, ContentLoaderDelegate delegate) {
		Log.d(TAG, "getLoader");
		ContentsSearchByCategoryLoader contentsTimeLineLoader = new ContentsSearchByCategoryLoader(context);
		contentsTimeLineLoader.setStartPage(getStartPage());
		contentsTimeLineLoader.setPageSize(getPageSize());
		contentsTimeLineLoader.setCategoryId(getCategoryId());
		contentsTimeLineLoader.setCurrentLocation(getLocationObject());
		contentsTimeLineLoader.setUserAsking(getUserAsking());
		contentsTimeLineLoader.setOtype(getOtype());
		// The delegate is attached to the new loader's DAO before it is returned. Each call builds
		// a fresh loader from the current field values, so changing a setter afterwards does not
		// affect a loader that was already returned.
		contentsTimeLineLoader.getContentDAO().setDelegate(delegate);
		return contentsTimeLineLoader;
	}

	/**
	 * @return the categoryId
	 */
	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * @param categoryId the categoryId to set
	 */
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * @return the otype
	 */
	public String getOtype() {
		return otype;
	}

	/**
	 * @param otype the otype to set
	 */
	public void setOtype(String otype) {
		this.otype = otype;
	}
}
