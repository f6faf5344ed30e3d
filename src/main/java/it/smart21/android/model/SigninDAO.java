/*
 * Signs a user in on a background AsyncTask. signIn puts the URL-encoded credentials in the query
 * string of a GET request. The task then hands either the raw response body or a localized error
 * message to the SigninLoaderDelegate on the UI thread. setDelegate must be called before the task
 * finishes, because onPostExecute calls the delegate without a check.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class SigninDAO  {
	private final static String TAG = "SigninDAO";
	
	/**
	 * Holds only the task most recently started by signIn; a new call replaces it, and the earlier
	 * task can no longer be cancelled here.
	 */
	private Task runningTask;
	private SigninLoaderDelegate delegate; 
	private Context context = null;
	
	public SigninDAO(Context context)
	{
		this.context = context;		
	}
	
	public void cancelOperation() {
		if(runningTask != null) {
			String nameTask = runningTask.getClass().getSimpleName();
			Log.d(TAG, "cancelOperation: " + nameTask);
			// A cancelled AsyncTask skips onPostExecute, so the delegate gets no callback.
			runningTask.cancel(true);
		}		
	}		
	
	public void signIn(String username, String password) {
		Log.d(TAG, "signIn");			
		runningTask = new UserSignInTask();
		runningTask.execute(username, password);
	}
	
	/** Restituisce il messaggio di errore associato allo status code della risposta */
	private String getServiceErrorMessage(int statusCode) {
		String error_message;
		switch (statusCode) {
			case HttpStatus.SC_UNAUTHORIZED:
				error_message = context.getResources().getString(R.string.message_authentication_exception);
				break;
			case HttpStatus.SC_INTERNAL_SERVER_ERROR:
				error_message = context.getResources().getString(R.string.message_generic_exception);
				break;
			default:
				error_message = context.getResources().getString(R.string.message_generic_exception);
				break;
		}	
		return error_message;
	}				
	
	// Task astratto generico
	private abstract class Task extends AsyncTask<Object, Void, String> {}
	
	// Task asincrono per il signin
	private class UserSignInTask extends Task {		
		private String error_message = null;
		
		@Override
		protected String doInBackground(Object... params) {
			Log.d(TAG, "UserSignInTask: doInBackground - START");
			String response = null;		
			String username = (String) params[0];
			String password = (String) params[1];
			String charset = "UTF-8";
			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_signin", context);
				// URLEncoder form-encodes each value, so "a b&c" becomes "a+b%26c" and cannot
				// split the query string.
				String usernameEncoded = URLEncoder.encode(username, charset);
				String passwordEncoded = URLEncoder.encode(password, charset);
				String queryUserEncoded = String.format("username=%s&password=%s", usernameEncoded, passwordEncoded);				
				String url = serviceUrl + "?" + queryUserEncoded;
				Log.d(TAG, "UserSignInTask - url: " + serviceUrl);

				HttpResponse httpResponse = NetUtil.getData(url, null, context);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Any status other than 200 ends the task with a null response and a status-based
				// message.
				if (statusCode != HttpStatus.SC_OK) {
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}				

				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				response = NetUtil.convertInputStreamToString(is, charset);
			} catch (Exception e) {
			    e.printStackTrace();
			    // The body is assigned only after every step succeeds, so on failure the delegate
			    // gets a null response with a message, and on success the message stays null.
			    error_message = FUtils.getErrorMessage(e, context);				    
			}
			return response;
		}

		@Override
		protected void onPostExecute(String response) {
			Log.d(TAG, "UserSignInTask: onPostExecute");
			
			delegate.signedIn(response, error_message);
		}
	}
	
	// metodi per la gestione del delegate	
	public Object getDelegate() {
		return delegate;
	}

	/**
	 * The cast throws ClassCastException for any object that is not a SigninLoaderDelegate.
	 */
	public void setDelegate(Object delegate) {
		this.delegate = (SigninLoaderDelegate) delegate;
	}		
}
