/*
 * Runs the read, create, update and delete calls for calendar events against services resolved
 * from ServiceUtil keys, each in its own AsyncTask. Every task builds a URL, with query parameters
 * for insert, update and delete, and sends it through NetUtil.getData with the logged-in user's
 * credentials when available. On status 200 it parses the body with EventParser into a list of
 * Event. onPostExecute then hands that list, or null, and a Smart21Exception, or null, to the one
 * delegate, so all four operations report through the same eventsLoaded callback.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.calendar.Event;
import it.smart21.android.exception.Smart21Exception;
import it.smart21.android.parser.EventParser;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDAO {
	
	private static final String TAG = "EventDAO";
	private Context context = null;
	private EventsLoaderDelegate delegate;
	/**
	 * Refers only to the task started last; each public operation replaces it without stopping the
	 * previous one, so earlier tasks keep running and still report to the delegate.
	 */
	private Task runningTask;
	
	public EventDAO(Context context, EventsLoaderDelegate delegate) {
		this.context = context;
		this.delegate = delegate;
	}
	
	/**
	 * cancel(true) may interrupt the background thread, and AsyncTask then calls onCancelled
	 * instead of onPostExecute, so the delegate gets no eventsLoaded call for that task. Before
	 * the first operation this does nothing.
	 */
	public void cancelOperation() {
		if(runningTask!=null) {
			String nameTask = runningTask.getClass().getSimpleName();
			Log.d(TAG, "cancelOperation: " + nameTask);
			runningTask.cancel(true);
		}		
	}
	
	public void getAll() {
		Log.d(TAG, "getAll");
		runningTask = new EventsGetAllTask();
		runningTask.execute();
	}
	
	/**
	 * date is autoboxed to Long by execute's Object varargs and unboxed again in EventInsertTask;
	 * the argument order must match the indexes read there.
	 */
	public void insert(String title, String description, long date) {
		Log.d(TAG, "insert");
		runningTask = new EventInsertTask();
		runningTask.execute(title, description, date);
	}
	
	public void update(String id, String title, String description, long date) {
		Log.d(TAG, "update");
		runningTask = new EventUpdateTask();
		runningTask.execute(id, title, description, date);
	}	
	
	public void delete(String id) {
		Log.d(TAG, "delete");
		runningTask = new EventDeleteTask();
		runningTask.execute(id);
	}
	
	/**
	 * Every status code, 500 included, maps to the same generic message from the app resources.
	 */
	private String getServiceErrorMessage(int code) {
		String error_message;
		switch (code) {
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
	 * The whole reply is read as one JSONObject, so a body that is a JSON array or malformed text
	 * throws JSONException.
	 */
	private ArrayList<Event> jsonToEvents(String jstr) throws JSONException {
		EventParser eventsParser = new EventParser();
		return eventsParser.parse(new JSONObject(jstr));
		
	}
	
	/**
	 * Common base so runningTask can hold any of the four tasks; each returns the parsed list and
	 * takes its arguments as Objects, cast back by position.
	 */
	private abstract class Task extends AsyncTask<Object, Void, ArrayList<Event>> {
		
	}
	
	/*
	Questa classe realizza il task di aggiornamento dati in background
	*/
	private class EventsGetAllTask extends Task {
		
		/**
		 * Carries the failure from doInBackground to onPostExecute, because the task's result type
		 * holds only the list; it stays null on success.
		 */
		private Smart21Exception smart21Exception = null;
		
		/**
		 * Reads no parameters; the URL is the service address alone.
		 */
		@Override
		protected ArrayList<Event> doInBackground(Object... params) {
			
			String charset = "UTF-8";
			ArrayList<Event> eventsFromService = null;
			
			try {
				String servizioEventiUrl = ServiceUtil.serviceUrl("service_all_events", context);
				
				Log.d(TAG, "EventsGetAllTask  -  url: " + servizioEventiUrl);
				
				String basicAuth = null;
				// A failure here, for example when no user is logged in, is ignored and the
				// request is still sent with basicAuth null.
				try {
					basicAuth = FUtils.getUserLogged(context).getBasicAuth();
				} catch (Exception e) {			
				}
				
				HttpResponse response = NetUtil.getData(servizioEventiUrl, basicAuth, context);
				
				StatusLine sl = response.getStatusLine();
				int code = sl.getStatusCode();
				// A non-200 reply leaves the list null and reports the generic service message
				// without reading the body.
				if(code!=200) {
					String error_message = getServiceErrorMessage(code);
					smart21Exception = new Smart21Exception(error_message);
				} else {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					String JSONstr = NetUtil.convertInputStreamToString(is, charset); //lancia IOException
					eventsFromService = jsonToEvents(JSONstr); //lancia JSONException
				}
			} catch (Exception e) {
				// Any other failure (network, IO or JSON) becomes a message from
				// FUtils.getErrorMessage; the list stays null because it is assigned only as the
				// last step of the try.
				e.printStackTrace();
				String errorMsg = FUtils.getErrorMessage(e, context);
				smart21Exception = new Smart21Exception(errorMsg);
			}
			return eventsFromService;
		}
		
		/**
		 * Runs on the UI thread after doInBackground; on success the exception is null, otherwise
		 * the list is null.
		 */
		@Override
		protected void onPostExecute(ArrayList<Event> eventsFromService) {	
			Log.d(TAG, "onPostExecute");
			delegate.eventsLoaded(eventsFromService, smart21Exception);
		}
	}
	
	private class EventInsertTask extends Task {
		
		private Smart21Exception smart21Exception = null;
		
		@Override
		protected ArrayList<Event> doInBackground(Object... params) {
			
			// Arguments arrive in the order insert passed them: title, description, then the boxed
			// date.
			String title = (String) params[0];
			String description = (String) params[1];
			long date = (Long) params[2];
			String charset = "UTF-8";
			ArrayList<Event> eventsFromService = null;			
			
			try {
				String insertServizioEventiUrl = ServiceUtil.serviceUrl("service_create_event", context);
				// Title and description are form-encoded and date is written as a plain number,
				// e.g. title "Team day", description "a&b", date 1000 gives
				// title=Team+day&description=a%26b&date=1000. A null title or description makes
				// encode throw, which ends in the catch below.
				String parameters = String.format("title=%s&description=%s&date=%s", 
						URLEncoder.encode(title, charset), 
						URLEncoder.encode(description, charset),
						date);
				String urlName = insertServizioEventiUrl + "?" + parameters;
				
				Log.d(TAG, "EventInsertTask  -  url: " + urlName);
				
				String basicAuth = null;
				try {
					basicAuth = FUtils.getUserLogged(context).getBasicAuth();
				} catch (Exception e) {			
				}
				
				HttpResponse response = NetUtil.getData(urlName, basicAuth, context);
				StatusLine sl = response.getStatusLine();
				int code = sl.getStatusCode();
				if(code!=200) {
					String error_message = getServiceErrorMessage(code);
					smart21Exception = new Smart21Exception(error_message);
				} else {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					
					String JSONstr = NetUtil.convertInputStreamToString(is, charset); //lancia IOException
					eventsFromService = jsonToEvents(JSONstr); //lancia JSONException
				}
			} catch (Exception e) {
				e.printStackTrace();
				String errorMsg = FUtils.getErrorMessage(e, context);
				smart21Exception = new Smart21Exception(errorMsg);
			}
			return eventsFromService;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Event> eventsFromService) {	
			Log.d(TAG, "onPostExecute");
			delegate.eventsLoaded(eventsFromService, smart21Exception);			
		}
	}
	
	private class EventUpdateTask extends Task {
		
		private Smart21Exception smart21Exception = null;
		
		@Override
		protected ArrayList<Event> doInBackground(Object... params) {
			
			// Same order as update's arguments: id, title, description, then the boxed date.
			String id = (String) params[0];
			String title = (String) params[1];
			String description = (String) params[2];
			long date = (Long) params[3];
			String charset = "UTF-8";
			ArrayList<Event> eventsFromService = null;			
			
			try {
				String updateServizioEventiUrl = ServiceUtil.serviceUrl("service_update_event", context);
				// Only title and description are encoded; id is put into the query as given.
				String parameters = String.format("id=%s&title=%s&description=%s&date=%s", 
						id,
						URLEncoder.encode(title, charset), 
						URLEncoder.encode(description, charset),
						date);
				String urlName = updateServizioEventiUrl + "?" + parameters;
				
				Log.d(TAG, "EventUpdateTask  -  url: " + urlName);
				
				String basicAuth = null;
				try {
					basicAuth = FUtils.getUserLogged(context).getBasicAuth();
				} catch (Exception e) {			
				}
				
				HttpResponse response = NetUtil.getData(urlName, basicAuth, context);
				StatusLine sl = response.getStatusLine();
				int code = sl.getStatusCode();
				if(code!=200) {
					String error_message = getServiceErrorMessage(code);
					smart21Exception = new Smart21Exception(error_message);
				} else {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					
					String JSONstr = NetUtil.convertInputStreamToString(is, charset); //lancia IOException
					eventsFromService = jsonToEvents(JSONstr); //lancia JSONException
				}
			} catch (Exception e) {
				e.printStackTrace();
				String errorMsg = FUtils.getErrorMessage(e, context);
				smart21Exception = new Smart21Exception(errorMsg);
			}
			return eventsFromService;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Event> eventsFromService) {	
			Log.d(TAG, "onPostExecute");
			delegate.eventsLoaded(eventsFromService, smart21Exception);			
		}
	}
	
	private class EventDeleteTask extends Task {
		
		private Smart21Exception smart21Exception = null;
		
		@Override
		protected ArrayList<Event> doInBackground(Object... params) {
			
			String id = (String) params[0];
			String charset = "UTF-8";
			ArrayList<Event> eventsFromService = null;			
			
			try {
				String deleteServizioEventiUrl = ServiceUtil.serviceUrl("service_delete_event", context);
				// The query carries only the id as given, yet the reply is still parsed as an
				// event list like the other tasks.
				String parameters = String.format("id=%s", 
						id);
				String urlName = deleteServizioEventiUrl + "?" + parameters;
				
				Log.d(TAG, "EventDeleteTask  -  url: " + urlName);
				
				String basicAuth = null;
				try {
					basicAuth = FUtils.getUserLogged(context).getBasicAuth();
				} catch (Exception e) {			
				}
				
				HttpResponse response = NetUtil.getData(urlName, basicAuth, context);
				StatusLine sl = response.getStatusLine();
				int code = sl.getStatusCode();
				if(code!=200) {
					String error_message = getServiceErrorMessage(code);
					smart21Exception = new Smart21Exception(error_message);
				} else {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					String JSONstr = NetUtil.convertInputStreamToString(is, charset); //lancia IOException
					eventsFromService = jsonToEvents(JSONstr); //lancia JSONException
				}
			} catch (Exception e) {
				e.printStackTrace();
				String errorMsg = FUtils.getErrorMessage(e, context);
				smart21Exception = new Smart21Exception(errorMsg);
			}
			return eventsFromService;
		}
		
		@Override
		protected void onPostExecute(ArrayList<Event> eventsFromService) {	
			Log.d(TAG, "onPostExecute");
			delegate.eventsLoaded(eventsFromService, smart21Exception);			
		}
	}
	
	/*
	Setta il delegate
	*/
	public void setDelegate(EventsLoaderDelegate delegate) {
		// Replaces the delegate that onPostExecute calls; a task still running reports to the new
		// one, since the field is read only when the task completes.
		this.delegate = delegate;
	}
	
}
