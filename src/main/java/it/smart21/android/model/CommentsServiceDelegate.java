/*
 * Results of comment tasks: message is null on success, and esito says whether an add or a delete
 * succeeded.
 */
package it.smart21.android.model;

import java.util.List;

public interface CommentsServiceDelegate {

	public void onCommentsLoaded(List<Comment> comments, String message);

	public void onCommentAdded(boolean esito, String message);

	public void onCommentDeleted(boolean esito, String message);

}
