/*
 * Creates a shop under the name set by setName at the inherited current location, passing the
 * request, and any cancel, to its own ShopDAO.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ShopCreateLoader extends ShopServiceLoader {

	private static final String TAG = "ShopCreateLoader";

	private String name;
	
	private ShopDAO shopDAO;
	
	public ShopCreateLoader(Context ctx) {
		shopDAO = new ShopDAO(ctx);
	}
	
	public ShopCreateLoader(Context ctx, ShopLoaderDelegate del) {
		shopDAO = new ShopDAO(ctx);
		shopDAO.setDelegate(del);
	}

	@Override
	public void loadShops() {
		Log.d(TAG, "loadShops: start");
		
		// The one-argument constructor leaves the DAO without a delegate.
		shopDAO.create(name, getCurrentLocation(), getUserAsking());
		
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
