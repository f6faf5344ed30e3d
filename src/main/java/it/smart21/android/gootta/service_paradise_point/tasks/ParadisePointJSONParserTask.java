/*
 * Parses a server reply in the background into a ParadisePoint and passes it to the callback on
 * the main thread. The reply must be a JSON array. Each element whose "code" is "200" builds a
 * ParadisePoint from its "message" object's "uid" and "paradise_point". A later matching element
 * replaces an earlier one. Parse failures are logged and leave the result null, and that null
 * still reaches the callback.
 */
package it.smart21.android.gootta.service_paradise_point.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.service_paradise_point.models.ParadisePoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParadisePointJSONParserTask extends AsyncTask<String, ParadisePoint, ParadisePoint> {
	
	private static final String TAG = ParadisePointJSONParserTask.class.getName();
	
	private Context context;
	
	/**
	 * Raw type, so onJSONParsed receives the ParadisePoint or null.
	 */
	private OnJSONParsedCallback callback;

	public ParadisePointJSONParserTask(final Context passedContext, final OnJSONParsedCallback passedCallback) {

		context = passedContext;
		
		callback = passedCallback;
	}

	@Override
	protected ParadisePoint doInBackground(String... result) {

		ParadisePoint response = null;
		
		try {

			// Only the first argument is parsed; text that is not a JSON array leaves the result
			// null.
			JSONArray rootJSON = new JSONArray(result[0]);
			
			Log.i(TAG, "rootJSON == " + rootJSON.toString());
			
			try {
				
				for(int i = 0, length = rootJSON.length(); i < length; i++) {
					
					JSONObject currentJSONObject = rootJSON.getJSONObject(i);
					
					// Defaults used when "uid" or "paradise_point" cannot be read.
					String retrievedUID = "";
					
					String retrievedParadisePoint = "0";
					
					// A missing "code" throws, which ends the whole loop while keeping any result
					// from earlier elements.
					String code = currentJSONObject.getString("code");
	
					if(code.compareTo("200") == 0) {
						
						try {
							
							JSONObject jsonArrayMessage = currentJSONObject.getJSONObject("message");
							
							try {
															
								retrievedUID = jsonArrayMessage.getString("uid");
							}
							catch(Exception e) {
								
								Log.e(TAG, "cannot retrieve uid. " + e.getMessage());
							}
							
							try {
								
								retrievedParadisePoint = jsonArrayMessage.getString("paradise_point");
							}
							catch(Exception e) {
								
								Log.e(TAG, "cannot retrieve paradise_point. " + e.getMessage());
							}
						}
						catch(JSONException e) {
							
							Log.i(TAG, "cannot retrive the jsonarray message. " + e.getMessage());
						}
						
						// Built even when "message" is absent, so every "200" element yields a
						// result, with defaults "" and "0" where needed.
						response = new ParadisePoint(retrievedUID, retrievedParadisePoint);
					}
				}
			}
			catch(JSONException e) {
				
				Log.i(TAG, "cannot retrive the jsonarray items. " + e.getMessage());
			}
		}
		catch(JSONException e) {
			
			Log.e(TAG, "cannot convert result to jsonarray. " + e.getMessage());
		}
		
		return response;
	}
	
	@Override
	protected void onPostExecute(ParadisePoint result) {
		
		super.onPostExecute(result);
		try{

			// Exceptions thrown by the callback are logged and swallowed.
			callback.onJSONParsed(result);
		}
		catch(Exception e){
			Log.e(TAG, "cannot return a result. " + e.getMessage());
		}
	}
}
