/*
 * Turns the server's review-list reply into a List of Review objects on a background thread,
 * showing a progress dialog while it runs. The reply is a JSON array of items, each with a "code"
 * and a "message". Each success item's message is an array of review objects, and every one
 * becomes a Review, kept in order. onPreExecute creates the dialog, doInBackground parses, and
 * onPostExecute dismisses the dialog and then calls the callback. The task must therefore be
 * started from the main thread with a Context that can show a dialog.
 */
package it.smart21.android.sdk.reviews.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.sdk.reviews.models.Review;
import it.smart21.android.sdk.reviews.service.I_ReviewsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewJSONParserTask extends AsyncTask<JSONArray, List<Review>, List<Review>> {
    private static final String TAG = ReviewJSONParserTask.class.getName();
    /**
     * Used only to build the progress dialog.
     */
    private Context c;
    /**
     * Exists from onPreExecute until onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * This is a raw type; the callback receives the List of Review, which is never null but may be
     * empty.
     */
    private OnJSONParsedCallback callback;

    public ReviewJSONParserTask(Context c, OnJSONParsedCallback callback) {
        this.c = c;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(c);
        progressDialog.setMessage("Caricamento..");
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected List<Review> doInBackground(JSONArray... params) {
        // The list starts empty and is always returned. A reply with no success items, or one that
        // fails to parse, therefore gives an empty list rather than null.
        List<Review> reviewList = new ArrayList<>();
        JSONArray rootJSON = params[0];
        Log.i(TAG, "rootJSON == " + rootJSON.toString());
        try {
            int itemSize = rootJSON.length();
            for(int i=0; i<itemSize; i++){
                // getJSONObject throws if an element is not an object. The outer catch then stops
                // the loop but keeps the reviews parsed from earlier items.
                JSONObject currentJSONObject = rootJSON.getJSONObject(i);

                // compareTo returns 0 only for exactly "200". A missing "code" makes getString
                // throw, which ends the loop the same way as a bad element.
                if(currentJSONObject.getString("code").compareTo(I_ReviewsService.SUCCESS_CODE) == 0){
                    try{
                        // If the message is not an array, the inner catch below skips just this
                        // item and the remaining items are still parsed.
                        JSONArray message = currentJSONObject.getJSONArray("message");
                        for(int j=0; j<message.length(); j++){
                            // If element j is not an object, the exception reaches the inner
                            // catch. The rest of this message's reviews are dropped, but the ones
                            // already added stay in the list.
                            JSONObject currentJSONMessage = message.getJSONObject(j);

                            // Each field is read in its own try, so a missing key leaves an empty
                            // string for that field only and the review is still added. Example:
                            // {"uid":"7","rating":"4"} gives uid "7", rating "4" and an empty
                            // string for the other eight fields.
                            String uid = "";
                            try{
                                uid = currentJSONMessage.getString("uid");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve uid. "+e.getMessage());
                            }
                            String created_on = "";
                            try{
                                created_on = currentJSONMessage.getString("created_on");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve created_on. "+e.getMessage());
                            }
                            String text = "";
                            try{
                                text = currentJSONMessage.getString("text");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve text. "+e.getMessage());
                            }
                            String rating = "";
                            try{
                                rating = currentJSONMessage.getString("rating");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve rating. "+e.getMessage());
                            }
                            String created_by = "";
                            try{
                                created_by = currentJSONMessage.getString("created_by");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve created_by. "+e.getMessage());
                            }
                            String email_created_by = "";
                            try{
                                email_created_by = currentJSONMessage.getString("email_created_by");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve email_created_by. "+e.getMessage());
                            }
                            String forResourceId = "";
                            try{
                                forResourceId = currentJSONMessage.getString("for_resource_id");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve forResourceId. "+e.getMessage());
                            }
                            String resourceType = "";
                            try{
                                resourceType = currentJSONMessage.getString("resource_type");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve resourceType. "+e.getMessage());
                            }
                            String appId = "";
                            try{
                                appId = currentJSONMessage.getString("app_id");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve appId. "+e.getMessage());
                            }
                            String approved = "";
                            try{
                                approved = currentJSONMessage.getString("approved");
                            }catch(Exception e){
                                Log.e(TAG, "cannot retrieve approved. "+e.getMessage());
                            }
                            // emailAdmin is not read from the reply, so it stays null on every
                            // parsed review.
                            Review review = new Review();
                            review.setUid(uid);
                            review.setCreatedOn(created_on);
                            review.setText(text);
                            review.setRating(rating);
                            review.setCreatedBy(created_by);
                            review.setEmailCreatedBy(email_created_by);
                            review.setForResourceId(forResourceId);
                            review.setResourceType(resourceType);
                            review.setAppId(appId);
                            review.setApproved(approved);

                            reviewList.add(review);

                        }


                    }catch (JSONException jsonex){
                        Log.e(TAG, "cannot retrieve jsonmessage. "+jsonex.getMessage());
                    }
                }
            }
        } catch (JSONException e) {
            // Logged at info level, and the list built up to this point is still returned.
            Log.i(TAG, "cannot retrive the jsonarray items. " + e.getMessage());
        }
        return reviewList;
    }

    @Override
    protected void onPostExecute(List<Review> reviewList) {
        super.onPostExecute(reviewList);
        // The dialog is dismissed before the callback runs, so it is already gone when the results
        // are delivered.
        progressDialog.dismiss();
        callback.onJSONParsed(reviewList);
    }

}
