/*
 * Loads product categories from a remote service on background AsyncTasks and reports each outcome
 * to a CategoriesLoaderDelegate on the main thread. getList asks for the whole list filtered by
 * the device's country code, and getLevelList asks for the children of one parent with an optional
 * sort key. Both tasks build a URL from the configured service address and issue a GET through
 * NetUtil. They turn any status other than 200 into a localized message and parse a JSON body with
 * CategoryParser. Only the most recently started task is kept in runningTask, so cancelOperation
 * reaches that one alone.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.parser.CategoryParser;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryDAO {

	private static final String TAG = "CategoryDAO";

	private Context context = null;

	private CategoriesLoaderDelegate delegate;

	/**
	 * Holds only the last task started; each getList or getLevelList call overwrites it.
	 */
	private Task runningTask;

	public CategoryDAO(Context context, CategoriesLoaderDelegate delegate) {
		super();
		this.context = context;
		this.delegate = delegate;
	}

	/**
	 * After cancel, AsyncTask runs onCancelled instead of onPostExecute, so the delegate is not
	 * called for a cancelled task.
	 */
	public void cancelOperation() {
		if (runningTask != null) {
			String nameTask = runningTask.getClass().getSimpleName();
			Log.d(TAG, "cancelOperation: " + nameTask);
			runningTask.cancel(true);
		}
	}

	public void getList() {

		Log.d(TAG, "==>> getList: START");

		runningTask = new CategoryGetListTask();
		runningTask.execute();

		Log.d(TAG, "==>> getList: END");

	}

	/**
	 * path is appended to the URL as given, and an empty sortBy leaves out the sortby parameter; a
	 * null sortBy fails inside the task's try and comes back as an error message.
	 */
	public void getLevelList(String path, String sortBy) {
		Log.d(TAG, "==>> getLevelList");

		runningTask = new CategoryGetLevelListTask();
		runningTask.execute(path, sortBy);

	}

	/**
	 * Common base so runningTask can hold either task type; inputs are untyped Object params and
	 * the result is a category list.
	 */
	private abstract class Task extends AsyncTask<Object, Void, List<Category>> {
	};

	private class CategoryGetListTask extends Task {

		/**
		 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns.
		 */
		private String error_message = null;

		@Override
		protected List<Category> doInBackground(Object... params) {

			Log.d(TAG, "CategoryGetListTask: doInBackground - START");

			String charset = "UTF-8";
			List<Category> categories = new ArrayList<Category>();

			try {

				String serviceUrl = ServiceUtil.serviceUrl(
						"service_categories", context);

				// Only the country part of the default locale is sent; a device set to Italian in
				// Italy sends locale=IT.
				String localeEncoded = URLEncoder.encode(Locale.getDefault()
						.getCountry(), charset);

				String queryLocaleEncoded = String.format("locale=%s",
						localeEncoded);

				String url = serviceUrl + "?" + queryLocaleEncoded;
				Log.d(TAG, "CategoryGetListTask  -  url: " + url);

				HttpResponse response = NetUtil.getData(url, null, context);

				int statusCode = response.getStatusLine().getStatusCode();

				// Any status but 200, even another 2xx code, ends the task with a null list and a
				// message.
				if (statusCode != 200) {
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				String data = NetUtil.convertInputStreamToString(is, charset);

				// If parsing throws, categories keeps the empty list created above, so the
				// delegate gets an empty list plus a message rather than null.
				categories = jsonToCategories(data);

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}

			Log.d(TAG, "CategoryGetListTask: doInBackground - END");

			return categories;
		}

		@Override
		protected void onPostExecute(List<Category> categories) {

			Log.d(TAG, "CategoryGetListTask: onPostExecute");

			// The delegate gets null and a message on an HTTP failure, an empty list and a message
			// on an exception, and otherwise the parsed list with a null message.
			delegate.categoriesLoaded(categories, error_message);

		}

	}

	private class CategoryGetLevelListTask extends Task {

		private String error_message = null;

		@Override
		protected List<Category> doInBackground(Object... params) {

			Log.d(TAG, "CategoryGetLevelListTask: doInBackground");

			String path = (String) params[0];
			String sortBy = (String) params[1];

			String charset = "UTF-8";
			List<Category> categories = new ArrayList<Category>();

			try {

				String serviceUrl = ServiceUtil.serviceUrl(
						"service_categories", context);

				String url = serviceUrl + "?parentid=" + path;

				if (!sortBy.isEmpty()) {
					url += "&sortby=" + sortBy;
				}

				Log.d(TAG, "CategoryGetLevelListTask  -  url: " + url);

				HttpResponse response = NetUtil.getData(url, null, context);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != 200) {
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				String data = NetUtil.convertInputStreamToString(is, charset);

				categories = jsonToCategories(data);

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}

			return categories;
		}

		@Override
		protected void onPostExecute(List<Category> categories) {

			Log.d(TAG, "CategoryGetLevelListTask: onPostExecute");

			delegate.categoriesLoaded(categories, error_message);

		}

	}

	/**
	 * Every status, 500 included, maps to the same generic exception string from resources.
	 */
	private String getServiceErrorMessage(int statusCode) {
		String error_message;

		switch (statusCode) {
		case 500:
			error_message = context.getResources().getString(
					R.string.message_generic_exception);
			break;
		default:
			error_message = context.getResources().getString(
					R.string.message_generic_exception);
		}

		return error_message;
	}

	/**
	 * Expects a JSON object at the top level; array or malformed text throws JSONException, which
	 * the calling task catches.
	 */
	private List<Category> jsonToCategories(String jstr) throws JSONException {

		CategoryParser categoriesParser = new CategoryParser();

		JSONObject json = new JSONObject(jstr);

		return categoriesParser.parse(json);
	}

	/**
	 * Tasks read the delegate field only when they finish, so this also redirects the result of a
	 * task already running.
	 */
	public void setDelegate(CategoriesLoaderDelegate delegate) {
		this.delegate = delegate;
	}

}
