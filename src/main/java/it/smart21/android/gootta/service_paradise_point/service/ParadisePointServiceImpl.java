/*
 * Fetches paradise point data with an HTTP GET and returns the raw response body to an
 * OnHttpGETListener on the UI thread. getGetParadisePoint builds the query URL, postData starts a
 * fresh HttpGETTask, and the task reads the body only on status 200, otherwise passing null.
 * GET_PARADISE_POINT_CODE travels with the task and back to the listener so it can tell which
 * request answered. Parsing the JSON is left to the listener.
 */
package it.smart21.android.gootta.service_paradise_point.service;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Paradise Point Service Implementation of the interface I_ParadisePoint
 */
public class ParadisePointServiceImpl implements I_ParadisePoint {

    private static final String TAG = ParadisePointServiceImpl.class.getName();

    private static final String SERVICE_ROOT_URL = "http://script.service.example/gootta/paradise_point/";
    private static final String SERVICE_GET = SERVICE_ROOT_URL + "get.php";

    /**
     * Method custom
     */
    // get
    @Override
    public void getGetParadisePoint(OnHttpGETListener callback, String forResourceId, String appId) {
        Log.d(TAG, "getGetParadisePoint");

        // Both ids are URL-encoded so spaces, "&" or "=" cannot break the query; for example, "a
        // b&c" becomes "a+b%26c".
        String service = SERVICE_GET + "?for_resource_id=" + encodeQueryValue(forResourceId) + "&app_id=" + encodeQueryValue(appId);
        Log.i(TAG, "service == " + service);

        postData(callback, GET_PARADISE_POINT_CODE, service);
    }

    /**
     * Encode a query parameter value
     * @param value value
     * @return encoded value
     */
    private static String encodeQueryValue(String value) {
        try {
            // String.valueOf turns a null id into the text "null", so that text is sent rather
            // than an exception being thrown.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected; it rethrows unchecked to
            // keep the signature clean.
            throw new IllegalStateException(e);
        }
    }


    /**
     * Post data
     * @param callback callback
     * @param code int code of HttpGET
     * @param data data
     */
    private void postData(OnHttpGETListener callback, int code, String data) {
        Log.d(TAG, "postData");
        Log.d(TAG, "data == " + data);

        // Each call needs a new task because an AsyncTask instance can execute only once.
        new HttpGETTask(callback, code).execute(data);
    }

    /**
     * Private class HTTP GET TASK
     */
    private class HttpGETTask extends AsyncTask<String, Void, String> {

        private OnHttpGETListener callback;
        /**
         * Request code handed back unchanged to the listener.
         */
        private int code;

        public HttpGETTask(OnHttpGETListener callback, int code) {
            super();

            this.callback = callback;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            BufferedReader in = null;
            StringBuilder sb = null;
            String result = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The 5000 ms limit bounds connecting and reading.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");

                connection.connect();

                // Any other status leaves sb null, so result stays null and the listener receives
                // null.
                if (connection.getResponseCode() == 200) {
                    sb = new StringBuilder();
                    String line;
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line = in.readLine()) != null) {
                        // readLine strips line endings, so each line gets "\n" back, the body ends
                        // with a newline, and CRLF becomes LF.
                        sb.append(line + "\n");
                    }
                }

                connection.disconnect();

                if (sb != null) {
                    result = sb.toString();
                }
            }
            catch (Exception e) {
                // Timeouts, a malformed URL and read errors all land here, and null is returned.
                e.printStackTrace();
            }
            finally {
                // Closing in finally releases the stream even when reading fails partway.
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String jsonResult) {
            // Exceptions thrown by the listener are logged here instead of escaping onPostExecute
            // on the UI thread.
            try { callback.onHttpGETDone(jsonResult, code); }
            catch (Exception e) { Log.e(TAG, "cannot retrieve a response. " + e.getMessage()); }
        }

    }
}
