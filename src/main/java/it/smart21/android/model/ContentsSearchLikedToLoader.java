/*
 * Loads a page of contents for a given user: loadContents sends the stored user, which is separate
 * from the inherited asking user, plus paging, to ContentDAO.searchLikedTo. No location is passed.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class ContentsSearchLikedToLoader extends ContentServiceLoader {

	private static final String TAG = "ContentsSearchLikedToLoader";
	private User user;
	
	public ContentsSearchLikedToLoader(Context context) {
		setContentDAO(new ContentDAO(context));
	}

	@Override
	public void loadContents() {
		Log.d(TAG, "loadContents");
		getContentDAO().searchLikedTo(getUser(), getStartPage(), getPageSize(), getUserAsking());
	}

	@Override
	public void cancelOperation() {
		getContentDAO().cancelOperation();
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
}
