/*
 * Deletes one content item on the server in a background AsyncTask and reports a plain success
 * flag to a ContentDeleteDelegate. The content id is URL-encoded into a service/id/delete path
 * requested by GET, with the user's Basic auth when a user is given. Only a 200 status counts as
 * success; any other status or any exception yields false with no message.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;

public class ContentDeleteDAO {

	private static final String TAG = "ContentDeleteDAO";

	private Context context = null;

	private ContentDeleteDelegate delegate;

	/**
	 * Holds only the last task started, which is the one cancelOperation cancels.
	 */
	private Task runningTask;

	public ContentDeleteDAO(Context context, ContentDeleteDelegate delegate) {
		super();
		this.context = context;
		this.delegate = delegate;
	}

	public void cancelOperation() {
		if (runningTask != null) {
			String nameTask = runningTask.getClass().getSimpleName();
			Log.d(TAG, "cancelOperation: " + nameTask);
			runningTask.cancel(true);
		}
	}

	public void delete(String contentId, User userAsking) {

		Log.d(TAG, "==>> delete");

		runningTask = new ContentDeleteTask();
		runningTask.execute(contentId, userAsking);

	}

	private abstract class Task extends AsyncTask<Object, Void, Boolean> {
	};

	private class ContentDeleteTask extends Task {

		@Override
		protected Boolean doInBackground(Object... params) {

			Log.d(TAG, "ContentDeleteTask: doInBackground");

			String contentId = (String) params[0];
			User userAsking = (User) params[1];
			String charset = "UTF-8";
			Boolean result = false;

			try {

				// *** recupero l'url del servizio per cancellare il contenuto

				String serviceUrl = ServiceUtil.serviceUrl("service_product_delete", context);

				// Encoding keeps spaces or slashes in the id from changing the path; for example,
				// "a b/c" becomes "a+b%2Fc".
				String queryContentEncoded = URLEncoder.encode(contentId, charset);

				String url = serviceUrl + "/" + queryContentEncoded + "/delete";
				Log.d(TAG, "ContentDeleteTask  -  url: " + url);

				String basicAuth = null;
				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				Log.d(TAG, "ContentDeleteTask  -  basicAuth: " + (basicAuth != null ? "***" : null));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				if (response.getStatusLine().getStatusCode() != 200) {
					result = false;
				} else {
					result = true;
				}

			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			Log.d(TAG, "ContentDeleteTask: onPostExecute");

			// false arrives for both HTTP failures and exceptions alike; after a cancel,
			// onPostExecute is skipped and this is not called.
			delegate.contentDeleted(result);

		}

	}

}
