/*
 * Decides in the background whether a subscribe request succeeded and reports that boolean to the
 * callback on the UI thread. The response is parsed only if its text contains "200" anywhere.
 * After that, each array element's "success" value overwrites the result, so the last element with
 * a readable field decides. Any parse failure leaves the result false unless an earlier element
 * already set it.
 */
package it.smart21.android.gootta.service_notification.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeJSONParserTask extends AsyncTask<String, Boolean, Boolean> {

    /**
     * Variables
     */
    private static final String TAG = SubscribeJSONParserTask.class.getName();
    private Context context;
    private OnJSONParsedCallback callback;

    /**
     * Constructor
     * @param context context
     * @param passedCallback passed callback
     */
    public SubscribeJSONParserTask(Context context, OnJSONParsedCallback passedCallback) {
        super();

        this.context = context;
        callback = passedCallback;
    }

    /**
     * Do in background
     * @param params array parameters
     * @return Boolean
     */
    @Override
    protected Boolean doInBackground(String... params) {
        boolean success = false;

        String response = params[0];
        // A plain substring test, so "200" found inside any value or key also lets parsing go
        // ahead.
        if (response.contains("200")) {
            try {
                JSONArray rootJSON = new JSONArray(response);
                Log.i(TAG, "rootJSON == " + rootJSON.toString());

                try {
                    int itemSize = rootJSON.length();
                    for (int i = 0; i < itemSize; i++) {
                        JSONObject jsonObject = rootJSON.getJSONObject(i);

                        // parseBoolean yields true only for "true" in any letter case; a JSON
                        // boolean true is read back by getString as "true".
                        try { success = Boolean.parseBoolean(jsonObject.getString("success")); }
                        catch (Exception e) { Log.e(TAG, "cannot retrieve uid. " + e.getMessage()); }
                    }
                }
                catch (JSONException e) {
                    Log.i(TAG, "cannot retrive the jsonarray items. " + e.getMessage());
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * On post execute
     * @param success success boolean
     */
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        callback.onJSONParsed(success);
    }
}
