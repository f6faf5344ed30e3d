/*
 * Loads a page of contents with no filter: loadContents forwards the start page, page size,
 * current location and asking user held by ContentServiceLoader to ContentDAO.contents, and
 * cancelOperation forwards to the same DAO.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ContentsLoader extends ContentServiceLoader {

	private static final String TAG = "ContentsLoader";
	
	public ContentsLoader(Context context) {
		setContentDAO(new ContentDAO(context));
	}
	
	@Override
	public void loadContents() {
		Log.d(TAG, "loadContents");
		getContentDAO().contents(getStartPage(),getPageSize(),getCurrentLocation(),getUserAsking());
	}

	@Override
	public void cancelOperation() {
		getContentDAO().cancelOperation();
	}
	
}
