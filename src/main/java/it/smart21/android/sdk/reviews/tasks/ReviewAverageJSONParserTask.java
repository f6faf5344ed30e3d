/*
 * Turns the server's average-rating reply into one ReviewAverage on a background thread and hands
 * it to an OnJSONParsedCallback on the main thread. The reply is a JSON array of items, each with
 * a "code" and a "message" object. Items whose code is not the success code are skipped, and each
 * success item builds a new object, so the last one wins. A missing field inside a message falls
 * back to a default rather than failing the parse.
 */
package it.smart21.android.sdk.reviews.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.sdk.reviews.models.ReviewAverage;
import it.smart21.android.sdk.reviews.service.I_ReviewsService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewAverageJSONParserTask extends AsyncTask<JSONArray, ReviewAverage, ReviewAverage> {
    private static final String TAG = ReviewAverageJSONParserTask.class.getName();
    private Context c;

    /**
     * This is a raw type; the callback receives a ReviewAverage, or null when no success item was
     * found.
     */
    private OnJSONParsedCallback callback;

    public ReviewAverageJSONParserTask(Context c, OnJSONParsedCallback callback) {
        this.c = c;
        this.callback = callback;
    }

    @Override
    protected ReviewAverage doInBackground(JSONArray... params) {
        ReviewAverage reviewAverage=null;
        // Only the first array passed to execute is read, and it must not be null because toString
        // is called on it next.
        JSONArray rootJSON = params[0];
        Log.i(TAG, "rootJSON == " + rootJSON.toString());
        try {
            int itemSize = rootJSON.length();
            for(int i=0; i<itemSize; i++){
                JSONObject currentJSONObject = rootJSON.getJSONObject(i);
                // These defaults apply when a key is missing: an empty uid, an average of "0.0"
                // and a count of "0".
                String uid = "";
                String avg_rating = "0.0";
                String count_rating = "0";


                // getString throws when an item has no "code". The outer catch then ends the whole
                // loop and returns whatever result was built so far.
                if(currentJSONObject.getString("code").compareTo(I_ReviewsService.SUCCESS_CODE) == 0){
                    try{
                        // If "message" is not an object, the inner catch logs it and the item
                        // still yields a ReviewAverage built from the defaults.
                        JSONObject message = currentJSONObject.getJSONObject("message");
                        try{
                            uid = message.getString("uid");
                        }catch(Exception e){
                            Log.e(TAG, "cannot retrieve uid. "+e.getMessage());
                        }
                        try{
                            avg_rating = message.getString("avg_rating");
                        }catch(Exception e){
                            Log.e(TAG, "cannot retrieve avg_rating. "+e.getMessage());
                        }
                        try{
                            count_rating = message.getString("count_rating");
                        }catch(Exception e){
                            Log.e(TAG, "cannot retrieve count_rating. "+e.getMessage());
                        }



                    }catch (JSONException jsonex){
                        Log.i(TAG, "cannot retrive the jsonarray message. " + jsonex.getMessage());
                    }
                    // Each success item replaces the previous result, so with two success items
                    // only the second one survives.
                    reviewAverage = new ReviewAverage(uid, avg_rating, count_rating);
                }
            }
        } catch (JSONException e) {
            Log.i(TAG, "cannot retrive the jsonarray items. " + e.getMessage());
        }
        return reviewAverage;
    }

    @Override
    protected void onPostExecute(ReviewAverage reviewAverage) {
        super.onPostExecute(reviewAverage);
        // Called on the main thread, with null when the array held no success item.
        callback.onJSONParsed(reviewAverage);
    }

}
