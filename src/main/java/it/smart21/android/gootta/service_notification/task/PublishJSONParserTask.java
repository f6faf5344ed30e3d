/*
 * Turns a JSON array of subscriber records into a list of subscriber names in the background and
 * delivers it to the callback on the UI thread. Each element's "subscriber" URI is cut down to its
 * last path segment by getLastBitFromUrl. An element whose subscriber cannot be read adds an empty
 * string, so each element read from the array yields exactly one list entry.
 */
package it.smart21.android.gootta.service_notification.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishJSONParserTask extends AsyncTask<String, List<String>, List<String>> {

    /**
     * Variables
     */
    private static final String TAG = PublishJSONParserTask.class.getName();
    private Context context;
    private OnJSONParsedCallback callback;

    /**
     * Constructor
     * @param context context
     * @param passedCallback passed callback
     */
    public PublishJSONParserTask(Context context, OnJSONParsedCallback passedCallback) {
        super();

        this.context = context;
        callback = passedCallback;
    }

    /**
     * Do in background
     * @param params array parameters
     * @return <List<String></String>
     */
    @Override
    protected List<String> doInBackground(String... params) {
        List<String> mSubscribersList = new ArrayList<>();
        try {
            // A non-array input is caught by the outer catch, and the empty list is returned.
            JSONArray rootJSON = new JSONArray(params[0]);
            Log.i(TAG, "rootJSON == " + rootJSON.toString());

            try {
                int itemSize = rootJSON.length();
                for (int i = 0; i < itemSize; i++) {
                    JSONObject currentJSONObject = rootJSON.getJSONObject(i);

                    String subscriberName = "";
                    // Catching Exception covers a missing "subscriber" field and any failure in
                    // the name extraction, and both leave subscriberName empty.
                    try {
                        String subscriberUri = currentJSONObject.getString("subscriber");
                        subscriberName = getSubscriberNameFromUri(subscriberUri);
                    }
                    catch (Exception e) { Log.e(TAG, "cannot retrieve uid. " + e.getMessage()); }

                    // Added even when empty, so list positions line up with array positions.
                    mSubscribersList.add(subscriberName);
                }
            }
            catch (JSONException e) {
                Log.i(TAG, "cannot retrive the jsonarray items. " + e.getMessage());
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return mSubscribersList;
    }

    /**
     * Get subscriber name from URI
     * @param uriStr uri as string
     * @return string
     * @throws URISyntaxException Exception
     */
    private String getSubscriberNameFromUri(String uriStr) throws URISyntaxException {
        return getLastBitFromUrl(uriStr);
    }

    /**
     * Get Last Bit From Url
     * @param url url
     * @return string
     */
    public static String getLastBitFromUrl(final String url) {
        return url.replaceFirst(".*/([^/?]+).*", "$1");
    }

    /**
     * On post execute
     * @param result string list
     */
    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);

        callback.onJSONParsed(result);
    }
}
