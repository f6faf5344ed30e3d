/*
 * Implements the SMS verification service as three HTTP GET calls to server scripts. Each call
 * builds a query string of user, app and call-specific values and passes it through
 * StringUtils.normalizeParameters. It then appends the result to the script address. postData runs
 * an HttpGETTask that fetches the body off the main thread. The task hands the body, together with
 * the request code naming the call, to the listener on the main thread. Listeners get null for any
 * non-200 status or error, so they must handle null.
 */
package it.smart21.android.gootta.service_sms_verification.service;

import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.service_sms_verification.utils.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SMSVerificationServiceImpl implements I_SMSVerificationService {

    private static final String TAG = SMSVerificationServiceImpl.class.getName();

    @Override
    public void getToken(OnHttpGETListener onHttpGETListener, String userId, String appId, String recipientNumber) {

        Log.i(TAG, "getToken");

        String service = "http://script.service.example/ext/sms_verification/get_token.php?";

        Log.i(TAG, "service == " + service);

        // Values are joined as given, e.g. "user_id=u1&app_id=a1&recipient_number=123", before
        // normalization.
        String data = "user_id=" + userId + "&app_id=" + appId + "&recipient_number=" + recipientNumber;

        data = StringUtils.normalizeParameters(data);

        postData(onHttpGETListener, GET_TOKEN_CODE, service + data);
    }

    @Override
    public void isVerified(OnHttpGETListener onHttpGETListener, String userId, String appId) {

        Log.i(TAG, "isVerified");

        String service = "http://script.service.example/ext/sms_verification/is_verified.php?";

        Log.i(TAG, "service == " + service);

        String data = "user_id=" + userId + "&app_id=" + appId;

        data = StringUtils.normalizeParameters(data);

        postData(onHttpGETListener, IS_VERIFIED_CODE, service + data);
    }

    @Override
    public void setVerified(OnHttpGETListener onHttpGETListener, String userId, String appId, boolean isVerified) {

        Log.i(TAG, "setVerified");

        String service = "http://script.service.example/ext/sms_verification/set_verified.php?";

        Log.i(TAG, "service == " + service);

        // String concatenation renders the boolean as "true" or "false", e.g. "verified=true".
        String data = "user_id=" + userId + "&app_id=" + appId + "&verified=" + isVerified;

        data = StringUtils.normalizeParameters(data);

        postData(onHttpGETListener, SET_VERIFIED_CODE, service + data);
    }

    /**
     * Each request gets its own task, because an AsyncTask instance can execute only once.
     */
    private void postData(OnHttpGETListener onHttpGETListener, int code, String data) {

        Log.d(TAG, "postData");
        Log.d(TAG, "data == " + data);

        new HttpGETTask(onHttpGETListener, code).execute(data);
    }

    private class HttpGETTask extends AsyncTask<String, Void, String> {

        private OnHttpGETListener callback;
        /**
         * Caller's request code, echoed back so one listener can tell replies apart; this is not
         * the HTTP status.
         */
        private int code;

        public HttpGETTask(OnHttpGETListener onHttpGETListener, int code) {

            callback = onHttpGETListener;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... param) {

            HttpURLConnection conn = null;
            StringBuilder jsonResults = null;
            BufferedReader reader = null;
            String response = null;

            try {

                URL url = new URL(param[0]);
                conn = (HttpURLConnection) url.openConnection();

                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Connecting waits at most 5000 ms; a timeout throws and the task returns null.
                conn.setConnectTimeout(5000); // set the connection timeout
                conn.setRequestMethod("GET");
                conn.connect();

                int responseCode = conn.getResponseCode();

                // Only status 200 reads the body; any other status leaves jsonResults null, so the
                // response stays null.
                if(responseCode == 200) {

                    String line;

                    jsonResults = new StringBuilder();

                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    while ((line = reader.readLine()) != null) {

                        // readLine strips line endings, so "\n" is re-added; a body "abc" becomes
                        // "abc\n".
                        jsonResults.append(line + "\n");
                    }
                }

                if (jsonResults != null) {

                    response = jsonResults.toString();
                }
            } catch (Exception e) {
                // Any failure (bad URL, timeout, read error) is printed, and the method returns
                // null because response is assigned only after a full read.
                e.printStackTrace();

            } finally {
                try {
                    if(reader != null) {
                        reader.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The reader is closed first and then the connection is released, on success and
                // on failure alike.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response){


            // Runs on the main thread, so listeners may update views directly.
            callback.onHttpGETDone(response, code);
        }

    }
}
