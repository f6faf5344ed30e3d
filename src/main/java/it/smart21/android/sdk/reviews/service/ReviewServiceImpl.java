/*
 * Sends review requests as HTTP GETs from a background AsyncTask and hands the response body back
 * to a listener. Each public method builds a full URL, query included, and passes it with its
 * request code to postData, which starts a new HttpGETTask. The task fetches the body off the main
 * thread and calls the listener from onPostExecute. Calls share no state, and results are told
 * apart only by the request code.
 */
package it.smart21.android.sdk.reviews.service;

import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.sdk.reviews.models.Review;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReviewServiceImpl implements I_ReviewsService{
    private static final String TAG = ReviewServiceImpl.class.getName();

    @Override
    public void saveReview(OnHttpGETListener callback, Review review) {
        Log.d(TAG, "saveReview");
        // The URL ends with '?' so the review's query string can be appended as is. If
        // getAsUrlParameters returns an empty string, the URL ends in a bare '?'.
        String service = "https://script.reviews.example/ext/reviews/save_review.php?";
        Log.i(TAG, "service == " + service);
        String parameters = review.getAsUrlParameters();
        // The save request is also a GET, and the review data travels entirely in the query
        // string.
        postData(callback, SAVE_REVIEW_CODE, service+parameters);
    }

    @Override
    public void getReviews(OnHttpGETListener callback) {
        Log.d(TAG, "getReviews");
        String service = "https://script.reviews.example/ext/reviews/get_reviews.php";
        Log.i(TAG, "service == " + service);
        // This is the same endpoint as getReviewsForResourceId, but sent with no query parameters,
        // and it reports with the same GET_REVIEWS_CODE.
        postData(callback, GET_REVIEWS_CODE, service);
    }

    @Override
    public void getReviewsForResourceId(OnHttpGETListener callback, String forResourceId, String appId) {
        Log.d(TAG, "getReviewsForResourceId");
        // Both arguments go through encode, so spaces become '+' and reserved characters become
        // %XX escapes.
        String service = "https://script.reviews.example/ext/reviews/get_reviews.php?for_resource_id="+encode(forResourceId)+"&app_id="+encode(appId);
        Log.i(TAG, "service == " + service);
        postData(callback, GET_REVIEWS_CODE, service);
    }

    @Override
    public void getReviewAverage(OnHttpGETListener callback, String forResourceId, String appId) {
        Log.d(TAG, "getReviewAverage");
        String service = "https://script.reviews.example/ext/reviews/get_review_average.php?for_resource_id="+encode(forResourceId)+"&app_id="+encode(appId);
        Log.i(TAG, "service == " + service);
        postData(callback, GET_AVERAGE_CODE, service);
    }

    /**
     * String.valueOf makes a null argument the literal text "null" instead of throwing.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a fresh task on every call because an AsyncTask instance can execute only once. The
     * listener is later called on the main thread.
     */
    private void postData(OnHttpGETListener callback, int code, String data) {
        Log.d(TAG, "postData");
        Log.d(TAG, "data == " + data);
        new HttpGETTask(callback, code).execute(data);
    }

    /**
     * This is a non-static inner class, so each task keeps a reference to the service that created
     * it, along with the callback and code it reports back.
     */
    private class HttpGETTask extends AsyncTask<String, Void, String>{
        private OnHttpGETListener callback;
        private int code;

        public HttpGETTask(OnHttpGETListener callback, int code){
            this.callback = callback;
            this.code = code;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        // Returns the response body, or null if the request failed or the status was not 200
        @Override
        protected String doInBackground(String... strings){
            // sb stays null unless the status is 200, and that null is what makes the method
            // return null.
            StringBuilder sb = null;
            BufferedReader reader = null;
            String serverResponse = null;
            HttpURLConnection connection = null;

            try {
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type",  "application/x-www-form-urlencoded");
                // Only the connect step is bounded, at 5000 ms. Reading uses the connection's
                // default timeout.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.connect();

                // Any status other than 200, including other 2xx codes, skips reading and leaves
                // the result null.
                int statusCode = connection.getResponseCode();

                if (statusCode ==  HttpURLConnection.HTTP_OK) {
                    sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String response  = "";
                    // readLine strips line endings, so each line gets '\n' added back. Any
                    // non-empty result therefore ends with a newline; a one-line body {"a":1}
                    // becomes {"a":1} followed by a newline.
                    while( (response = reader.readLine()) != null )
                        sb.append(response + "\n");
                }
                // The finally block disconnects again, which also covers the case where an
                // exception skipped this line.
                connection.disconnect();

                if(sb != null)
                    serverResponse = sb.toString();

            } catch (Exception e) {
                // Any failure, such as a malformed URL or an I/O error, is only printed and the
                // method returns null. A read that fails partway discards what was read, because
                // serverResponse is set only after the loop finishes.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return serverResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so the listener may update the UI. The listener receives
            // null on any failure and has to handle it.
            callback.onHttpGETDone(result, code);
        }

    }

}
