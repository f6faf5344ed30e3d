/*
 * Parses a JSON array response on a background thread into one verified flag and hands it to the
 * callback on the UI thread. doInBackground looks for items whose "code" string equals "200" and
 * reads message.verified from each one. It returns the last value read; a parse failure leaves the
 * flag false or at the value already found.
 */
package it.smart21.android.gootta.service_sms_verification.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IsVerifiedJSONParserTask extends AsyncTask<String, Boolean, Boolean> {

    private static final String TAG = IsVerifiedJSONParserTask.class.getName();
    private Context context;
    private OnJSONParsedCallback callback;

    public IsVerifiedJSONParserTask(Context context, OnJSONParsedCallback passedCallback) {
        this.context = context;
        this.callback = passedCallback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Stays false unless a code-200 item carries a readable boolean, and a later such item
        // overwrites an earlier one.
        boolean verified = false;
        try {
            JSONArray rootJSON = new JSONArray(params[0]);
            Log.i(TAG, "rootJSON == " + rootJSON.toString());

            int itemSize = 0;
            try {
                itemSize = rootJSON.length();
                for (int i = 0; i < itemSize; i++) {
                    // A non-object item, or one without "code" on the next line, throws
                    // JSONException; the catch after the loop then ends the scan, so later items
                    // are never checked.
                    JSONObject currentJSONObject = rootJSON.getJSONObject(i);
                    if (currentJSONObject.getString("code").compareTo("200") == 0) {
                        try {
                            JSONObject jsonObject = currentJSONObject.getJSONObject("message");
                            try {
                                verified = jsonObject.getBoolean("verified");
                            } catch (Exception e) {
                                Log.e(TAG, "cannot retrieve verified. " + e.getMessage());
                            }
                        } catch (JSONException ex) {
                            Log.e(TAG, "cannot retrieve jsonMessage. " + ex.getMessage());
                        }
                    }
                }
            } catch (JSONException e) {
                Log.i(TAG, "cannot retrive the jsonarray items. " + e.getMessage());
            }
        } catch (JSONException e) {
            // Input that is not a JSON array, for example "{}", ends up here and the task returns
            // false.
            e.printStackTrace();
        }
        return verified;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread once doInBackground has returned.
        callback.onJSONParsed(result);
    }
}
