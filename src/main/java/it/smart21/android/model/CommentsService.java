/*
 * Thin facade that builds a CommentDAO, wires the given delegate into it and forwards each load,
 * add, delete and cancel call unchanged. Because the DAO keeps only its latest task,
 * cancelOperation stops just the most recently started request.
 */
package it.smart21.android.model;

import android.content.Context;
import android.util.Log;

public class CommentsService {

	private static final String TAG = "CommentsSearchByContentIdLoader";

	private CommentDAO commentDAO;

	public CommentsService(Context context, CommentsServiceDelegate delegate) {

		commentDAO = new CommentDAO(context);
		commentDAO.setDelegate(delegate);
	}

	public void getByDiscussionId(String discussionId, User userAsking) {

		Log.d(TAG, "getByDiscussionId");

		commentDAO.getByDiscussionId(discussionId, userAsking);

	}

	public void addComment(String discussionId, String text, User userAsking) {

		Log.d(TAG, "addComment");

		commentDAO.add(discussionId, text, userAsking);

	}

	public void deleteComment(String id, User userAsking) {

		Log.d(TAG, "deleteComment");

		commentDAO.delete(id, userAsking);

	}

	public void cancelOperation() {

		commentDAO.cancelOperation();

	}

}
