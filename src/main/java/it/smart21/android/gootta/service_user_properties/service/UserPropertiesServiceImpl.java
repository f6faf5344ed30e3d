/*
 * Builds request URLs for the user-properties endpoints and fetches them with HTTP GET on a
 * background thread. save and get put the property's query string after a fixed endpoint, and save
 * puts the f value first. Both hand the URL to postData, which starts a new HttpGETTask. The task
 * passes the response body to the listener on the UI thread, or null on a non-200 status or any
 * exception.
 */
package it.smart21.android.gootta.service_user_properties.service;

import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.service_user_properties.models.UserProperty;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UserPropertiesServiceImpl implements I_UserPropertiesService {

    private static final String TAG = UserPropertiesServiceImpl.class.getName();

    // implements service
    @Override
    public void save(OnHttpGETListener callback, String f, UserProperty userProperty) {
        Log.i(TAG, "save");
        String service = "https://service.example/app/user_properties/save.php";
        String parameters = userProperty.getAsUrlParameters();
        // f goes into the URL as given, without encoding; the F_ constants in
        // I_UserPropertiesService hold only plain letters.
        String data = service + "?" + "f=" + f + "&" + parameters;
        postData(callback, data);

    }

    @Override
    public void get(OnHttpGETListener callback, UserProperty userProperty) {
        Log.i(TAG, "get");
        String service = "https://service.example/app/user_properties/get.php";
        String parameters = userProperty.getAsUrlParameters();
        // Unlike save, no f parameter is sent; the URL is the endpoint, then "?", then the
        // parameters.
        String data = service + "?" + parameters;
        postData(callback, data);
    }

    //utils
    private void postData(OnHttpGETListener callback, String data) {
        Log.d(TAG, "postData");
        Log.d(TAG, "data == " + data);
        // A new task is made for each call because an AsyncTask instance can be executed only
        // once, and execute is meant to be called from the main thread.
        new HttpGETTask(callback).execute(data);
    }

    private class HttpGETTask extends AsyncTask<String, Void, String> {

        private OnHttpGETListener callback;

        public HttpGETTask(OnHttpGETListener callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String BACKEND_URL = params[0];

            URL url;
            HttpURLConnection httpUrlConnection = null;
            String result = null;
            StringBuilder sb = null;
            BufferedReader br = null;

            try {
                url = new URL(BACKEND_URL);
                httpUrlConnection = (HttpURLConnection) url
                        .openConnection();
                httpUrlConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                // The 5000 ms limit covers connecting and reading.
                httpUrlConnection.setConnectTimeout(5000);
                httpUrlConnection.setReadTimeout(5000);
                httpUrlConnection.setRequestMethod("GET");
                httpUrlConnection.connect();
                // Sends the request and waits for the status line, within the timeouts set above.
                int HttpResult = httpUrlConnection.getResponseCode();

                // Any status other than 200, for example 404, leaves sb null, so the task returns
                // null.
                if (HttpResult == HttpURLConnection.HTTP_OK) {
                    sb = new StringBuilder();
                    br = new BufferedReader(new InputStreamReader(
                            httpUrlConnection.getInputStream()));
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        // Every line gets "\n" appended, so a body "a\r\nb" comes back as
                        // "a\nb\n".
                        sb.append(line + "\n");
                    }
                }
                httpUrlConnection.disconnect();
                // result stays null unless the whole response was read
                if (sb != null) {
                    result = sb.toString();
                }
            } catch (Exception e) {
                // Timeouts, bad URLs and I/O errors all end up here and leave result null.
                e.printStackTrace();
            } finally {
                // close BufferReader
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            // Runs on the UI thread, and the listener must accept a null response.
            callback.onHttpGETDone(serverResponse);
        }
    }
}
