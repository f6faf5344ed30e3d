/*
 * Uploads one pending content item to the service found under the key "service_content_add" and
 * hands the id the server returns to a delegate. execute() starts a NewContentUploadTask, which
 * does the POST and the JSON parsing off the UI thread and returns the id string. AsyncTask then
 * passes that id to onPostExecute, which calls delegate.uploadCompleted with the same
 * UploadPendant so the caller can tell which upload finished. The four references given to the
 * constructor are read by the task and never reassigned.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.uploads.manager.UploadPendant;
import it.smart21.android.uploads.manager.UploadPendantDelegate;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentUploaderDAO {

	private static final String TAG = "ContentUploaderDAO";
	private Context context = null;
	private UploadPendant uploadPendant;
	private User userAsking;
	private Task runningTask;
	private UploadPendantDelegate delegate;
	
	
	public ContentUploaderDAO(UploadPendant uploadPendant, User userAsking, Context context, UploadPendantDelegate delegate) {
		this.uploadPendant = uploadPendant;
		this.userAsking = userAsking;
		this.context = context;
		this.delegate = delegate;
	}
	
	/**
	 * Each call builds a fresh task because AsyncTask lets an instance execute only once, so
	 * calling this twice sends the same content twice.
	 */
	public void execute() {
		Log.d(TAG, "execute");
		runningTask = new NewContentUploadTask();
		runningTask.execute();
	}
	
	/**
	 * Returns the "id" member as a string, or null when the key is missing or holds JSON null,
	 * since isNull is true for both; e.g. {"id":"a1"} gives "a1" and {} gives null, while
	 * malformed text throws JSONException to the caller.
	 */
	private String getIdFromJson(String jstr) throws JSONException {

		String id = null;
		
		JSONObject jobj = new JSONObject(jstr);
		
		boolean isnull = jobj.isNull("id");
		if(!isnull) {
			id = jobj.getString("id");			
		}
		
		return id;		
	}
	
	private abstract class Task extends AsyncTask<Object, Void, String> {
	}
	
	private class NewContentUploadTask extends Task {

		@Override
		protected String doInBackground(Object... params) {
			
			Log.d(TAG, "NewContentUploadTask: doInBackground");
			
			String id = null;
			
			try {				
				String urlName = ServiceUtil.serviceUrl("service_content_add", context);

				Log.d(TAG, "ContentUploadTask  -  url: " + urlName);
				
				String basicAuth = null;
				
				// With no asking user, basicAuth stays null and is passed on as is.
				if(userAsking!=null){
					basicAuth = userAsking.getBasicAuth();
				}
				
				// The log shows only whether credentials exist, never their value.
				Log.d(TAG, "ContentUploadTask  -  basicAuth: " + (basicAuth != null ? "<hidden>" : null));
				
				//ricava il contenuto, pronto per l'upload
				Content content = (Content) uploadPendant.getObject();
				
				// The pending object is cast to Content just before this, so an object of another
				// type ends in the catch below with a null id.
				HttpResponse response = NetUtil.postDataWithImage(content, urlName, basicAuth, context);
				
				StatusLine sl = response.getStatusLine();
				int code = sl.getStatusCode();
				// Any status other than 200 gives a null id without reading the body.
				if(code!=200) {
					id = null;
				} else {
					HttpEntity httpEntity = response.getEntity();
					InputStream is = httpEntity.getContent();
					
					String JSONstr = NetUtil.convertInputStreamToString(is, "UTF-8"); //lancia IOException
					id = getIdFromJson(JSONstr); //lancia JSONException					
				}
			} catch (Exception e) {
				// Every failure, from the URL lookup to the JSON parsing, is only printed; id
				// keeps its null value and is returned as the result.
				e.printStackTrace();
			}					
			
			return id;
		}

		@Override
		protected void onPostExecute(String idObject) {
			Log.d(TAG, "ContentUploadTask: onPostExecute");
			
			// Runs on the UI thread; a null idObject means the upload failed or the reply had no
			// id, and the delegate receives both cases the same way.
			delegate.uploadCompleted(idObject, uploadPendant);
		}
		
	}

	
}
