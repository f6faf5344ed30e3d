/*
 * Loads a page of contents for one shop: loadContents hands the stored shop id, paging and asking
 * user to ContentDAO.searchByShop, with no location. Set the shop id first, or null is sent.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ContentsSearchByShopLoader extends ContentServiceLoader {

	private static final String TAG = "ContentsSearchByShopLoader";
	private String shopId;
	
	public ContentsSearchByShopLoader(Context context) {
		setContentDAO(new ContentDAO(context));
	}

	@Override
	public void loadContents() {
		Log.d(TAG, "loadContents");
		getContentDAO().searchByShop(getShopId(), getStartPage(), getPageSize(), getUserAsking());
	}

	@Override
	public void cancelOperation() {
		getContentDAO().cancelOperation();
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopName) {
		this.shopId = shopName;
	}
	
}
