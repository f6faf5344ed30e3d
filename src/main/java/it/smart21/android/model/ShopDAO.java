/*
 * Fetches or creates shops through a remote service, each request running as its own AsyncTask.
 * Every public entry point starts a new task and stores it in runningTask, so cancelOperation
 * reaches only the latest one. Each task builds a URL or form fields and attaches the asking
 * user's basic-auth value when there is a user. On HTTP 200 it reads the UTF-8 body and turns it
 * into Shop objects through ShopParser. Back on the main thread every task hands its list and
 * error text to the single ShopLoaderDelegate, which must be set before a task finishes.
 */
package it.smart21.android.model;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.parser.ShopParser;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDAO {

	private static final String TAG = "ShopDAO";

	private Context context = null;

	/**
	 * Set through setDelegate, shared by all tasks of this DAO and called from each onPostExecute.
	 */
	private ShopLoaderDelegate delegate;

	private Task runningTask;
	/**
	 * The result type is the shop list later passed to the delegate.
	 */
	private abstract class Task extends AsyncTask<Object, Void, List<Shop>> {}

	public ShopDAO(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Tasks started before the latest one are no longer referenced and cannot be cancelled here. A
	 * cancelled task skips onPostExecute, so the delegate is not called for it.
	 */
	public void cancelOperation() {
		if (runningTask != null){
			String nameTask = runningTask.getClass().getSimpleName();
			Log.d(TAG, "cancelOperation: " + nameTask);
			runningTask.cancel(true);
		}
	}
	
	/**
	 * Arguments are packed in the order the task unpacks them: text, page, pageSize, location,
	 * user. page and pageSize are boxed to Integer.
	 */
	public void searchByText(String q, int page, int pageSize, Location currentLocation, User userAsking) {
		Log.d(TAG, "searchByText");
		runningTask = new ShopSearchByTextTask();
		runningTask.execute(q, page, pageSize, currentLocation, userAsking);
	}

	public void searchById(String shopId){
		Log.d(TAG, "searchById");
		runningTask = new ShopSearchByIdTask();
		runningTask.execute(shopId);
	}
	
	public void searchNearest(Location currentLocation, User userAsking) {
		Log.d(TAG, "searchNearest");
		runningTask = new ShopSearchNearestTask();
		runningTask.execute(currentLocation, userAsking);
	}
	
	public void searchByName(String name, Location currentLocation, User userAsking) {
		Log.d(TAG, "searchByName");
		runningTask = new ShopSearchByNameTask();
		runningTask.execute(name, currentLocation, userAsking);
	}
	
	public void create(String name, Location currentLocation, User userAsking) {
		Log.d(TAG, "create");
		runningTask = new ShopCreateTask();
		runningTask.execute(name, currentLocation, userAsking);
	}
	
	/**
	 * Runs a paged free-text search near the given location.
	 */
	@SuppressWarnings("deprecation")
	private class ShopSearchByTextTask extends Task {
		
		/**
		 * Error text for the delegate; stays null on success, and each task object has its own.
		 */
		private String error_message = null;

		@Override
		protected List<Shop> doInBackground(Object... params) {
			Log.d(TAG, "ShopSearchByTextTask: doInBackground - START");

			String text = (String) params[0];
			// Unboxes the Integer that searchByText passed.
			int page = (Integer) params[1];
			int pageSize = (Integer) params[2];
			Location currentLocation = (Location) params[3];
			User userAsking = (User) params[4];

			String charset = "UTF-8";
			// On an exception this empty list reaches the delegate together with the error text;
			// on a non-200 reply null is returned instead.
			List<Shop> shops = new ArrayList<Shop>();

			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_search_shops", context);

				// URLEncoder turns spaces into plus signs. A null text or location throws and is
				// caught below.
				String searchTextEncoded = URLEncoder.encode(text, charset);
				String queryTextEncoded = String.format("q=%s", searchTextEncoded);
				
				String queryPage = String.format("page=%s&pageSize=%s",
												String.valueOf(page),
												String.valueOf(pageSize));
				
				String queryLocation = String.format("lat=%s&lon=%s", currentLocation.getLatitude(), currentLocation.getLongitude());
					
				// For text "pizza roma", page 1, pageSize 20 and a location at 45.5, 9.2 this
				// gives serviceUrl?q=pizza+roma&page=1&pageSize=20&lat=45.5&lon=9.2.
				String url = serviceUrl + "?" + queryTextEncoded + "&" + queryPage + "&" + queryLocation;
				Log.d(TAG, "ShopSearchByTextTask  -  url: " + url);
				
				String basicAuth = null;
				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				// basicAuth is null when no user is given, and only its presence is logged.
				Log.d(TAG, "ShopSearchByTextTask  -  basicAuth: " + (basicAuth != null ? "set" : "none"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					// The body is read with the UTF-8 charset named above.
					String data = NetUtil.convertInputStreamToString(is, charset);
					shops = getShopsFromJson(data);
				} else {
					error_message = getServiceErrorMessage(statusCode);
					// Skips the END log; the delegate gets null and the message.
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);

			}
			
			Log.d(TAG, "ShopSearchByTextTask: doInBackground - END");

			return shops;
		}

		/**
		 * Runs on the main thread after doInBackground returns, and the same call serves success
		 * and failure.
		 */
		@Override
		protected void onPostExecute(List<Shop> shops) {
			Log.d(TAG, "ShopSearchByTextTask: onPostExecute");

			delegate.shopsLoaded(shops, error_message);
		}
	}

	/**
	 * Fetches one shop by id; the result is still a list.
	 */
	@SuppressWarnings("deprecation")
	private class ShopSearchByIdTask extends Task {
		
		private String error_message = null;

		@Override
		protected List<Shop> doInBackground(Object... params) {
			Log.d(TAG, "ShopSearchByIdTask: doInBackground");

			String shopId = (String) params[0];
			
			String charset = "UTF-8";
			// Follows the same result rules as the text search: an empty list with error text on
			// an exception, null with error text on a non-200 reply.
			List<Shop> shops = new ArrayList<Shop>();

			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_shops", context);

				// The encoded id becomes a path segment, so id "a b" gives serviceUrl/a+b.
				String queryShopEncoded = URLEncoder.encode(shopId, charset);
				
				String url = serviceUrl + "/" + queryShopEncoded;
				Log.d(TAG, "ShopSearchByIdTask  -  url: " + url);

				// No credentials are sent for a lookup by id.
				HttpResponse response = NetUtil.getData(url, null, context);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					String data = NetUtil.convertInputStreamToString(is, charset);
					shops = getShopsFromJson(data);
				} else {
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);

			}
			
			Log.d(TAG, "ShopSearchByIdTask: doInBackground - END");

			return shops;
		}

		@Override
		protected void onPostExecute(List<Shop> shops) {
			Log.d(TAG, "ShopSearchByIdTask: onPostExecute - START");

			delegate.shopsLoaded(shops, error_message);

			Log.d(TAG, "ShopSearchByIdTask: onPostExecute - END");
		}
	}

	/**
	 * Lists the shops near the given location.
	 */
	@SuppressWarnings("deprecation")
	private class ShopSearchNearestTask extends Task {
		
		private String error_message = null;

		@Override
		protected List<Shop> doInBackground(Object... params) {
			Log.d(TAG, "ShopSearchNearestTask: doInBackground - START");

			Location currentLocation = (Location) params[0];
			User userAsking = (User) params[1];
			
			String charset = "UTF-8";
			List<Shop> shops = new ArrayList<Shop>();

			try {
				// Uses the same service key as the lookup by id, but with only lat and lon as the
				// query string.
				String serviceUrl = ServiceUtil.serviceUrl("service_shops", context);

				String queryLocation = String.format("lat=%s&lon=%s", currentLocation.getLatitude(), currentLocation.getLongitude());
					
				String url = serviceUrl + "?" + queryLocation;
				Log.d(TAG, "ShopSearchNearestTask  -  url: " + url);
				
				String basicAuth = null;
				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				Log.d(TAG, "ShopSearchNearestTask  -  basicAuth: " + (basicAuth != null ? "set" : "none"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					String data = NetUtil.convertInputStreamToString(is, charset);
					shops = getShopsFromJson(data);
				} else {
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);

			}
			
			Log.d(TAG, "ShopSearchNearestTask: doInBackground - END");

			return shops;
		}

		@Override
		protected void onPostExecute(List<Shop> shops) {
			Log.d(TAG, "ShopSearchNearestTask: onPostExecute");

			delegate.shopsLoaded(shops, error_message);
		}
	}

	/**
	 * Searches shops by name near the given location.
	 */
	private class ShopSearchByNameTask extends Task {
		
		private String error_message = null;

		@SuppressWarnings("deprecation")
		@Override
		protected List<Shop> doInBackground(Object... params) {
			Log.d(TAG, "ShopSearchByNameTask: doInBackground");

			String name = (String) params[0];
			Location currentLocation = (Location) params[1];
			User userAsking = (User) params[2];

			String charset = "UTF-8";

			List<Shop> shops = new ArrayList<Shop>();

			try {
				// The name search uses its own service key, with name, lat and lon as the query.
				String serviceUrl = ServiceUtil.serviceUrl("service_shops_search", context);

				String searchNameEncoded = URLEncoder.encode(name, charset);
				String queryNameEncoded = String.format("name=%s", searchNameEncoded);
				
				String queryLocation = String.format("lat=%s&lon=%s", currentLocation.getLatitude(), currentLocation.getLongitude());
					
				String url = serviceUrl + "?" + queryNameEncoded + "&" + queryLocation;
				Log.d(TAG, "ShopSearchByNameTask  -  url: " + url);
				
				String basicAuth = null;
				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				Log.d(TAG, "ShopSearchByNameTask  -  basicAuth: " + (basicAuth != null ? "set" : "none"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					String data = NetUtil.convertInputStreamToString(is, charset);
					shops = getShopsFromJson(data);
				} else {
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);

			}
			
			Log.d(TAG, "ShopSearchByNameTask: doInBackground - END");
			
			return shops;
		}

		@Override
		protected void onPostExecute(List<Shop> shops) {
			Log.d(TAG, "ShopSearchByNameTask: onPostExecute - START");

			delegate.shopsLoaded(shops, error_message);
			
			Log.d(TAG, "ShopSearchByNameTask: onPostExecute - END");
		}
	}
	
	/**
	 * Creates a shop at the given location and returns what the service sends back.
	 */
	@SuppressWarnings("deprecation")
	private class ShopCreateTask extends Task {

		private String error_message = null;

		@Override
		protected List<Shop> doInBackground(Object... params) {
			Log.d(TAG, "ShopCreateTask: doInBackground");

			String name = (String) params[0];
			Location currentLocation = (Location) params[1];
			User userAsking = (User) params[2];
			
			// String.valueOf converts the coordinates, so 45.0 is sent as "45.0".
			String lat = String.valueOf(currentLocation.getLatitude());
			String lon = String.valueOf(currentLocation.getLongitude());

			String charset = "UTF-8";
			List<Shop> shops = new ArrayList<Shop>();

			try {
				
				String serviceUrl = ServiceUtil.serviceUrl("service_shop_add", context);
				Log.d(TAG, "serviceUrl: " + serviceUrl);

				// These are sent as form fields in a POST, not as a query string.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("name", name));
				nameValuePairs.add(new BasicNameValuePair("lat", lat));
				nameValuePairs.add(new BasicNameValuePair("lon", lon));
				Log.d(TAG, "ShopCreateTask - nameValuePairs: " + nameValuePairs.toString());
				
				String basicAuth = null;
				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				Log.d(TAG, "ShopCreateTask  -  basicAuth: " + (basicAuth != null ? "set" : "none"));

				// Uses the same optional credentials as the searches; a non-200 reply yields null
				// and error text for the delegate.
				HttpResponse response = NetUtil.postData(serviceUrl, nameValuePairs, basicAuth, context);
				
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					String data = NetUtil.convertInputStreamToString(is, charset);
					// The reply goes through the same parser as the search results.
					shops = getShopsFromJson(data);
				} else {
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);

			}
			
			Log.d(TAG, "ShopCreateTask: doInBackground - END");

			return shops;
		}

		@Override
		protected void onPostExecute(List<Shop> shops) {
			Log.d(TAG, "ShopCreateTask: onPostExecute");

			delegate.shopsLoaded(shops, error_message);
		}
	}
	
	///// UTILS /////
	
	private String getServiceErrorMessage(int statusCode) {
		// Every status code, 500 included, maps to the same generic string resource.
		String error_message;
		switch (statusCode) {
		case HttpStatus.SC_INTERNAL_SERVER_ERROR:
			error_message = context.getResources().getString(R.string.message_generic_exception);
			break;

		default:
			error_message = context.getResources().getString(R.string.message_generic_exception);

		}
		return error_message;
	}
	
	/**
	 * Throws JSONException when the body is not a JSON object, and the tasks catch it and report
	 * it as an error.
	 */
	private List<Shop> getShopsFromJson (String jstr) throws JSONException {
		ShopParser shopsParser = new ShopParser();
		return shopsParser.parse(new JSONObject(jstr));
	}

	/**
	 * Returned as Object, so callers must cast it back to ShopLoaderDelegate.
	 */
	public Object getDelegate() {
		return delegate;
	}

	/**
	 * Casts on assignment, so an object that is not a ShopLoaderDelegate throws ClassCastException
	 * here rather than in a task.
	 */
	public void setDelegate(Object deleg) {
		delegate = (ShopLoaderDelegate) deleg;
	}
}
