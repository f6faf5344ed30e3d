/*
 * Loads contents of one category: loadContents passes the stored category id and otype, with
 * paging, location and asking user, to ContentDAO.searchByCategory. Both values should be set
 * before loading, or null is sent.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ContentsSearchByCategoryLoader extends ContentServiceLoader {

	private static final String TAG = "ContentsSearchByCategoryLoader";
	private String categoryId;
	private String otype;
	
	public ContentsSearchByCategoryLoader(Context context) {
		setContentDAO(new ContentDAO(context));
	}

	@Override
	public void loadContents() {
		Log.d(TAG, "loadContents");
		getContentDAO().searchByCategory(getCategoryId(), getStartPage(), getPageSize(), getCurrentLocation(), getUserAsking(), getOtype());
	}

	@Override
	public void cancelOperation() {
		getContentDAO().cancelOperation();
	}

	public String getCategoryId() {
		return categoryId;
	}

	/**
	 * The value is stored unchanged and sent as the category id by loadContents.
	 */
	public void setCategoryId(String categoryName) {
		this.categoryId = categoryName;
	}

	public String getOtype() {
		return otype;
	}

	public void setOtype(String otype) {
		this.otype = otype;
	}
	
}
