/*
 * Runs a paged free-text shop search. loadShops hands the text from setSearchText, plus the
 * inherited start page, page size, location and user, to its ShopDAO, which reports to the
 * delegate.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ShopsSearchByTextLoader extends ShopServiceLoader {

	private static final String TAG = "ShopsSearchByTextLoader";

	private String searchText;
	
	private ShopDAO shopDAO;
	
	public ShopsSearchByTextLoader(Context ctx) {
		shopDAO = new ShopDAO(ctx);
	}
	
	public ShopsSearchByTextLoader(Context ctx, ShopLoaderDelegate del) {
		shopDAO = new ShopDAO(ctx);
		shopDAO.setDelegate(del);
	}

	@Override
	public void loadShops() {
		Log.d(TAG, "loadShops: start");
		
		// A null text or location fails inside the task and reaches the delegate as an error
		// message.
		shopDAO.searchByText(searchText, getStartPage(), getPageSize(), getCurrentLocation(), getUserAsking());
		
		Log.d(TAG, "loadShops: end");
	}
	
	@Override
	public void cancelOperation() {
		shopDAO.cancelOperation();
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

}
