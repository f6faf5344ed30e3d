/*
 * Calls the notification server's PHP scripts and reports each reply asynchronously through an
 * OnHttpGETListener. getAll, getSubscriptionsBySubscriber, publish and delete build a URL with
 * query parameters and hand it to postDataWithGet, which runs an HttpGETTask. subscribe and
 * sendPush send a JSONArray body through postDataWithPost and SendPostRequestTask. Every task
 * passes the reply text together with one of the interface's request codes, so a single listener
 * can tell which call finished. Each method returns immediately, and the callback fires later on
 * the main thread.
 */
package it.smart21.android.gootta.service_notification.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.service_notification.models.Subscription;
import it.smart21.android.gootta.service_notification.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Implements I_ServiceNotification interface.
 * Makes HTTP requests to the server API.
 */
public class NotificationServiceImpl implements I_ServiceNotification {

    private static final String TAG = NotificationServiceImpl.class.getName();

    /**
     * HTTP GET
     */
    @Override
    public void getAll(OnHttpGETListener callback) {
        Log.i(TAG, "getAll");
        String service = "http://script.notifications.example/gootta/notifications/history/get_all.php?";
        Log.i(TAG, "service == " + service);
        postDataWithGet(callback, GET_ALL_CODE, service);
    }

    /**
     * HTTP GET
     */
    @Override
    public void getSubscriptionsBySubscriber(OnHttpGETListener callback, String subscriber, String app_id) {
        Log.i(TAG, "getSubscriptionsBySubscriber");
        String service = "http://script.notifications.example/gootta/notifications/subscriptions/get_subscriptions_for_subscriber.php?";
        Log.i(TAG, "service == " + service);
        // Values are concatenated without URL encoding, so a subscriber containing & or spaces
        // changes the query.
        String parameters = "subscriber="+subscriber+"&app_id="+app_id;
        postDataWithGet(callback, GET_SUBSCRIPTIONS_BY_SUBSCRIBER, service+parameters);
    }

    @Override
    public void publish(OnHttpGETListener callback, Subscription subscription) {
        Log.i(TAG, "publish");
        String service = "http://script.notifications.example/gootta/notifications/subscriptions/publish.php?";
        Log.i(TAG, "service == " + service);
        // Subscription supplies its own query string, which is appended directly after the ? of
        // the script URL.
        String parameters = subscription.getAsUrlParameters();
        postDataWithGet(callback, PUBLISH_CODE, service+parameters);
    }

    @Override
    public void subscribe(Context context, OnHttpGETListener callback, JSONArray subscriptions) {
        Log.i(TAG, "subscribe");
        String service = "http://script.notifications.example/gootta/notifications/subscriptions/subscribe_post.php?";
        Log.i(TAG, "service == " + service);
        postDataWithPost(context, callback, SUBSCRIBE_CODE, service, subscriptions);
    }

    @Override
    public void sendPush(Context context, OnHttpGETListener callback, JSONArray subscribers) {
        Log.i(TAG, "sendPush");
        String service = "http://script.notifications.example/gootta/notifications/subscriptions/send_push.php?";
        Log.i(TAG, "service == " + service);
        postDataWithPost(context, callback, SEND_PUSH_CODE, service, subscribers);
    }

    @Override
    public void delete(OnHttpGETListener callback, String app_id, String subscriber, String channel) {
        Log.i(TAG, "delete");
        String service = "http://script.notifications.example/gootta/notifications/subscriptions/delete.php?";
        Log.i(TAG, "service == " + service);
        // Only channel is percent-encoded with Uri.encode before the whole string goes through
        // normalizeParameters; app_id and subscriber are inserted as given.
        String urlParameters = StringUtils.normalizeParameters(
                "app_id=" + app_id + "&" +
                "subscriber=" + subscriber + "&" +
                "channel=" + Uri.encode(channel));
        Log.i(TAG, "delete url = " + service + urlParameters);
        postDataWithGet(callback, DELETE_CODE, service+urlParameters);
    }

    /**
     * HTTP POST
     */
    private void postDataWithPost(Context context, OnHttpGETListener callback, int code, String service, JSONArray parameters) {
        Log.d(TAG, "postData");
        new SendPostRequestTask(context, callback, service, code).execute(parameters);
    }

    /**
     * Expects one JSONArray argument, and only params[0] is sent. The callback must be non-null
     * because onPostExecute calls it unconditionally.
     */
    public static class SendPostRequestTask extends AsyncTask<JSONArray, Void, String> {

        private Context context;
        private OnHttpGETListener callback;
        private String service;
        private int code;

        public SendPostRequestTask(Context context, OnHttpGETListener callback, String service, int code) {
            Log.i(TAG, "SendPostRequestTask");
            this.context = context;
            this.callback = callback;
            this.service = service;
            this.code = code;
        }

        @Override
        protected String doInBackground(JSONArray... params) {
            Log.i(TAG, "doInBackground");

            String message = "";
            URL url;

            OutputStream os = null;
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                url = new URL(service);
                message = params[0].toString();

                Log.i(TAG, "message == " + message);

                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Fixed-length mode makes the declared Content-Length equal the byte count of
                // message. os.write below uses the same getBytes() call, so the two match; writing
                // a different number of bytes would make the connection throw.
                conn.setFixedLengthStreamingMode(message.getBytes().length);

                //make some HTTP header nicety
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

                //open
                conn.connect();

                //setup send
                os = new BufferedOutputStream(conn.getOutputStream());

                os.write(message.getBytes());
                //clean up
                os.flush();

                //do something with response
                is = conn.getInputStream();

                String response = "";

                int responseCode = conn.getResponseCode();
                System.out.println("responseCode" + responseCode);
                // Only a 200 reply is read, with its lines joined without separators. Any other
                // status leaves response as "".
                switch (responseCode) {
                    case 200:
                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuffer buffer = new StringBuffer();
                        String s;
                        while ((s = in.readLine()) != null) {
                            buffer.append(s);
                        }
                        in.close();
                        response = buffer.toString();
                        break;
                    default:
                        break;
                }

                return response;

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (os != null) os.close();
                    if (is != null) is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                conn.disconnect();
            }

            return "";
        }

        /**
         * Runs on the main thread, so the listener may update the UI. It receives "" for any
         * failure, never null.
         */
        @Override
        protected void onPostExecute(String serverResponse) {
            Log.i(TAG, "onPostExecute");
            Log.i(TAG, "serverResponse == " + serverResponse);
            callback.onHttpGETDone(serverResponse, code);
        }

    }

    /**
     * HTTP GET
     */
    private void postDataWithGet(OnHttpGETListener callback, int code, String data) {
        Log.d(TAG, "postData");
        Log.d(TAG, "data == " + data);
        new HttpGETTask(callback, code).execute(data);
    }

    /**
     * Inner (non-static) class, so each task keeps a reference to the enclosing service.
     */
    private class HttpGETTask extends AsyncTask<String, Void, String> {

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
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            String serverResponse = ""; // callers read it with contains(): never null

            try {
                URL url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                // Only the connect wait is capped, at 5 seconds; no read timeout is set here.
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.connect();
                // A non-200 status leaves the empty default, so callers get "" both for errors and
                // for exceptions.
                if (connection.getResponseCode() == 200) {
                    StringBuilder sb = new StringBuilder();
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line is kept with a trailing \n, so a one-line body "ok" comes back
                        // as "ok\n".
                        sb.append(line + "\n");
                    }
                    serverResponse = sb.toString();
                }
                connection.disconnect();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // disconnect is repeated here so the connection is released when an exception
                // skips the call inside try.
                if (connection != null) connection.disconnect();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return serverResponse;
        }

        @Override
        protected void onPostExecute(String serverResponse) {
            // Passes the code given at construction, e.g. DELETE_CODE (70) for delete, so the
            // listener can route the reply.
            callback.onHttpGETDone(serverResponse, code);
        }

    }

}
