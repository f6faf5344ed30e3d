/*
 * Registers a new user on a background AsyncTask, either with plain form fields or through a photo
 * upload. Both tasks follow the same steps: post the data, and map any status other than 200 to a
 * localized message. Otherwise they read basicAuth from the JSON body and build a User from the
 * caller's values. The User, or null with a message, reaches the SignupLoaderDelegate on the UI
 * thread, so setDelegate must come before a task finishes. Only the most recently started task is
 * held for cancelOperation.
 */
package it.smart21.android.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupDAO {
	private final static String TAG = "SignupDAO";
	
	/**
	 * Holds only the last task started by signUp or signUpWithPhoto; each new call overwrites it.
	 */
	private Task runningTask;
	private SignupLoaderDelegate delegate; 
	private Context context = null;
	
	/** Costruttore **/
	public SignupDAO(Context context)
	{
		this.context = context;		
	}
	
	/** Cancella operazione corrente */
	public void cancelOperation() {
		if(runningTask != null) {
			String nameTask = runningTask.getClass().getSimpleName();
			Log.d(TAG, "cancelOperation: " + nameTask);
			// A cancelled AsyncTask does not run onPostExecute, so the delegate hears nothing
			// about a cancelled signup.
			runningTask.cancel(true);
		}		
	}		
	
	/** 
	 * Esegue la registrazione dell'utente 
	 */
	public void signUp(String fullname, String username, String email, String password, String photo, String tokenFb) {
		Log.d(TAG, "signUp");
		// The arguments go in a fixed order that doInBackground reads back by index; here the
		// fifth one, the photo, is a String.
		runningTask = new UserSignUpTask();
		runningTask.execute(fullname, username, email, password, photo, tokenFb);
	}	
	
	/** 
	 * Esegue la registrazione dell'utente con la foto
	 */
	public void signUpWithPhoto(String fullname, String username, String email, String password, Uri photo, String tokenFb) {
		Log.d(TAG, "signUp");
		runningTask = new UserSignUpWithPhotoTask();
		// Same order as signUp, but the fifth argument is a Uri, and UserSignUpWithPhotoTask casts
		// it back to Uri.
		runningTask.execute(fullname, username, email, password, photo, tokenFb);
	}
	
	/** 
	 * Restituisce il messaggio di errore associato allo status code della risposta
	 */
	private String getServiceErrorMessage(int statusCode) {
		String error_message;
		// Codes 406, 409 and 410 get specific messages: invalid username, existing user and
		// existing email. 401 and any other code, such as 500, get the generic registration error.
		switch (statusCode) {
			case 401:
				error_message = context.getResources().getString(R.string.message_user_registration_generic_error);
				break;
			case 406:
				error_message = context.getResources().getString(R.string.message_username_not_valid_error);
				break;
			case 409:
				error_message = context.getResources().getString(R.string.message_user_already_exists);
				break;
			case 410: 
				error_message = context.getResources().getString(R.string.message_user_email_already_exists);
				break;				
			default: 
				error_message = context.getResources().getString(R.string.message_user_registration_generic_error);
				break;
		}		
		return error_message;
	}		
	
	/** 
	 * Restituisce il basicAuth a partire dalla response 
	 */
	private String getBasicAuthFromJson(String response) throws JSONException  {
		// A missing key and an explicit JSON null both yield null, since isNull covers both. A
		// body that is not a JSON object throws JSONException, which the tasks turn into the
		// generic error.
		JSONObject jsonResult = new JSONObject(response);
		return (jsonResult.isNull("basicAuth") ? null : jsonResult.getString("basicAuth"));
	}		
		
	// Task astratto generico
	private abstract class Task extends AsyncTask<Object, Void, User> {}
	
	// Task asincrono per il signup	    
	private class UserSignUpTask extends Task {		
		private String error_message = null;
		
		@Override
		protected User doInBackground(Object...params) {
			Log.d(TAG, "UserSignUpTask: doInBackground - START");
			HttpResponse httpResponse;
			String fullname = (String) params[0];
			String username = (String) params[1];
			String email = (String) params[2];				
			String password = (String) params[3];				
			String photo = (String) params[4];		
			String tokenFb = (String) params[5];			
			String charset = "UTF-8";

			User user = null;
			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_signup", context);
				Log.d(TAG, "UserSignUpTask - serviceUrl: " + serviceUrl);				
				
				// The list holds five form fields. The photo String is not sent here; it is only
				// stored on the returned User.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				nameValuePairs.add(new BasicNameValuePair("fullName", fullname));
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("email", email));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("facebookToken", tokenFb));				
				Log.d(TAG, "UserSignUpTask - username: " + username);							

				httpResponse = NetUtil.postData(serviceUrl, nameValuePairs, null, context);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Any status other than 200 ends the task with a null user and the status-based
				// message.
				if (statusCode != HttpStatus.SC_OK) {
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}
				
				HttpEntity httpEntity = httpResponse.getEntity();				
				InputStream is = httpEntity.getContent();
				String response = NetUtil.convertInputStreamToString(is, charset);								
				// Only basicAuth is read from the body, and it may be null. The User gets the
				// caller's own values and an empty properties map.
				String basicAuth = getBasicAuthFromJson(response);	
				// istanzio l'utente
				user = new User(username, fullname, email, photo, basicAuth, new HashMap<String, Property>());
								
			} catch (Exception e) {
			    e.printStackTrace();
			    // Any exception, whether from the network, the stream or JSON parsing, sets the
			    // generic registration error rather than a message derived from the exception.
			    error_message = context.getResources().getString(R.string.message_user_registration_generic_error);
			}
			Log.d(TAG, "UserSignUpTask: doInBackground - END");
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			Log.d(TAG, "UserSignUpTask: onPostExecute - START");
			// On success the user is non-null and the message is null; on failure the user is null
			// and the message is set.
			delegate.signedUp(user, error_message);
			Log.d(TAG, "UserSignUpTask: onPostExecute - END");
		}
	}		
	
	// Task asincrono per il signup con foto	    
	private class UserSignUpWithPhotoTask extends Task {		
		private String error_message = null;
		
		@Override
		protected User doInBackground(Object...params) {
			Log.d(TAG, "UserSignUpWithPhotoTask: doInBackground - START");
			HttpResponse httpResponse;
			String fullname = (String) params[0];
			String username = (String) params[1];
			String email = (String) params[2];				
			String password = (String) params[3];
			Uri photo = (Uri) params[4];
			String tokenFb = (String) params[5];			
			String charset = "UTF-8";

			User user = null;
			try {
				// This path uses its own service key and passes every field, plus the photo Uri,
				// to NetUtil.signUpWithPhoto.
				String serviceUrl = ServiceUtil.serviceUrl("service_signup_with_photo", context);
				Log.d(TAG, "UserSignUpWithPhotoTask - serviceUrl: " + serviceUrl);
				
				httpResponse = NetUtil.signUpWithPhoto(serviceUrl, fullname, username, email, password, photo, tokenFb, context);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					error_message = getServiceErrorMessage(statusCode);
					return null;
				}
				
				HttpEntity httpEntity = httpResponse.getEntity();				
				InputStream is = httpEntity.getContent();
				String response = NetUtil.convertInputStreamToString(is, charset);
				String basicAuth = getBasicAuthFromJson(response);
				// istanzio l'utente
				String photoPath = (photo != null ? photo.getPath() : null);			
				user = new User(username, fullname, email, photoPath, basicAuth, new HashMap<String, Property>());
								
			} catch (Exception e) {
			    e.printStackTrace();
			    error_message = context.getResources().getString(R.string.message_user_registration_generic_error);
			}
			Log.d(TAG, "UserSignUpWithPhotoTask: doInBackground - END");
			return user;
		}

		@Override
		protected void onPostExecute(User user) {
			Log.d(TAG, "UserSignUpWithPhotoTask: onPostExecute - START");
			delegate.signedUp(user, error_message);
			Log.d(TAG, "UserSignUpWithPhotoTask: onPostExecute - END");
		}
	}				
	
	// metodi per la gestione del delegate	
	public Object getDelegate() {
		return delegate;
	}

	public void setDelegate(Object delegate) {
		// The cast throws ClassCastException for any object that is not a SignupLoaderDelegate.
		this.delegate = (SignupLoaderDelegate) delegate;
	}
}
