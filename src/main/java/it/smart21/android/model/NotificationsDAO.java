/*
 * Asks a web service in the background how many new notifications the requesting user has and
 * passes the count to a NotificationsLoaderDelegate on the main thread. hasNew starts a fresh
 * AsyncTask kept in runningTask; the task sends a GET with the user's basic auth to a URL looked
 * up by key and reads the "newNotifications" field of the JSON reply. On a failed request or parse
 * the count is 0 and an error message comes with it. cancelOperation suppresses the callback of
 * the latest task only.
 */
package it.smart21.android.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsDAO
{
    private static final String TAG = "NotificationsDAO";

    // =================================================================================
    // Private variable
    // =================================================================================

    // Used to get resource for exceptions message
    private Context context = null;
    // Delegate for call back
    private NotificationsLoaderDelegate delegate;
    // Container for asynchronous task
    private Task runningTask;

    // =================================================================================
    // Public methods
    // =================================================================================

    public NotificationsDAO(Context context)
    {
        this.context = context;
    }

    /**
     * Cancels the latest task with interruption; AsyncTask then skips onPostExecute, so no
     * notificationsLoaded call follows. Before hasNew runs, runningTask is null and nothing
     * happens.
     */
    public void cancelOperation()
    {
        if(runningTask != null){
            String nameTask = runningTask.getClass().getSimpleName();
            Log.d(TAG, "cancelOperation: " + nameTask);
            runningTask.cancel(true);
        }
    }


    // =================================================================================
    // Public methods - DAO
    // =================================================================================

    public void hasNew(User userAsking)
    {
        Log.d(TAG, "hasNew");
        // A fresh task is made on each call because an AsyncTask runs only once; the user,
        // possibly null, becomes params[0].
        runningTask = new NotificationsHasNewTask();
        runningTask.execute(userAsking);
    }

    // =================================================================================
    // Private methods
    // =================================================================================

    private String getServiceErrorMessage(int statusCode){
        String error_message;
        // Every status code, 500 included, yields the same generic message resource.
        switch(statusCode){
            case 500:
                error_message = context.getResources().getString(R.string.message_generic_exception);
                break;
            default:
                error_message = context.getResources().getString(R.string.message_generic_exception);
                break;
        }
        return error_message;
    }

    /**
     * A missing or JSON-null field counts as 0; otherwise the value is read as a string and
     * parsed, so "3" or 3 both give 3, while a non-numeric value throws NumberFormatException,
     * which the task catches as an error.
     */
    private int getNumNotificationsFromJson(String data) throws JSONException
    {
        JSONObject json = new JSONObject(data);
        return Integer.parseInt(json.isNull("newNotifications")? "0": json.getString("newNotifications"));
    }

    // =================================================================================
    // Getter/Setter
    // =================================================================================

    public Object getDelegate()
    {
        return delegate;
    }

    public void setDelegate(Object delegate)
    {
        // The cast makes any argument that is not a NotificationsLoaderDelegate throw
        // ClassCastException.
        this.delegate = (NotificationsLoaderDelegate)delegate;
    }

    // =================================================================================
    // Async Task
    // =================================================================================

    private abstract class Task extends AsyncTask<Object, Void, Integer>{};

    private class NotificationsHasNewTask extends Task
    {
        /**
         * Holds the count parsed on success; it stays 0 when the request or parsing fails, and
         * that 0 is what the task then returns.
         */
        int num_notifications = 0;
        private String error_message = null;

        @Override
        protected Integer doInBackground(Object... params)
        {
            Log.d(TAG, "ShopSearchByTextTask: doInBackground - START");
            // The cast comes before the try, so params[0] must be a User or null.
            User userAsking = (User) params[0];

            String charset = "UTF-8";

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_notifications_hasnew", context);
                Log.d(TAG, "NotificationsHasNewTask  -  url: " + serviceUrl);

                String basicAuth = null;
                if(userAsking != null)
                    basicAuth = userAsking.getBasicAuth();
                Log.d(TAG, "NotificationsHasNewTask  -  basicAuth: " + (basicAuth != null ? "<hidden>" : null));

                // A GET request; null credentials are passed on when no user was given.
                HttpResponse response = NetUtil.getData(serviceUrl, basicAuth, context);

                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK)
                {
                    // quindi setto l'errore con il messaggio da visualizzare in base al codice di stato
                    error_message = getServiceErrorMessage(statusCode);
                    // Returns early with 0, skipping the END log; the delegate still receives the
                    // error message alongside the zero.
                    return 0;
                }
                else
                {
                    HttpEntity httpEntity = response.getEntity();
                    InputStream is = httpEntity.getContent();
                    String data = NetUtil.convertInputStreamToString(is, charset);
                    num_notifications = getNumNotificationsFromJson(data);
                }

            } catch (Exception e) {
                // Failures after a 200 reply, such as malformed JSON, leave num_notifications at
                // 0, so the callback gets 0 plus the FUtils error text.
                e.printStackTrace();
                error_message = FUtils.getErrorMessage(e, context);
            }
            Log.d(TAG, "NotificationsHasNewTask: doInBackground - END");
            return num_notifications;
        }

        @Override
          protected void onPostExecute(Integer num_notifications)
          {
            Log.d(TAG, "NotificationsHasNewTask: onPostExecute");
            // The Integer is unboxed to int. It is never null, because doInBackground always
            // returns a number. A loader made without a delegate gets no callback.
            if (delegate != null) {
                delegate.notificationsLoaded(num_notifications, error_message);
            }
          }
    }
};
