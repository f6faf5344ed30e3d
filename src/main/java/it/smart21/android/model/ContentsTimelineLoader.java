/*
 * Loads a page through ContentDAO.contentsTimeline, forwarding paging, location and asking user;
 * cancelOperation forwards to the same DAO.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ContentsTimelineLoader extends ContentServiceLoader {

	private static final String TAG = "ContentsTimelineLoader";
	
	public ContentsTimelineLoader(Context context) {
		setContentDAO(new ContentDAO(context));
	}
	
	@Override
	public void loadContents() {
		Log.d(TAG, "loadContents");
		getContentDAO().contentsTimeline(getStartPage(),getPageSize(),getCurrentLocation(),getUserAsking());
	}

	@Override
	public void cancelOperation() {
		getContentDAO().cancelOperation();
	}
	
}
