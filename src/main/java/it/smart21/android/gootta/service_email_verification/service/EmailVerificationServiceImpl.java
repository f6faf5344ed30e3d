/*
 * Asks a remote users endpoint for the roles of a username with a basic-authentication GET, then
 * passes the reply text to an OnHttpGETListener. isVerified builds the query URL and hands the URL
 * and credentials to an AsyncTask. The task runs the request off the main thread and reports the
 * body, or null, to the callback tagged with IS_VERIFIED_CODE.
 */
package it.smart21.android.gootta.service_email_verification.service;

import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.service_email_verification.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class EmailVerificationServiceImpl implements I_EmailVerificationService {

    private final static String TAG = EmailVerificationServiceImpl.class.getName();

    public EmailVerificationServiceImpl() {
    }

    @Override
    public void isVerified(OnHttpGETListener callback, String username, String basicAuthentication) {
        Log.i(TAG, "isVerified");
        String service = "http://api.example/service/v1/users/getroles?";
        Log.i(TAG, "service == " + service);
        String parameters = "username=" + username;
        // The parameter string goes through StringUtils.normalizeParameters before it is appended
        // to the service URL, which already ends in '?'.
        parameters = StringUtils.normalizeParameters(parameters);
        postData(callback, IS_VERIFIED_CODE, service + parameters, basicAuthentication);
    }

    /**
     * Starts a GET; data is the full URL and authorization the already encoded credentials, which
     * the task reads as params[0] and params[1].
     */
    private void postData(OnHttpGETListener callback, int code, String data, String authorization) {
        Log.d(TAG, "postData");
        Log.d(TAG, "data == " + data);
        new HttpGETTask(callback, code).execute(data, authorization);
    }

    // Performs a GET with basic authentication; params are the URL and the encoded credentials
    private class HttpGETTask extends AsyncTask<String, Void, String> {

        /**
         * The listener and request code are kept so onPostExecute can report which request
         * finished.
         */
        private OnHttpGETListener callback;
        private int code;

        public HttpGETTask(OnHttpGETListener callback, int code) {
            this.callback = callback;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection conn = null;
            BufferedReader rd = null;
            StringBuilder sb = null;
            String serverResponse = null;

            try {
                URL url = new URL(params[0]);
                String basicAuthentication = params[1];
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The credentials are sent as given after "Basic ", so callers supply them already
                // Base64-encoded.
                conn.setRequestProperty("Authorization", "Basic "
                        + basicAuthentication);
                // Only connecting is bounded, to 5000 ms; no read timeout is set here.
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.connect();
                int status = conn.getResponseCode();
                // Only status 200 fills sb; any other status leaves sb null, so the callback gets
                // null, as it does after an exception.
                if (status == HttpURLConnection.HTTP_OK) {
                    sb = new StringBuilder();
                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = "";
                    while ((line = rd.readLine()) != null) {
                        // Each line gets a '\n' appended, so a non-empty result always ends with a
                        // newline.
                        sb.append(line + '\n');
                    }
                }
                conn.disconnect();
                if (sb != null) {
                    serverResponse = sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the reader and disconnects whether or not the request succeeded.
                try {
                    if (rd != null) {
                        rd.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return serverResponse;
        }

        /**
         * Runs on the main thread, so the listener may update views directly.
         */
        @Override
        protected void onPostExecute(String data) {
            callback.onHttpGETDone(data, this.code);
        }

    }

}
