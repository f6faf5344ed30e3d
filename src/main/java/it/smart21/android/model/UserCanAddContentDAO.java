/*
 * Asks the server whether a user may add content. It requests the product-add service with the
 * user's basicAuth and reports a boolean to the UserCanAddContentLoaderDelegate. Only the latest
 * task is kept for cancelOperation, and the delegate must be set before that task finishes.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class UserCanAddContentDAO  {
	private final static String TAG = "UserCanAddContentDAO";
	
	private Task runningTask;
	private UserCanAddContentLoaderDelegate delegate; 
	private Context context = null;
	
	public UserCanAddContentDAO(Context context)
	{
		this.context = context;		
	}
	
	public void cancelOperation() {
		if(runningTask != null) {
			String nameTask = runningTask.getClass().getSimpleName();
			Log.d(TAG, "cancelOperation: " + nameTask);
			runningTask.cancel(true);
		}		
	}		
	
	public void canAdd(User user) {
		Log.d(TAG, "canAdd");			
		runningTask = new UserCanAddContentTask();
		runningTask.execute(user);
	}
	
	// Task astratto generico
	private abstract class Task extends AsyncTask<Object, Void, Boolean> {}
	
	// Task asincrono per il controllo
	private class UserCanAddContentTask extends Task {		

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean can = null;		
			try {
				String serviceUrl = ServiceUtil.serviceUrl("service_product_add", context);
				Log.d(TAG, "ContentUploadTask  -  url: " + serviceUrl);
				User user = (User) params[0];
				// A null user leads to a request with a null basicAuth.
				String basicAuth = (user == null ? null : user.getBasicAuth());
				Log.d(TAG, "CommentsGetByDiscussionIdTask  -  basicAuth: " + (basicAuth != null ? "***" : null));
				
				HttpResponse httpResponse = NetUtil.getData(serviceUrl, basicAuth, context);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Any 2xx status counts as allowed: 200 or 204 give true, while 401 or 403 give
				// false.
				can = (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES);
			} catch (Exception e) {
			    e.printStackTrace();
			    // Failures give false, so the result is never null and unboxing it into the
			    // delegate's boolean cannot throw.
			    can = false;
			}
			return can;
		}

		@Override
		protected void onPostExecute(Boolean can) {
			delegate.canAdd(can);
		}
	}						
	
	// metodi per la gestione del delegate	
	public Object getDelegate() {
		return delegate;
	}

	public void setDelegate(Object delegate) {
		this.delegate = (UserCanAddContentLoaderDelegate) delegate;
	}		
	
}
