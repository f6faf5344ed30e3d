/*
 * Sends like and unlike requests for a product to a web service in the background and reports the
 * outcome to a LikeLoaderDelegate on the main thread. like and unlike each create a fresh
 * AsyncTask, store it in runningTask and start it with the product id and the requesting user. The
 * task posts the id plus the class "Product" to a URL looked up by key, then reads the "status"
 * field of the JSON reply. Both tasks end in the delegate's liked callback, so a delegate must be
 * set before a request finishes, and cancelOperation reaches only the latest task.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeDAO
{
    private static final String TAG = "LikeDAO";

    // =================================================================================
    // Private variable
    // =================================================================================

    // Used to get resource for exceptions message
    private Context context = null;
    // Delegate for call back
    private LikeLoaderDelegate delegate;
    // Container for asynchronous task
    private Task runningTask;

    // =================================================================================
    // Public methods
    // =================================================================================

    public LikeDAO(Context context)
    {
        // The context serves the tasks for resource strings, service URL lookup and the network
        // calls.
        this.context = context;
    }

    /**
     * Cancels the most recently started task with interruption; AsyncTask then calls onCancelled
     * instead of onPostExecute, so the delegate gets no liked callback for it. Before any request
     * runningTask is null and this does nothing.
     */
    public void cancelOperation()
    {
        if(runningTask != null)
        {
            String nameTask = runningTask.getClass().getSimpleName();
            Log.d(TAG, "cancelOperation: " + nameTask);
            runningTask.cancel(true);
        }
    }


    // =================================================================================
    // Public methods - DAO
    // =================================================================================

    public void like(String productId, User userAsking)
    {
        Log.d(TAG, "like");
        // A new task is needed for each call because an AsyncTask instance can be executed only
        // once; replacing runningTask means an earlier request still running can no longer be
        // cancelled here.
        runningTask = new LikeProductTask();
        // The arguments arrive in doInBackground as params[0], the product id, and params[1], the
        // user, which may be null.
        runningTask.execute(productId, userAsking);
    }

    /**
     * Same flow as like but against the unlike service key; its result is still delivered through
     * liked.
     */
    public void unlike(String productId, User userAsking)
    {
        Log.d(TAG, "unlike");
        runningTask = new UnlikeProductTask();
        runningTask.execute(productId, userAsking);
    }

    // =================================================================================
    // Private methods
    // =================================================================================

    private String getServiceErrorMessage(int statusCode)
    {
        // Every status code, 500 or any other, maps to the same generic message resource, so a 404
        // and a 500 read alike to the user.
        String error_message;
        switch(statusCode)
        {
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
     * Parses the reply body as a JSON object; a missing or JSON-null "status" gives null, other
     * values come back in string form, and a body that is not a JSON object throws JSONException,
     * which the tasks turn into an error message.
     */
    private String getStatusFromJson(String data) throws JSONException
    {
        JSONObject json = new JSONObject(data);
        return json.isNull("status")? null: json.getString("status");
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
        // The cast means passing anything other than a LikeLoaderDelegate throws
        // ClassCastException here rather than at callback time.
        this.delegate = (LikeLoaderDelegate)delegate;
    }

    // =================================================================================
    // Async Task
    // =================================================================================

    private abstract class Task extends AsyncTask<Object, Void, String>{};

    /**
     * Runs the like request off the main thread and hands the parsed status to onPostExecute.
     */
    private class LikeProductTask extends Task
    {
        /**
         * Written in doInBackground and read in onPostExecute on the main thread; it stays null on
         * success, and when it is set the delivered status is null.
         */
        private String error_message = null;

        @Override
        protected String doInBackground(Object... params)
        {
            Log.d(TAG, "LikeProductTask: doInBackground");
            // These casts run before the try block, so callers must pass a String and then a User
            // or null; a wrong type fails outside the error handling.
            String productId = (String) params[0];
            User userAsking = (User) params[1];
            String statusFromJson = null;

            // The reply body is decoded as UTF-8.
            String charset = "UTF-8";

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_like", context);
                Log.d(TAG, "serviceUrl: " + serviceUrl);

                // Two form fields are sent: id carries the product id and class is always
                // "Product".
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("id",productId));
                nameValuePairs.add(new BasicNameValuePair("class","Product"));
                Log.d(TAG, "LikeProductTask - nameValuePairs: " + nameValuePairs.toString());

                // Without a user, null credentials are passed on to NetUtil.postData.
                String basicAuth = null;
                if(userAsking != null)
                    basicAuth = userAsking.getBasicAuth();
                // Only a placeholder or null is logged, so the credentials themselves are not
                // written to the log.
                Log.d(TAG, "LikeProductTask  -  basicAuth: " + (basicAuth != null ? "<hidden>" : null));

                HttpResponse response = NetUtil.postData(serviceUrl, nameValuePairs, basicAuth,  context);

                final int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 skips parsing and leaves statusFromJson null; for
                // example a 500 reply ends as liked(null, generic message).
                if (statusCode != HttpStatus.SC_OK)
                {
                    // quindi setto l'errore con il messaggio da visualizzare in base al codice di stato
                    error_message = getServiceErrorMessage(statusCode);
                }
                else
                {
                    HttpEntity httpEntity = response.getEntity();
                    InputStream is = httpEntity.getContent();
                    String data = NetUtil.convertInputStreamToString(is, charset);
                    statusFromJson = getStatusFromJson(data);
                }

            } catch (Exception e) {
                // Network, stream and JSON failures all land here; the error text comes from
                // FUtils and the returned status stays null.
                e.printStackTrace();
                error_message = FUtils.getErrorMessage(e, context);
            }
            return statusFromJson;
        }

        @Override
          protected void onPostExecute(String status)
          {
            Log.d(TAG, "LikeProductTask: onPostExecute");
            // On success error_message is null, so a body such as {"status":"x"} yields liked("x",
            // null).
            delegate.liked(status, error_message);
          }
    }

    /**
     * Same request as LikeProductTask, differing only in the service key service_unlike and the
     * log text.
     */
    private class UnlikeProductTask extends Task
    {
        private String error_message = null;

        @Override
        protected String doInBackground(Object... params)
        {
            Log.d(TAG, "UnlikeProductTask: doInBackground");
            String productId = (String) params[0];
            User userAsking = (User) params[1];
            String statusFromJson = null;

            String charset = "UTF-8";

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_unlike", context);
                Log.d(TAG, "UnlikeProductTask - serviceUrl: " + serviceUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("id",productId));
                nameValuePairs.add(new BasicNameValuePair("class","Product"));
                Log.d(TAG, "UnlikeProductTask - nameValuePairs: " + nameValuePairs.toString());

                String basicAuth = null;
                if(userAsking != null)
                    basicAuth = userAsking.getBasicAuth();
                Log.d(TAG, "UnlikeProductTask  -  basicAuth: " + (basicAuth != null ? "<hidden>" : null));

                HttpResponse response = NetUtil.postData(serviceUrl, nameValuePairs, basicAuth,  context);

                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK)
                {
                    // quindi setto l'errore con il messaggio da visualizzare in base al codice di stato
                    error_message = getServiceErrorMessage(statusCode);
                }
                else
                {
                    HttpEntity httpEntity = response.getEntity();
                    InputStream is = httpEntity.getContent();
                    String data = NetUtil.convertInputStreamToString(is, charset);
                    statusFromJson = getStatusFromJson(data);
                }

            } catch (Exception e) {
                e.printStackTrace();
                error_message = FUtils.getErrorMessage(e, context);
            }
            return statusFromJson;
        }

        @Override
          protected void onPostExecute(String status)
          {
            Log.d(TAG, "UnlikeProductTask: onPostExecute");
            // Unlike results use the same liked callback, so the delegate cannot tell from the
            // call alone which request finished.
            delegate.liked(status, error_message);
          }
    }
}
