/*
 * Searches for the shops nearest to the current location by handing the query to a ShopDAO.
 * Cancellation goes to the same DAO, whose delegate is set only by the second constructor.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ShopsSearchNearestLoader extends ShopServiceLoader {
	private final static String TAG = "ShopsSearchNearestLoad";
	private ShopDAO shopDAO;
	
	public ShopsSearchNearestLoader(Context context) {
		this.shopDAO = new ShopDAO(context);
	}
	
	public ShopsSearchNearestLoader(Context context, ShopLoaderDelegate delegate) {
		this.shopDAO = new ShopDAO(context);
		this.shopDAO.setDelegate(delegate);
	}
	
	@Override
	public void loadShops() {
		Log.d(TAG, "loadShops: start");
		// Location and asking user come from inherited getters and are read at the moment of the
		// call.
		shopDAO.searchNearest(getCurrentLocation(), getUserAsking());
		Log.d(TAG, "loadShops: end");
	}

	@Override
	public void cancelOperation() {
		shopDAO.cancelOperation();		
	}
}
