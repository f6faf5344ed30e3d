/*
 * Sends the editable fields of one Content to the update service as a POST from a background
 * AsyncTask. The content, user and context are fixed at construction, so each execute call posts
 * the current field values of that same object. A status other than 200, or any exception, yields
 * false and fills error_message. onPostExecute only logs the result, so no callback reaches the
 * caller.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ContentUpdateDAO {

	private static final String TAG = "ContentUpdateDAO";

	private Context context = null;
	private User userAsking;
	private Content content;
	private Task runningTask;

	public ContentUpdateDAO(Content content, User userAsking, Context context) {
		super();
		this.content = content;
		this.userAsking = userAsking;
		this.context = context;
	}

	/**
	 * Each call starts a new task and overwrites runningTask; several calls can run at once.
	 */
	public void execute() {

		Log.d(TAG, "execute");

		runningTask = new ContentUpdateTask();
		runningTask.execute();

	}

	private abstract class Task extends AsyncTask<Object, Void, Boolean> {
	};

	private class ContentUpdateTask extends Task {

		private String error_message = null;

		@Override
		protected Boolean doInBackground(Object... params) {

			Log.d(TAG, "ContentUpdateTask: doInBackground");

			// Starts true, and every failure path returns false directly, so reaching the end
			// means the POST got a 200.
			Boolean result = true;

			try {

				String serviceUrl = ServiceUtil.serviceUrl("service_products_update", context);

				Log.d(TAG, "ContentUpdateTask  -  url: " + serviceUrl);

				String basicAuth = null;
				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				Log.d(TAG, "ContentUpdateTask  -  basicAuth: " + (basicAuth != null ? "***" : null));

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// Values are read from content when the task runs in the background, not when
				// execute is called.
				nameValuePairs.add(new BasicNameValuePair("id", content.getId()));
				nameValuePairs.add(new BasicNameValuePair("title", content.getTitle()));
				nameValuePairs.add(new BasicNameValuePair("description", content.getDescription()));
				nameValuePairs.add(new BasicNameValuePair("category", content.getCategory()));
				nameValuePairs.add(new BasicNameValuePair("shop", content.getShop()));
				nameValuePairs.add(new BasicNameValuePair("properties", content.getPropertiesJson()));

				Log.d(TAG, "ContentUpdateTask - nameValuePairs: " + nameValuePairs.toString());
				Log.i(TAG, content.toString());

				HttpResponse response = NetUtil.postData(serviceUrl, nameValuePairs, basicAuth, context);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != 200) {
					error_message = getServiceErrorMessage(statusCode);
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
				return false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			Log.d(TAG, "ContentUpdateTask: onPostExecute");
			Log.d(TAG, "result: " + result);

		}

	}

	/**
	 * Every status, 500 included, maps to the same generic exception string from resources.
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

}
