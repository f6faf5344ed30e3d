/*
 * Sends a POST to the products service's "/setstatus" endpoint to change one item's status,
 * without blocking the caller. The constructor stores the id, status, requesting user and context.
 * execute starts a fresh ContentVisibilityChangeTask, which builds the URL from the ServiceUtil
 * host and base plus the service_products string. It posts id and status as form pairs and counts
 * anything other than HTTP 200, or any exception, as failure. The outcome is only logged and
 * nothing is reported back to the caller.
 */
package it.smart21.android.gootta.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.R;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.NetUtil;
import it.smart21.android.utils.ServiceUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;

public class ContentVisibilityChangeDAO {
    private static final String TAG = ContentVisibilityChangeDAO.class.getName();

    private String id;
    private String status;
    private User userAsking;
    private Context context = null;

    private Task runningTask;

    public static final String VISIBLE = "10";
    public static final String INVISIBLE = "1";

    public ContentVisibilityChangeDAO(String id, String status, User userAsking, Context context) {
        this.id = id;
        this.status = status;
        this.userAsking = userAsking;
        this.context = context;
    }

    public void execute() {
        Log.d(TAG, "execute");
        // An AsyncTask instance can run only once, so each call creates a new task; runningTask
        // keeps only the most recent one.
        runningTask = new ContentVisibilityChangeTask();
        runningTask.execute();
    }

    private class ContentVisibilityChangeTask extends Task {
        private String error_message = null;

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.d(TAG, "ContentVisibilityChangeTask: doInBackground");

            try {
                String serviceHost = ServiceUtil.serviceHost(context);
                String serviceBase = ServiceUtil.serviceBase(context);
                String serviceName = context.getString(R.string.service_products);
                String url = serviceHost + serviceBase + serviceName + "/setstatus";
                Log.d(TAG, "ContentVisibilityChangeTask  -  url: "+url);


                String basicAuth = null;

                // With no user, basicAuth stays null and the request goes out without credentials.
                if(userAsking != null) basicAuth = userAsking.getBasicAuth();
                Log.d(TAG, "ContentVisibilityChangeTask  -  basicAuth: "+(basicAuth != null ? "set" : "null"));


                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("id", id));
                nameValuePairs.add(new BasicNameValuePair("status", status));


                // Any exception thrown while posting or reading the response is caught below and
                // turns the result into false.
                HttpResponse response =  NetUtil.postData(url, nameValuePairs, basicAuth, context);

                StatusLine statusLine = response.getStatusLine();
                int responseCode = statusLine.getStatusCode();

                // Only exactly 200 counts as success; other 2xx codes such as 201 are also treated
                // as failure.
                if (responseCode != 200) {
                    error_message = getServiceErrorMessage(responseCode);
                    return false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                error_message = FUtils.getErrorMessage(e, context);
                return false;
            }

            return true; // ok
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "ContentVisibilityChangeTask: onPostExecute");
            Log.d(TAG, "result: "+result);
        }
    }




    /**
     * Every code, 500 included, maps to the same generic message resource.
     */
    private String getServiceErrorMessage(int code) {
        String error_message = null;

        switch(code) {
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
     * Fixes the AsyncTask types: Object parameters, no progress values, and a Boolean result.
     */
    private abstract class Task extends AsyncTask<Object, Void, Boolean> {}

}
