/*
 * Loads, adds and deletes comments through a remote service on background AsyncTasks, reporting
 * each outcome to a CommentsServiceDelegate. Each public method starts a new task, stores it as
 * runningTask and passes its arguments as untyped params, which the task casts back by position.
 * When a user is given, the tasks attach that user's Basic auth value. They treat any status but
 * 200 as a failure with a localized message and catch every exception into a message from FUtils.
 * The constructor does not set the delegate, so setDelegate must run before any task finishes,
 * because onPostExecute calls the delegate directly.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.parser.CommentsParser;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentDAO {

	private static final String TAG = "CommentDAO";

	private Context context = null;

	private CommentsServiceDelegate delegate;

	/**
	 * Shared by all three task types; each new request overwrites it, so cancelOperation reaches
	 * only the latest.
	 */
	private AsyncTask<Object, Void, Object> runningTask;

	public CommentDAO(Context context) {
		super();
		this.context = context;
	}

	/**
	 * A cancelled task runs onCancelled instead of onPostExecute, so no delegate callback follows.
	 */
	public void cancelOperation() {
		if (runningTask != null) {
			String nameTask = runningTask.getClass().getSimpleName();
			Log.d(TAG, "cancelOperation: " + nameTask);
			runningTask.cancel(true);
		}
	}

	/**
	 * userAsking may be null, in which case the basicAuth passed to NetUtil is null.
	 */
	public void getByDiscussionId(String discussionId, User userAsking) {
		Log.d(TAG, "getByDiscussionId");

		runningTask = new CommentsGetByDiscussionIdTask();
		runningTask.execute(discussionId, userAsking);
	}

	/**
	 * Arguments go in the order discussionId, text, user, which CommentAddTask reads back by
	 * index.
	 */
	public void add(String discussionId, String text, User userAsking) {
		Log.d(TAG, "add");

		runningTask = new CommentAddTask();
		runningTask.execute(discussionId, text, userAsking);
	}

	public void delete(String id, User userAsking) {
		Log.d(TAG, "delete");

		runningTask = new CommentDeleteTask();
		runningTask.execute(id, userAsking);
	}

	private class CommentsGetByDiscussionIdTask extends AsyncTask<Object, Void, Object> {

		private String error_message = null;

		protected Object doInBackground(Object... params) {

			Log.d(TAG, "CommentsGetByDiscussionIdTask: doInBackground");

			String discussionId = (String) params[0];

			User userAsking = (User) params[1];

			String charset = "UTF-8";
			List<Comment> comments = new ArrayList<Comment>();

			try {

				// **************** LOAD DATA ****************

				String serviceUrl = ServiceUtil.serviceUrl("service_comments", context);

				String url = serviceUrl + "/" + discussionId;
				Log.d(TAG, "CommentsGetByDiscussionIdTask  -  url: " + url);

				String basicAuth = null;

				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				// Only whether a credential exists is logged; its value is masked as ***.
				Log.d(TAG, "CommentsGetByDiscussionIdTask  -  basicAuth: " + (basicAuth != null ? "***" : null));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int statusCode = response.getStatusLine().getStatusCode();

				// Unlike CategoryDAO, a status other than 200 returns the still-empty list rather
				// than null.
				if (statusCode != 200) {
					error_message = getServiceErrorMessage(statusCode);
					return comments;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				String data = NetUtil.convertInputStreamToString(is, charset);

				comments = getCommentsFromJson(data);

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}

			return comments;
		}

		protected void onPostExecute(Object result) {

			Log.d(TAG, "CommentsGetByDiscussionIdTask: onPostExecute");

			@SuppressWarnings("unchecked")
			List<Comment> comments = (List<Comment>) result;

			// The cast holds because doInBackground only ever returns the comments list variable.
			delegate.onCommentsLoaded(comments, error_message);

		}

	}

	private class CommentAddTask extends AsyncTask<Object, Void, Object> {

		private String error_message = null;

		protected Object doInBackground(Object... params) {

			Log.d(TAG, "CommentAddTask: doInBackground");

			String discussionId = (String) params[0];
			String text = (String) params[1];
			User userAsking = (User) params[2];

			// Starts false and becomes true only after a 200 response, so exceptions and other
			// statuses report false.
			Boolean b = false;

			try {

				// **************** LOAD DATA ****************

				String serviceUrl = ServiceUtil.serviceUrl("service_comments_add", context);

				Log.d(TAG, "serviceUrl: " + serviceUrl);

				// Body fields handed to NetUtil.postData; the capacity 2 matches the two entries
				// added.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("discussionId", discussionId));
				nameValuePairs.add(new BasicNameValuePair("text", text));

				Log.d(TAG, "CommentAddTask - nameValuePairs: " + nameValuePairs.toString());

				String basicAuth = null;

				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				Log.d(TAG, "CommentAddTask  -  basicAuth: " + (basicAuth != null ? "***" : null));

				HttpResponse response = NetUtil.postData(serviceUrl, nameValuePairs, basicAuth, context);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != 200) {
					error_message = getServiceErrorMessage(statusCode);
					return b;
				}

				b = true;

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}

			return b;
		}

		protected void onPostExecute(Object result) {

			Log.d(TAG, "CommentAddTask: onPostExecute");

			// doInBackground returns b, which is always a non-null Boolean, so this unboxing never
			// meets null.
			boolean esito = (Boolean) result;

			delegate.onCommentAdded(esito, error_message);

		}

	}

	private class CommentDeleteTask extends AsyncTask<Object, Void, Object> {

		private String error_message = null;

		protected Object doInBackground(Object... params) {

			Log.d(TAG, "CommentDeleteTask: doInBackground");

			String commentId = (String) params[0];
			User userAsking = (User) params[1];

			Boolean b = false;

			try {

				// **************** LOAD DATA ****************

				String serviceUrl = ServiceUtil.serviceUrl("service_comments", context);

				// Deleting is a GET on service/id/delete, not a POST; commentId is appended as
				// given.
				String url = serviceUrl + "/" + commentId + "/delete";
				Log.d(TAG, "CommentDeleteTask  -  url: " + url);

				String basicAuth = null;
				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				Log.d(TAG, "CommentDeleteTask  -  basicAuth: " + (basicAuth != null ? "***" : null));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != 200) {
					error_message = getServiceErrorMessage(statusCode);
					return b;
				}

				b = true;

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}

			return b;
		}

		protected void onPostExecute(Object result) {

			Log.d(TAG, "CommentDeleteTask: onPostExecute");

			boolean esito = (Boolean) result;

			delegate.onCommentDeleted(esito, error_message);

		}

	}

	/**
	 * Every status, 500 included, maps to the same generic exception string.
	 */
	private String getServiceErrorMessage(int statusCode) {
		String error_message;

		switch (statusCode) {
		case 500:
			error_message = context.getResources().getString(R.string.message_generic_exception);
			break;
		default:
			error_message = context.getResources().getString(R.string.message_generic_exception);
		}

		return error_message;
	}

	/**
	 * Expects a top-level JSON object; anything else throws JSONException, which the task catches
	 * into error_message.
	 */
	private List<Comment> getCommentsFromJson(String jstr) throws JSONException {

		CommentsParser commentsParser = new CommentsParser();

		JSONObject json = new JSONObject(jstr);

		return commentsParser.parse(json);
	}

	public Object getDelegate() {
		return delegate;
	}

	/**
	 * Takes Object but casts it at once, so a value that is not a CommentsServiceDelegate throws
	 * ClassCastException here, when set.
	 */
	public void setDelegate(Object delegate) {
		this.delegate = (CommentsServiceDelegate) delegate;
	}

}
