/*
 * Looks up one shop by the id set with setShopId, passing it to a ShopDAO whose delegate receives
 * the result as a list.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ShopsSearchByIdLoader extends ShopServiceLoader {

	private static final String TAG = "ShopsSearchByIdLoader";

	private String shopId;
	
	private ShopDAO shopDAO;
	
	public ShopsSearchByIdLoader(Context ctx) {
		shopDAO = new ShopDAO(ctx);
	}
	
	public ShopsSearchByIdLoader(Context ctx, ShopLoaderDelegate del) {
		shopDAO = new ShopDAO(ctx);
		shopDAO.setDelegate(del);
	}

	@Override
	public void loadShops() {
		Log.d(TAG, "loadShops: start");
		
		shopDAO.searchById(shopId);
		
		Log.d(TAG, "loadShops: end");
	}
	
	@Override
	public void cancelOperation() {
		shopDAO.cancelOperation();
	}

	public ShopDAO getShopDAO() {
		return shopDAO;
	}

	/**
	 * Replacing the DAO also changes which DAO cancelOperation reaches, so a task started by the
	 * old one can no longer be cancelled here.
	 */
	public void setShopDAO(ShopDAO shopDAO) {
		this.shopDAO = shopDAO;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

}
