/*
 * Sends a user notification to a per-tenant HTTPS endpoint in the background:
 * sendSmart21Notification packs its arguments into a SendPostRequestTask, whose doInBackground
 * builds a form-encoded POST body with getQuery and reads a successful reply with
 * readInputStreamToString. The six task arguments are positional, so the order passed in
 * sendSmart21Notification must match the casts in doInBackground. The request's outcome stays
 * inside the task and is not returned to the caller.
 */
package it.smart21.android.gootta.service_notification.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.chat21.android.utils.ChatUtils;
import org.chat21.android.utils.StringUtils;
import org.json.JSONObject;

public class NotificationSenderService {

    private static final String TAG = NotificationSenderService.class.getName();

    /**
     * Form field names of the POST body; getQuery writes them in the order they are added in
     * doInBackground.
     */
    private static String SMART21_TYPE = "type";
    private static String SMART21_TO = "to";
    private static String SMART21_JSON = "json";
    private static String SMART21_MESSAGE = "message";
    private static String SMART21_HISTORY_VISIBLE = "historyvisible";

    /**
     * Returns at once, because the request runs on an AsyncTask worker thread. json must be
     * non-null because it is turned into a string here, before the task starts. auth is sent as a
     * Basic credential only when StringUtils.isValid accepts it.
     */
    public static void sendSmart21Notification(
            Context context,
            String tenant,
            String type,
            String auth,
            String to,
            JSONObject json,
            String message) {
        Log.i(TAG, "sendSmart21Notification");
        new SendPostRequestTask(context).execute(tenant, type, auth, to, json.toString(), message);
    }

    /**
     * Takes six String arguments in the order tenant, type, auth, to, json, message; a shorter
     * array throws on the index reads below.
     */
    public static class SendPostRequestTask extends AsyncTask<Object, Void, String> {

        private Context context;

        public SendPostRequestTask(Context context) {
            Log.i(TAG, "SendPostRequestTask");
            this.context = context;
        }

        @Override
        protected String doInBackground(Object... params) {
            Log.i(TAG, "doInBackground");

            String tenant = (String) params[0];
            String type = (String) params[1];
            String auth = (String) params[2];
            String to = (String) params[3];
            String json = (String) params[4];
            String message = (String) params[5];

            // The tenant becomes the first host label, so tenant "t1" targets
            // t1.notifications.example.
            String service = "https://" + tenant + ".notifications.example/service/v1/notifications/usersend";
            Log.i(TAG, "service == " + service);

            String serverResponse = null;
            try {
                URL url = new URL(service);

                // We are working with URLConnection with each post as we are making POST request
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                Integer.toString(ChatUtils.getVersionCode(context));

                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                if (StringUtils.isValid(auth)) {
                    conn.setRequestProperty("Authorization", "Basic "+auth);
                }

                // Both the connect and read waits are capped at 15 seconds; a timeout surfaces as
                // an IOException and ends in the "false : ..." result.
                conn.setReadTimeout(15000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<NameValuePair> params2 = new ArrayList<>();
                params2.add(new BasicNameValuePair(SMART21_TYPE, type));
                params2.add(new BasicNameValuePair(SMART21_TO, to));
                params2.add(new BasicNameValuePair(SMART21_JSON, json));
                params2.add(new BasicNameValuePair(SMART21_MESSAGE, message));
                // historyvisible is always sent as false, whatever the caller passes.
                params2.add(new BasicNameValuePair(SMART21_HISTORY_VISIBLE, "false"));

                Log.i(TAG, "params == " + getQuery(params2));

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The encoded body is written in UTF-8 and the writer is closed before
                // getResponseCode, so the whole request is sent before the status is read.
                writer.write(getQuery(params2));
                writer.flush();
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();

                // Only a 200 reply has its body read. Any other status yields a text such as
                // "false : 500", and each caught exception gives the same prefix followed by its
                // message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    serverResponse = readInputStreamToString(conn);
                }
                else {
                    serverResponse = new String("false : " + responseCode);
                }
            }
            catch (ProtocolException e) {
                e.printStackTrace();
                serverResponse = new String("false : " + e.getMessage());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                serverResponse = new String("false : " + e.getMessage());
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                serverResponse = new String("false : " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                serverResponse = new String("false : " + e.getMessage());
            }

            return serverResponse;
        }

        /**
         * Runs on the main thread after doInBackground and only logs; serverResponse is not
         * forwarded anywhere.
         */
        @Override
        protected void onPostExecute(String serverResponse) {
            Log.i(TAG, "onPostExecute");
        }

    }

    /**
     * Concatenates the body line by line with readLine, which drops the line breaks, so "a\nb"
     * becomes "ab". Returns null on any read error, and the stream is closed in finally either
     * way.
     */
    private static String readInputStreamToString(HttpURLConnection connection) {
        StringBuffer sb = new StringBuffer();
        String result = null;
        InputStream is = null;

        try {
            is = new BufferedInputStream(connection.getInputStream());
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String inputLine = "";
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
            result = sb.toString();
        }
        catch (Exception e) {
            Log.i(TAG, "Error reading InputStream");
            result = null;
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    Log.i(TAG, "Error closing InputStream");
                }
            }
        }
        return result;
    }

    /**
     * Builds an application/x-www-form-urlencoded string: each name and value is URL-encoded in
     * UTF-8 and the pairs are joined with &, so type "chat msg" and to "u1" give
     * "type=chat+msg&to=u1". The first flag keeps a leading & off. An empty list gives "".
     */
    private static String getQuery(List<NameValuePair> params)
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            try {
                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return result.toString();
    }

}
