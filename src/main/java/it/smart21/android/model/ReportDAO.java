/*
 * Reports abuse to a remote service off the main thread and tells the user the outcome. sendAbuse
 * starts a ReportAbuseTask that builds form fields from the Abuse, posts them with the asking
 * user's credentials and reads a status from the JSON reply. The task keeps any error text in its
 * own field. Back on the main thread it shows that text as a toast, or otherwise plays a
 * notification sound.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDAO {

	private static final String TAG = "ReportDAO";

	private Context context = null;

	/**
	 * Only the latest task is kept, so cancelOperation reaches just that one.
	 */
	private Task runningTask;
	private abstract class Task extends AsyncTask<Object, Void, String> {}

	public ReportDAO(Context ctx) {
		context = ctx;
	}
	
	/**
	 * cancel(true) may interrupt the request, and a cancelled task shows no toast and plays no
	 * sound.
	 */
	public void cancelOperation() {
		if (runningTask != null){
			String nameTask = runningTask.getClass().getSimpleName();
			Log.d(TAG, "cancelOperation: " + nameTask);
			runningTask.cancel(true);
		}
	}

	public void sendAbuse(Abuse abuse, User userAsking) {
		Log.d(TAG, "sendAbuse");
		// An AsyncTask runs only once, so each call needs a fresh instance.
		runningTask = new ReportAbuseTask();
		runningTask.execute(abuse, userAsking);
	}

	@SuppressWarnings("deprecation")
	private class ReportAbuseTask extends Task {

		/**
		 * Set on the background thread and read in onPostExecute; null means success.
		 */
		private String error_message = null;

		@Override
		protected String doInBackground(Object... params) {
			String status = null;
			Log.d(TAG, "ReportAbuseTask: doInBackground - START");

			Abuse abuse = (Abuse) params[0];
			User userAsking = (User) params[1];

			String charset = "UTF-8";

			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_report", context);
				Log.d(TAG, "serviceUrl: " + serviceUrl);

				List<NameValuePair> nameValuePairs;

				// A null type throws and is caught below. A type other than Product or Feedback
				// returns null without an error, so the sound still plays.
				if (abuse.getObjectType().equals("Product")) {

					nameValuePairs = new ArrayList<NameValuePair>(4);
					nameValuePairs.add(new BasicNameValuePair("objectId", abuse.getObjectId()));
					nameValuePairs.add(new BasicNameValuePair("objectType", abuse.getObjectType()));
					nameValuePairs.add(new BasicNameValuePair("abuseType", abuse.getAbuseType()));
					nameValuePairs.add(new BasicNameValuePair("text", abuse.getText()));
					
					Log.d(TAG, "ReportAbuseTask - nameValuePairs: " + nameValuePairs.toString());
					
				} else if (abuse.getObjectType().equals("Feedback")) {
					
					// Feedback reports send only the type and the text.
					nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("objectType", abuse.getObjectType()));
					nameValuePairs.add(new BasicNameValuePair("text", abuse.getText()));
					
					Log.d(TAG, "ReportAbuseTask - nameValuePairs: " + nameValuePairs.toString());
					
				} else {
					return status;
				}
				
				
				String basicAuth = null;
				if (userAsking != null) {
					basicAuth = userAsking.getBasicAuth();
				}
				// Logs only whether credentials exist, never their value.
				Log.d(TAG, "ReportAbuseTask  -  basicAuth: " + (basicAuth != null ? "set" : "none"));

				HttpResponse response = NetUtil.postData(serviceUrl, nameValuePairs, basicAuth, context);
				
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					String data = NetUtil.convertInputStreamToString(is, charset);
					status = getStatusFromJson(data); 
				} else {
					// Returns null at once, skipping the END log.
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, such as a body that is not a JSON object, leaves status null and
				// sets the toast text.
				error_message = FUtils.getErrorMessage(e, context);

			}
			
			Log.d(TAG, "ReportAbuseTask: doInBackground - END");

			// onPostExecute ignores this value and checks only error_message.
			return status;
		}

		/**
		 * Runs on the main thread; shows error_message when one was set, otherwise plays the
		 * sound. It is not called after cancel.
		 */
		@Override
		protected void onPostExecute(String status) {
			
			Log.d(TAG, "ReportAbuseTask: onPostExecute - START");

			if (error_message != null) {
				Toast.makeText(context, error_message, Toast.LENGTH_LONG).show();
			} else {
				FUtils.playSoundNotification(context);
			}
			
			Log.d(TAG, "ReportAbuseTask: onPostExecute - END");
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
	
	private String getStatusFromJson(String jstr) throws JSONException {
		String status = null;
		// {"status":"ok"} gives ok, while {} or {"status":null} gives null.
		JSONObject json = new JSONObject(jstr);
		status = json.isNull("status") ? null : json.getString("status");

		return status;
	}
}
