/*
 * Parses a JSON array string on a background thread into Notification objects and hands the list
 * to the callback on the UI thread. doInBackground reads params[0], and for each element whose
 * "code" is the string "200" it walks that element's "message" array, building one Notification
 * per entry. Missing fields fall back to an empty string, or 0 for coordinates. onPostExecute
 * passes the list, possibly empty but never null, to OnJSONParsedCallback.onJSONParsed. execute
 * must be given at least one string argument.
 */
package it.smart21.android.gootta.service_notification.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.service_notification.models.Notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRetrievedJSONParserTask extends AsyncTask<String, List<Notification>, List<Notification>> {

    /**
     * Variable
     */
    private static final String TAG = NotificationRetrievedJSONParserTask.class.getName();
    private Context context;
    /**
     * Receives the parsed list in onPostExecute; it is a raw OnJSONParsedCallback, so the list
     * arrives as an untyped T.
     */
    private OnJSONParsedCallback callback;

    /**
     * Constructor
     * @param context context
     * @param passedCallback passed callback
     */
    public NotificationRetrievedJSONParserTask(Context context, OnJSONParsedCallback passedCallback) {
        super();

        this.context = context;
        callback = passedCallback;
    }

    /**
     * Do in background
     * @param params array parameters
     * @return <List<Notification></Notification>
     */
    @Override
    protected List<Notification> doInBackground(String... params) {
        // Created before any parsing so every failure path still returns the entries collected so
        // far, or an empty list.
        List<Notification> mNotificationList = new ArrayList<>();
        try {
            // If params[0] is not a JSON array, the outermost catch prints the stack trace and the
            // empty list is returned.
            JSONArray rootJSON = new JSONArray(params[0]);
            Log.i(TAG, "rootJSON == " + rootJSON.toString());

            try {
                int itemSize = rootJSON.length();
                for (int i = 0; i < itemSize; i++) {
                    JSONObject currentJSONObject = rootJSON.getJSONObject(i);
                    // Only elements with code "200" contribute. A missing "code" throws out of the
                    // loop into the middle catch, which skips all remaining elements but keeps
                    // notifications already built.
                    if (currentJSONObject.getString("code").compareTo("200") == 0) {

                        try {
                            // A missing or non-array "message" is caught just below, so only this
                            // element is skipped and the loop moves on to the next one.
                            JSONArray jsonObjectMessage = currentJSONObject.getJSONArray("message");
                            for (int j = 0; j < jsonObjectMessage.length(); j++) {

                                // Each field is read in its own try, so one missing field leaves
                                // its default and logs instead of dropping the whole notification.
                                // If entry j is not an object at all, every field defaults and an
                                // all-default Notification is still added.
                                String uid = "";
                                try { uid = jsonObjectMessage.getJSONObject(j).getString("uid"); }
                                catch (Exception e) { Log.e(TAG, "cannot retrieve uid. " + e.getMessage()); }

                                String app_id = "";
                                try { app_id = jsonObjectMessage.getJSONObject(j).getString("app_id"); }
                                catch (Exception e) { Log.e(TAG, "cannot retrieve app_id. " + e.getMessage()); }

                                String title = "";
                                try { title = jsonObjectMessage.getJSONObject(j).getString("title"); }
                                catch (Exception e) { Log.e(TAG, "cannot retrieve title. " + e.getMessage()); }

                                String description = "";
                                try { description = jsonObjectMessage.getJSONObject(j).getString("description"); }
                                catch (Exception e) { Log.e(TAG, "cannot retrieve description. " + e.getMessage()); }

                                String created_by = "";
                                try { created_by = jsonObjectMessage.getJSONObject(j).getString("created_by"); }
                                catch (Exception e) { Log.e(TAG, "cannot retrieve created_by. " + e.getMessage()); }

                                String place_id = "";
                                try { place_id = jsonObjectMessage.getJSONObject(j).getString("place_id"); }
                                catch (Exception e) { Log.e(TAG, "cannot retrieve place_id. " + e.getMessage()); }

                                float place_lat = 0;
                                // getDouble accepts a number or a numeric string; the cast to
                                // float rounds to float spacing, which near 45 degrees is about
                                // 4e-6.
                                try { place_lat = (float) jsonObjectMessage.getJSONObject(j).getDouble("place_lat"); }
                                catch (Exception e) { Log.e(TAG, "cannot retrieve place_lat. " + e.getMessage()); }

                                float place_lon = 0;
                                try { place_lon = (float) jsonObjectMessage.getJSONObject(j).getDouble("place_lon"); }
                                catch (Exception e) { Log.e(TAG, "cannot retrieve place_lon. " + e.getMessage()); }

                                String created_on = "";
                                try { created_on = jsonObjectMessage.getJSONObject(j).getString("created_on"); }
                                catch (Exception e) { Log.e(TAG, "cannot retrieve created_on. " + e.getMessage()); }

                                Notification notification = new Notification();
                                notification.setUid(uid);
                                notification.setAppId(app_id);
                                notification.setTitle(title);
                                notification.setDescription(description);
                                notification.setCreatedBy(created_by);
                                notification.setPlaceId(place_id);
                                notification.setPlaceLat(place_lat);
                                notification.setPlaceLon(place_lon);
                                // created_on is stored unchanged as the timestamp string.
                                notification.setTimestamp(created_on);
                                mNotificationList.add(notification);
                            }
                        }
                        catch (JSONException ex) {
                            Log.e(TAG, "cannot retrieve jsonMessage. " + ex.getMessage());
                        }
                    }
                }
            }
            catch (JSONException e) {
                Log.i(TAG, "cannot retrive the jsonarray items. " + e.getMessage());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on success and after any caught JSONException alike.
        return mNotificationList;
    }

    /**
     * On post execute
     * @param result result
     */
    @Override
    protected void onPostExecute(List<Notification> result) {
        super.onPostExecute(result);

        // Runs on the UI thread, after doInBackground returns.
        callback.onJSONParsed(result);
    }
}
