/*
 * Runs a free-text content search: each loadContents call sends the text set with setSearchText,
 * along with paging, location and asking user, to ContentDAO.searchByText.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ContentsSearchByTextLoader extends ContentServiceLoader {

	private static final String TAG = "ContentsSearchByTextLoader";
	private String searchText;
	
	public ContentsSearchByTextLoader(Context context) {
		setContentDAO(new ContentDAO(context));
	}
	
	/**
	 * Also passes the delegate to the new DAO's setDelegate; the one-argument constructor leaves
	 * the DAO's delegate untouched.
	 */
	public ContentsSearchByTextLoader(Context context, ContentLoaderDelegate delegate) {
		setContentDAO(new ContentDAO(context));
		getContentDAO().setDelegate(delegate);
	}
	

	@Override
	public void loadContents() {
		Log.d(TAG, "loadContents");
		getContentDAO().searchByText(getSearchText(),getStartPage(),getPageSize(),getCurrentLocation(),getUserAsking());
	}
	
	@Override
	public void cancelOperation() {
		getContentDAO().cancelOperation();
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}
	
}
