/*
 * Runs content queries against the remote product service on AsyncTask worker threads and hands
 * each result to one delegate. Each public search method creates the matching inner Task, stores
 * it in runningTask and passes its arguments by position to execute. In the background the task
 * builds a URL from a service key and adds basic auth when a requesting user is given. It then
 * fetches with NetUtil, requires status 200 and parses the UTF-8 JSON body through jsonToContents.
 * onPostExecute runs on the main thread and calls the delegate's contentsLoaded with the list and
 * the task's error message, which stays null on success.
 */
package it.smart21.android.model;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.parser.ContentParser;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentDAO {

	private static final String TAG = "ContentDAO";

	/**
	 * Used for service URL lookup, string resources, networking and the parser, and held for the
	 * DAO's whole lifetime.
	 */
	private Context context = null;
	/**
	 * Receives every task's result on the main thread. It must be set before any task finishes,
	 * because each onPostExecute calls it without a null check.
	 */
	private ContentLoaderDelegate delegate;
	/**
	 * Holds the last task started by any search method; each search method overwrites it, and
	 * cancelOperation acts only on the task it holds.
	 */
	private Task runningTask;

	public ContentDAO(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Cancels the tracked task and interrupts its thread. Under AsyncTask rules a cancelled task
	 * skips onPostExecute, so the delegate gets no callback from it. Nothing happens when no task
	 * has been started yet.
	 */
	public void cancelOperation(){
		if(this.runningTask != null){
			Task task = this.runningTask;
			String nameTask = task.getClass().getSimpleName();
			Log.d("ContentDAO", "cancelOperation: " + nameTask);
			this.runningTask.cancel(true);
		}
	}

	public void searchById(String productId, Location currentLocation, User userAsking){
		Log.d(TAG, "searchById");
		// The previous task is cancelled before runningTask is replaced, so its late results do
		// not reach the delegate.
		cancelOperation();
		this.runningTask = new ContentSearchByIdTask();
		// doInBackground reads the arguments back by index, so their order here must match its
		// casts: id, location, user.
		this.runningTask.execute(productId, currentLocation, userAsking); 
	}

	/**
	 * Sets runningTask to the new task without calling cancelOperation first, so a later
	 * cancelOperation reaches only this task.
	 */
	public void searchByText(String text, int page, int pageSize, Location currentLocation, User userAsking){
		Log.d(TAG, "searchByText"); 
		this.runningTask = new ContentSearchByTextTask();
		this.runningTask.execute(text, page, pageSize, currentLocation, userAsking);
	}

	/**
	 * otype picks the query form in ContentSearchByCategoryTask: "event" and "news" use a
	 * date-filtered search query, and any other value uses a plain category listing. It must not
	 * be null.
	 */
	public void searchByCategory(String categoryId, int page, int pageSize, Location currentLocation, User userAsking, String otype){
		Log.d(TAG, "==>> searchByCategory"); 
		this.runningTask = new ContentSearchByCategoryTask();
		this.runningTask.execute(categoryId, page, pageSize, currentLocation, userAsking, otype);
	}

	/**
	 * Shop queries send no location, so this method, unlike the other paged searches, takes none.
	 */
	public void searchByShop(String poi, int page, int pageSize, User userAsking){
		Log.d(TAG, "==>> searchByShop"); 
		this.runningTask = new ContentSearchByShopTask();
		this.runningTask.execute(poi, page, pageSize, userAsking);
	}

	/**
	 * The user whose likes are listed is sent by username; userAsking only supplies the
	 * credentials.
	 */
	public void searchLikedTo(User user, int page, int pageSize, User userAsking){
		Log.d(TAG, "==>> searchLikedTo"); 
		this.runningTask = new ContentSearchLikedToTask();
		this.runningTask.execute(user, page, pageSize, userAsking);
	}

	/**
	 * Takes the same arguments as searchLikedTo; its task differs only in the query key it sends.
	 */
	public void searchCreatedBy(User user, int page, int pageSize, User userAsking){
		Log.d(TAG, "==>> searchCreatedBy"); 
		this.runningTask = new ContentSearchCreatedByTask();
		this.runningTask.execute(user, page, pageSize, userAsking);
	}

	/**
	 * Timeline and plain contents take the same arguments and differ only in the service key and
	 * the URL shape their tasks build.
	 */
	public void contentsTimeline(int page, int pageSize, Location currentLocation, User userAsking){
		Log.d(TAG, "==>> contentsTimeline"); 
		this.runningTask = new ContentsTimelineTask();
		this.runningTask.execute(page, pageSize, currentLocation, userAsking);
	}

	public void contents(int page, int pageSize, Location currentLocation, User userAsking){
		Log.d(TAG, "==>> contents"); 
		this.runningTask = new ContentsTask();
		this.runningTask.execute(page, pageSize, currentLocation, userAsking);
	}

	/**
	 * Every status code, 500 included, maps to the same generic exception string from resources.
	 */
	private String getServiceErrorMessage(int error_code){
		String error_message = null;
		switch (error_code) {
		case 500:
			error_message = context.getResources().getString(R.string.message_generic_exception);
			break;
		default:
			error_message = context.getResources().getString(R.string.message_generic_exception);
			break;
		}
		return error_message;
	}

	/**
	 * The JSONObject constructor needs a top-level JSON object, so an array or malformed text
	 * throws JSONException. The calling task catches that and turns it into an error message. A
	 * new ContentParser is created on each call.
	 */
	private List<Content> jsonToContents(String webPage)throws JSONException {
		List<Content> contents = null;
		ContentParser contentsParser = new ContentParser(context);

		JSONObject jObject = new JSONObject(webPage);
		contents = contentsParser.parse(jObject);
		return contents;
	}

	public Object getDelegate() {
		return delegate;
	}

	/**
	 * Accepts Object but casts at once, so a value that is not a ContentLoaderDelegate throws
	 * ClassCastException here.
	 */
	public void setDelegate(Object delegate) {
		this.delegate = (ContentLoaderDelegate)delegate;
	}

	/**
	 * Gives runningTask one type that can hold any search kind: parameters are untyped Objects, no
	 * progress is published, and the result is the parsed content list.
	 */
	private abstract class Task extends AsyncTask<Object, Void, List<Content>> {

	}

	private class ContentSearchByIdTask extends Task {

		/**
		 * Set on the worker thread and read in onPostExecute. AsyncTask orders those calls, so the
		 * value written in doInBackground is the one delivered.
		 */
		private String error_message = null;

		@Override
		protected List<Content> doInBackground(Object... params) {
			Log.d(TAG, "ContentSearchByIdTask: doInBackground");
			String productId = (String)params[0];
			Location currentLocation = (Location)params[1];
			User userAsking = (User)params[2];
			String charset = "UTF-8";
			// Starts out empty. An exception anywhere in the try therefore delivers an empty list
			// with a message, while a non-200 status delivers null with a message.
			List<Content> contents = new ArrayList<Content>();;
			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_products", context);
				String queryProductEncoded = URLEncoder.encode(productId, charset);
				// %s prints each double with Double.toString, so the decimal separator is always a
				// dot: 45.07 and 7.68 give "lat=45.07&lon=7.68". A null location throws here, and
				// the catch below turns that into an error message.
				String queryLocation = String.format("lat=%s&lon=%s", currentLocation.getLatitude(), currentLocation.getLongitude());
				// The encoded id becomes a path segment after the service URL, and the location
				// goes into the query string.
				String url = serviceUrl + "/" + queryProductEncoded + "?" + queryLocation;
				Log.d(TAG, "ContentSearchByIdTask  -  url: " + ((url != null) ? url : "null"));
				String basicAuth = null;
				// Without a requesting user, the request is sent with no credentials.
				if (userAsking != null)
					basicAuth = userAsking.getBasicAuth();
				// Only whether credentials exist is logged; their value is masked.
				Log.d(TAG, "ContentSearchByIdTask  -  basicAuth: " + ((basicAuth != null) ? "<hidden>" : "null"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int error_code = response.getStatusLine().getStatusCode();
				// Any status other than 200 stops here, before the body is read.
				if (error_code != 200) {
					error_message = getServiceErrorMessage(error_code);
					return null;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				// The body is decoded as UTF-8, the same charset used to encode the query values.
				String webPage = NetUtil.convertInputStreamToString(is, charset);
				contents = jsonToContents(webPage);
			} 
			catch (Exception e) {
				e.printStackTrace();
				// FUtils supplies the message text for this exception. contents keeps its current
				// value, normally the empty list.
				error_message = FUtils.getErrorMessage(e, context);
			}
			Log.d(TAG, "ContentSearchByIdTask: doInBackground - END");
			return contents;
		}

		@Override
		protected void onPostExecute(List<Content> contents) {
			Log.d(TAG, "ContentSearchByIdTask: onPostExecute");
			// On success error_message is null. On failure it is set, and contents is null after a
			// bad status or the empty list after an exception.
			delegate.contentsLoaded(contents, error_message);
		}
	}

	private class ContentSearchByTextTask extends Task {

		private String error_message = null;

		@Override
		protected List<Content> doInBackground(Object... params) {
			Log.d(TAG, "ContentSearchByTextTask: doInBackground");
			String text = (String)params[0];
			int page = (Integer)params[1];
			int pageSize = (Integer)params[2];
			Location currentLocation = (Location)params[3];
			User userAsking = (User)params[4];
			String charset = "UTF-8";
			List<Content> contents = new ArrayList<Content>();;
			try { 
				String serviceUrl = ServiceUtil.serviceUrl("service_search_products", context);
				// URLEncoder turns spaces into '+' and escapes reserved characters, so "red shoes
				// & bags" becomes "q=red+shoes+%26+bags".
				String queryTextEncoded = String.format("q=%s", URLEncoder.encode(text, charset));
				// page and pageSize are sent exactly as given, with no range check here.
				String queryPage = String.format("page=%s&pageSize=%s", page, pageSize);
				String queryLocation = String.format("lat=%s&lon=%s", currentLocation.getLatitude(), currentLocation.getLongitude());
				// Gives a URL of the form base?q=...&page=2&pageSize=20&lat=...&lon=..., with the
				// parameters in this fixed order.
				String url = serviceUrl + "?" + queryTextEncoded + "&" + queryPage + "&" + queryLocation;
				Log.d(TAG, "ContentSearchByTextTask  -  url: " + ((url != null) ? url : "null"));
				String basicAuth = null;
				if (userAsking != null)
					basicAuth = userAsking.getBasicAuth();
				Log.d(TAG, "ContentSearchByTextTask  -  basicAuth: " + ((basicAuth != null) ? "<hidden>" : "null"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int error_code = response.getStatusLine().getStatusCode();
				if (error_code != 200) {
					error_message = getServiceErrorMessage(error_code);
					return null;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				String webPage = NetUtil.convertInputStreamToString(is, charset);
				contents = jsonToContents(webPage);
			} 
			catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}
			return contents;
		}

		@Override
		protected void onPostExecute(List<Content> contents) {
			Log.d(TAG, "ContentSearchByTextTask: onPostExecute");
			delegate.contentsLoaded(contents, error_message);
		}
	}


	private class ContentSearchByCategoryTask extends Task {

		private String error_message = null;

		@Override
		protected List<Content> doInBackground(Object... params) {
			Log.d(TAG, "ContentSearchByCategoryTask: doInBackground");
			String categoryId = (String)params[0];
			int page = (Integer)params[1];
			int pageSize = (Integer)params[2];
			Location currentLocation = (Location)params[3];
			User userAsking = (User)params[4];
			String otype = (String)params[5];
			String charset = "UTF-8";
			List<Content> contents = new ArrayList<Content>();;

			// These equals calls run outside any try block, so a null otype throws on the worker
			// thread and is not turned into an error message.
			if (otype.equals("event") || otype.equals("news")){
				try {
					// get today's date
					Calendar c = new GregorianCalendar();
					// Clearing the time fields gives local midnight, so items ending later today
					// still pass the endDate filter below.
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);
					Date today = c.getTime();

					// convert date to UTC
					SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					// Formatting in UTC shifts local midnight: in a zone two hours ahead of UTC it
					// prints as 22:00:00Z of the previous day.
					dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
					String todayStr = dateFormatUTC.format(today);

					// Keeps items whose endDate is today or later and whose categories start with
					// categoryId, sorted by startDate and then endDate, both ascending. categoryId
					// is inserted raw here and is escaped only as part of the whole string below.
					String fquery=  "fq=endDate:["+todayStr+" TO *]"+
							"&q=* OR **"+
							"&fq=categories:"+categoryId+"*"+
							"&sort=startDate asc, endDate asc";

					// The whole filter is encoded as one value. Its own '&' and '=' therefore
					// reach the server inside the fquery parameter and do not split the outer
					// query.
					String fqueryEncoded = URLEncoder.encode(fquery, charset);

					// The numbers are appended without encoding. The location is concatenated
					// directly, so it uses the same Double.toString form as the %s formatting
					// elsewhere.
					String p = "page="+String.valueOf(page)+"&pageSize="+String.valueOf(pageSize)+"&lat="+currentLocation.getLatitude()+"&lon="+currentLocation.getLongitude();
					p+= "&fquery=" + fqueryEncoded;

					String serviceUrl = ServiceUtil.serviceUrl("service_search_products", context);
					Log.d(TAG, "OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
					Log.d(TAG, p);
					Log.d(TAG, "OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");

					String url = serviceUrl + "?" + p ;
					Log.d(TAG, "ContentSearchByCategoryTask  -  url: " + ((url != null) ? url : "null"));
					String basicAuth = null;
					if (userAsking != null)
						basicAuth = userAsking.getBasicAuth();
					Log.d(TAG, "ContentSearchByCategoryTask  -  basicAuth: " + ((basicAuth != null) ? "<hidden>" : "null"));

					HttpResponse response = NetUtil.getData(url, basicAuth, context);

					int error_code = response.getStatusLine().getStatusCode();
					if (error_code != 200) {
						error_message = getServiceErrorMessage(error_code);
						return null;
					}

					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();

					String webPage = NetUtil.convertInputStreamToString(is, charset);
					contents = jsonToContents(webPage);
				}
				catch (Exception e) {
					e.printStackTrace();
					error_message = FUtils.getErrorMessage(e, context);
				}	

			}else{
				// Any other type uses the plain product listing, filtered by category with no date
				// window.
				try {
					String serviceUrl = ServiceUtil.serviceUrl("service_products", context);
					String categoryEncoded = URLEncoder.encode(categoryId, charset);
					String queryCategoryEncoded = String.format("category=%s", categoryEncoded);
					String queryPage = String.format("page=%s&pageSize=%s", page, pageSize);
					String queryLocation = String.format("lat=%s&lon=%s", currentLocation.getLatitude(), currentLocation.getLongitude());
					String url = serviceUrl + "?" + queryCategoryEncoded + "&" + queryPage + "&" + queryLocation;
					Log.d(TAG, "ContentSearchByCategoryTask  -  url: " + ((url != null) ? url : "null"));
					String basicAuth = null;
					if (userAsking != null)
						basicAuth = userAsking.getBasicAuth();
					Log.d(TAG, "ContentSearchByCategoryTask  -  basicAuth: " + ((basicAuth != null) ? "<hidden>" : "null"));

					HttpResponse response = NetUtil.getData(url, basicAuth, context);

					int error_code = response.getStatusLine().getStatusCode();
					if (error_code != 200) {
						error_message = getServiceErrorMessage(error_code);
						return null;
					}

					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();

					String webPage = NetUtil.convertInputStreamToString(is, charset);
					contents = jsonToContents(webPage);
				}
				catch (Exception e) {
					e.printStackTrace();
					error_message = FUtils.getErrorMessage(e, context);
				}
			}
			// In both branches an exception leaves contents as the empty list. A non-200 status
			// has already returned null from inside its branch.
			return contents;
		}

		@Override
		protected void onPostExecute(List<Content> contents) {
			Log.d(TAG, "ContentSearchByCategoryTask: onPostExecute");
			delegate.contentsLoaded(contents, error_message);
		}
	}

	private class ContentSearchByShopTask extends Task {

		private String error_message = null;

		@Override
		protected List<Content> doInBackground(Object... params) {
			Log.d(TAG, "ContentSearchByShopTask: doInBackground");
			// A null poi makes URLEncoder.encode throw a NullPointerException, which the catch
			// below turns into an error message.
			String poi = (String)params[0];
			int page = (Integer)params[1];
			int pageSize = (Integer)params[2];
			User userAsking = (User)params[3];
			String charset = "UTF-8";
			List<Content> contents = new ArrayList<Content>();;
			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_products", context);
				String poiEncoded = URLEncoder.encode(poi, charset);
				String queryPoiEncoded = String.format("shop=%s", poiEncoded);
				String queryPage = String.format("page=%s&pageSize=%s", page, pageSize);
				// No location parameters are added for shop queries.
				String url = serviceUrl + "?" + queryPoiEncoded + "&" + queryPage;
				Log.d(TAG, "ContentSearchByShopTask  -  url: " + ((url != null) ? url : "null"));
				String basicAuth = null;
				if (userAsking != null)
					basicAuth = userAsking.getBasicAuth();
				Log.d(TAG, "ContentSearchByShopTask  -  basicAuth: " + ((basicAuth != null) ? "<hidden>" : "null"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int error_code = response.getStatusLine().getStatusCode();
				if (error_code != 200) {
					error_message = getServiceErrorMessage(error_code);
					return null;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				String webPage = NetUtil.convertInputStreamToString(is, charset);
				contents = jsonToContents(webPage);
			} 
			catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}
			return contents;
		}

		@Override
		protected void onPostExecute(List<Content> contents) {
			Log.d(TAG, "ContentSearchByShopTask: onPostExecute");
			delegate.contentsLoaded(contents, error_message);
		}
	}

	private class ContentSearchLikedToTask extends Task {

		private String error_message = null;

		@Override
		protected List<Content> doInBackground(Object... params) {
			Log.d(TAG, "ContentSearchLikedToTask: doInBackground");
			User user = (User)params[0];
			int page = (Integer)params[1];
			int pageSize = (Integer)params[2];
			User userAsking = (User)params[3];
			String charset = "UTF-8";
			List<Content> contents = new ArrayList<Content>();;
			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_products", context);
				// A null user throws here; the exception is caught and yields an error message
				// with the empty list.
				String usernameEncoded = URLEncoder.encode(user.getUsername(), charset);
				String queryUserEncoded = String.format("likedby=%s", usernameEncoded);
				String queryPage = String.format("page=%s&pageSize=%s", page, pageSize);
				// Gives a URL of the form base?likedby=name&page=...&pageSize=..., with the
				// username percent-encoded.
				String url = serviceUrl + "?" + queryUserEncoded + "&" + queryPage;
				Log.d(TAG, "ContentSearchLikedToTask  -  url: " + ((url != null) ? url : "null"));
				String basicAuth = null;
				if (userAsking != null)
					basicAuth = userAsking.getBasicAuth();
				Log.d(TAG, "ContentSearchLikedToTask  -  basicAuth: " + ((basicAuth != null) ? "<hidden>" : "null"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int error_code = response.getStatusLine().getStatusCode();
				if (error_code != 200) {
					error_message = getServiceErrorMessage(error_code);
					return null;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				String webPage = NetUtil.convertInputStreamToString(is, charset);
				contents = jsonToContents(webPage);
			} 
			catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}
			return contents;
		}

		@Override
		protected void onPostExecute(List<Content> contents) {
			Log.d(TAG, "ContentSearchLikedToTask: onPostExecute");
			delegate.contentsLoaded(contents, error_message);
		}
	}

	private class ContentSearchCreatedByTask extends Task {

		private String error_message = null;

		@Override
		protected List<Content> doInBackground(Object... params) {
			Log.d(TAG, "ContentSearchCreatedByTask: doInBackground");
			User user = (User)params[0];
			int page = (Integer)params[1];
			int pageSize = (Integer)params[2];
			User userAsking = (User)params[3];
			String charset = "UTF-8";
			List<Content> contents = new ArrayList<Content>();;
			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_products", context);
				String usernameEncoded = URLEncoder.encode(user.getUsername(), charset);
				// Runs the same steps as the liked query; only the createdby key differs.
				String queryUserEncoded = String.format("createdby=%s", usernameEncoded);
				String queryPage = String.format("page=%s&pageSize=%s", page, pageSize);
				String url = serviceUrl + "?" + queryUserEncoded + "&" + queryPage;
				Log.d(TAG, "ContentSearchCreatedByTask  -  url: " + ((url != null) ? url : "null"));
				String basicAuth = null;
				if (userAsking != null)
					basicAuth = userAsking.getBasicAuth();
				Log.d(TAG, "ContentSearchCreatedByTask  -  basicAuth: " + ((basicAuth != null) ? "<hidden>" : "null"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int error_code = response.getStatusLine().getStatusCode();
				if (error_code != 200) {
					error_message = getServiceErrorMessage(error_code);
					return null;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				String webPage = NetUtil.convertInputStreamToString(is, charset);
				contents = jsonToContents(webPage);
			} 
			catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}
			return contents;
		}

		@Override
		protected void onPostExecute(List<Content> contents) {
			Log.d(TAG, "ContentSearchCreatedByTask: onPostExecute");
			delegate.contentsLoaded(contents, error_message);
		}
	}


	private class ContentsTimelineTask extends Task {

		private String error_message = null;

		@Override
		protected List<Content> doInBackground(Object... params) {
			Log.d(TAG, "ContentsTimelineTask: doInBackground");
			int page = (Integer)params[0];
			int pageSize = (Integer)params[1];
			Location currentLocation = (Location)params[2];
			User userAsking = (User)params[3];
			String charset = "UTF-8";
			List<Content> contents = new ArrayList<Content>();;
			try {
				// This key selects a different service endpoint from the one used for plain
				// contents.
				String serviceUrl = ServiceUtil.serviceUrl("service_products_timeline", context);
				String queryPage = String.format("page=%s&pageSize=%s", page, pageSize);
				String queryLocation = String.format("lat=%s&lon=%s", currentLocation.getLatitude(), currentLocation.getLongitude());
				// No '?' is added here; the page and location parameters are appended to
				// serviceUrl with '&' as it stands.
				String url = serviceUrl + "&" + queryPage + "&" + queryLocation;
				Log.d(TAG, "ContentsTimelineTask  -  url: " + ((url != null) ? url : "null"));
				String basicAuth = null;
				if (userAsking != null)
					basicAuth = userAsking.getBasicAuth();
				Log.d(TAG, "ContentsTimelineTask  -  basicAuth: " + ((basicAuth != null) ? "<hidden>" : "null"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int error_code = response.getStatusLine().getStatusCode();
				if (error_code != 200) {
					error_message = getServiceErrorMessage(error_code);
					return null;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				String webPage = NetUtil.convertInputStreamToString(is, charset);
				contents = jsonToContents(webPage);
			} 
			catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}
			return contents;
		}

		@Override
		protected void onPostExecute(List<Content> contents) {
			Log.d(TAG, "ContentsTimelineTask: onPostExecute");
			delegate.contentsLoaded(contents, error_message);
		}
	}

	private class ContentsTask extends Task {

		private String error_message = null;

		@Override
		protected List<Content> doInBackground(Object... params) {
			Log.d(TAG, "ContentsTask: doInBackground");
			int page = (Integer)params[0];
			int pageSize = (Integer)params[1];
			Location currentLocation = (Location)params[2];
			User userAsking = (User)params[3];
			String charset = "UTF-8";
			List<Content> contents = new ArrayList<Content>();;
			try {
				// '?' is added to the base and the parameters then follow with '&', giving a URL
				// of the form base?&page=1&pageSize=20&lat=...&lon=....
				String serviceUrl = ServiceUtil.serviceUrl("service_products", context) + "?";
				String queryPage = String.format("page=%s&pageSize=%s", page, pageSize);
				String queryLocation = String.format("lat=%s&lon=%s", currentLocation.getLatitude(), currentLocation.getLongitude());
				String url = serviceUrl + "&" + queryPage + "&" + queryLocation;
				Log.d(TAG, "ContentsTimelineTask  -  url: " + ((url != null) ? url : "null"));
				String basicAuth = null;
				if (userAsking != null)
					basicAuth = userAsking.getBasicAuth();
				Log.d(TAG, "ContentsTask  -  basicAuth: " + ((basicAuth != null) ? "<hidden>" : "null"));

				HttpResponse response = NetUtil.getData(url, basicAuth, context);

				int error_code = response.getStatusLine().getStatusCode();
				if (error_code != 200) {
					error_message = getServiceErrorMessage(error_code);
					return null;
				}

				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();

				String webPage = NetUtil.convertInputStreamToString(is, charset);
				contents = jsonToContents(webPage);
			} 
			catch (Exception e) {
				e.printStackTrace();
				error_message = FUtils.getErrorMessage(e, context);
			}
			return contents;
		}

		@Override
		protected void onPostExecute(List<Content> contents) {
			Log.d(TAG, "ContentsTask: onPostExecute");
			// If cancelOperation cancelled this task, AsyncTask calls onCancelled instead, and
			// this method never runs.
			delegate.contentsLoaded(contents, error_message);
		}
	}

}
