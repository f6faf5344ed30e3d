/*
 * Searches shops by the name set with setName, adding the inherited current location and asking
 * user, and forwards both the request and any cancel to its own ShopDAO.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ShopsSearchByNameLoader extends ShopServiceLoader {

	private static final String TAG = "ShopsSearchByNameLoader";
	
	private String name;
	
	private ShopDAO shopDAO;
	
	public ShopsSearchByNameLoader(Context ctx) {
		shopDAO = new ShopDAO(ctx);
	}
	
	public ShopsSearchByNameLoader(Context ctx, ShopLoaderDelegate del) {
		shopDAO = new ShopDAO(ctx);
		shopDAO.setDelegate(del);
	}

	@Override
	public void loadShops() {
		Log.d(TAG, "loadShops: start");
		
		// Reads name at call time, so set it first.
		shopDAO.searchByName(name, getCurrentLocation(), getUserAsking());
		
		Log.d(TAG, "loadShops: end");
	}
	
	@Override
	public void cancelOperation() {
		shopDAO.cancelOperation();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
