/*
 * Holds the parameters for a content search scoped to one shop, and turns them into a configured
 * ContentsSearchByShopLoader. Callers build it from resources, which gives page zero and the list
 * page size, or with an explicit page, size, shop id, shop name, requesting user and location.
 * getLoader copies the page, size, shop id, location and user onto a new loader and wires in the
 * delegate.
 */
package it.smart21.android.loaders;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.ContentsSearchByShopLoader;
import it.smart21.android.model.User;

import java.io.Serializable;

public class ContentsByShopLoaderParams extends LoaderParams implements Serializable {

	private static final long serialVersionUID = 4248530695879012535L;
	private static final String TAG = "ContentsByShopLoaderParams";
	
	private String shopId;
	private String shopName;
	
	/**
	 * Sets only paging, so shopId and shopName remain null until the setters are called.
	 */
	public ContentsByShopLoaderParams(Context context) {	
		Log.d(TAG, "ContentsByShopLoaderParams - constructor");
		setStartPage(0);
		setPageSize(context.getResources().getInteger(R.integer.contentsList_page_size));
	}
	
	public ContentsByShopLoaderParams(int currPage, int pageSize,
			String shopId, String shopName, User userAsking, Location currentLocation) {
		Log.d(TAG, "ContentsByShopLoaderParams - constructor");
		setStartPage(currPage);
		this.shopId = shopId;
		this.shopName = shopName;
		setPageSize(pageSize);
		setUserAsking(userAsking);
		// currentLocation must be non-null, since getLatitude and getLongitude are called on it
		// directly. The pair is stored as latitude first, then longitude.
		double [] loc = {currentLocation.getLatitude(), currentLocation.getLongitude()};
		setLocation(loc);
	}
	
	@Override
	public ContentServiceLoader getLoader(Context context, ContentLoaderDelegate delegate) {
		Log.d(TAG, "getLoader");
		ContentsSearchByShopLoader contentsTimeLineLoader = new ContentsSearchByShopLoader(context);
		contentsTimeLineLoader.setStartPage(getStartPage());
		contentsTimeLineLoader.setPageSize(getPageSize());
		contentsTimeLineLoader.setShopId(getShopId());
		contentsTimeLineLoader.setCurrentLocation(getLocationObject());
		contentsTimeLineLoader.setUserAsking(getUserAsking());
		// The delegate is registered on the loader's DAO before it is returned. A new loader is
		// created on every call.
		contentsTimeLineLoader.getContentDAO().setDelegate(delegate);
		return contentsTimeLineLoader;
	}

	/**
	 * @return the shopId
	 */
	public String getShopId() {
		return shopId;
	}

	/**
	 * @param shopId the shopId to set
	 */
	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	/**
	 * @return the shopName
	 */
	public String getShopName() {
		return shopName;
	}

	/**
	 * @param shopName the shopName to set
	 */
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
}
