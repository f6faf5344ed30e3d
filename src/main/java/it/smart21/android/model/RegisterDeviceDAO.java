/*
 * Registers and unregisters this device's push registration id with a web service, either for the
 * device alone or tied to a user. Each public method starts a fresh AsyncTask kept in runningTask;
 * the task posts source "android" and the regId to a URL looked up by key, attaching the user's
 * basic auth except for plain device registration, then reads the "status" field of the JSON
 * reply. No delegate is notified: results and errors are only logged, except that a successful
 * device unregistration blanks the stored old registration id in shared preferences.
 * cancelOperation reaches only the most recently started task.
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

public class RegisterDeviceDAO
{
    private static final String TAG = "RegisterDeviceDAO";

    // =================================================================================
    // Private variable
    // =================================================================================

    // Used to get resource for exceptions message
    private Context context = null;
    // Container for asynchronous task
    private Task runningTask;

    // =================================================================================
    // Public methods
    // =================================================================================

    public RegisterDeviceDAO(Context context)
    {
        // The context serves resource strings, service URL lookup, the network calls and shared
        // preferences.
        this.context = context;
    }

    /**
     * Cancels the latest task with interruption; AsyncTask then calls onCancelled instead of
     * onPostExecute, so a cancelled device unregistration never clears the stored id. Before the
     * first request this does nothing.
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

    public void registrationDevice(String regId)
    {
        Log.d(TAG, "registrationDevice");
        // Only regId is passed, and this task sends no user credentials.
        runningTask = new RegistrationDeviceTask();
        runningTask.execute(regId);
    }

    public void registrationUser(String regId, User userAsking)
    {
        Log.d(TAG, "registrationUser");
        // params[0] is the regId and params[1] the user, which may be null.
        runningTask = new RegistrationUserTask();
        runningTask.execute(regId, userAsking);
    }

    public void unregistrationUser(String regId, User userAsking)
    {
        Log.d(TAG, "unregistrationUser");
        // Starting any request replaces runningTask, so an earlier task still running can no
        // longer be cancelled through this object.
        runningTask = new UnregistrationUserTask();
        runningTask.execute(regId, userAsking);
    }

    public void unregistrationDevice(String regId, User userAsking)
    {
        Log.d(TAG, "unregistrationDevice");
        // Only this request, on success, clears the saved old registration id.
        runningTask = new UnregistrationDeviceTask();
        runningTask.execute(regId, userAsking);
    }

    // =================================================================================
    // Private methods
    // =================================================================================

    private String getServiceErrorMessage(int statusCode){
        String error_message;
        // Every status code gives the same generic message, and in this class it only ends up in
        // the log.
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
     * A missing or JSON-null "status" yields null; no task here looks at the value beyond
     * returning it.
     */
    private String getStatusFromJson(String data) throws JSONException
    {
        JSONObject json = new JSONObject(data);
        return json.isNull("status")? null: json.getString("status");
    }

    // =================================================================================
    // Async Task
    // =================================================================================

    private abstract class Task extends AsyncTask<Object, Void, String>{};

    /**
     * Registers the bare device, with no user attached.
     */
    private class RegistrationDeviceTask extends Task
    {
        /**
         * Set on a non-200 reply or an exception; onPostExecute logs it when it is not null.
         */
        private String error_message = null;

        @Override
        protected String doInBackground(Object... params)
        {
            Log.d(TAG, "RegistrationDeviceTask: doInBackground - START");
            // Only params[0] is read, and it must be a String since the cast precedes the try.
            String regId = (String) params[0];
            String statusFromJson = null;

            String charset = "UTF-8";

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_notifications_register_device", context);
                Log.d(TAG, "serviceUrl: " + serviceUrl);

                // Fields sent: source is always "android" and regId is the id passed in.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("source","android"));
                nameValuePairs.add(new BasicNameValuePair("regId", regId));
                Log.d(TAG, "RegistrationDeviceTask - nameValuePairs: " + nameValuePairs.toString());

                // null is passed as the auth argument, so this request carries no user
                // credentials.
                HttpResponse response = NetUtil.postData(serviceUrl, nameValuePairs, null,  context);

                final int statusCode = response.getStatusLine().getStatusCode();
                // A non-200 reply is not parsed; the status stays null and only the message is
                // kept.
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
                // Network, stream and JSON failures end here with the FUtils error text.
                e.printStackTrace();
                error_message = FUtils.getErrorMessage(e, context);
            }

            return statusFromJson;
        }

        @Override
          protected void onPostExecute(String status)
          {
              Log.d(TAG, "RegistrationDeviceTask: onPostExecute");
              // The status is ignored; only an error is logged.
              if(error_message != null) Log.d(TAG, "Error: " + error_message);
          }
    }

    /**
     * Ties the regId to the requesting user by adding the user's basic auth to the same form
     * fields as device registration.
     */
    private class RegistrationUserTask extends Task
    {
        private String error_message = null;

        @Override
        protected String doInBackground(Object... params)
        {
            Log.d(TAG, "RegistrationUserTask: doInBackground");
            String regId = (String) params[0];
            // The casts precede the try, so params must be a String and then a User or null.
            User userAsking = (User) params[1];
            String statusFromJson = null;

            String charset = "UTF-8";

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_notifications_register_user", context);
                Log.d(TAG, "serviceUrl: " + serviceUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("source","android"));
                nameValuePairs.add(new BasicNameValuePair("regId",regId));
                Log.d(TAG, "RegistrationUserTask - nameValuePairs: " + nameValuePairs.toString());

                // A null user sends the request with null credentials.
                String basicAuth = null;
                if(userAsking != null)
                    basicAuth = userAsking.getBasicAuth();
                Log.d(TAG, "RegistrationDeviceTask  -  basicAuth: " + (basicAuth != null ? "<hidden>" : null));

                HttpResponse response = NetUtil.postData(serviceUrl, nameValuePairs,basicAuth, context);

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
              Log.d(TAG, "RegistrationUserTask: onPostExecute");
              if(error_message != null) Log.d(TAG, "Error: " + error_message);
          }
    }

    /**
     * Unlinks the regId from the user; same request shape as RegistrationUserTask against the
     * unregister_user key.
     */
    private class UnregistrationUserTask extends Task
    {
        private String error_message = null;

        @Override
        protected String doInBackground(Object... params)
        {
            Log.d(TAG, "UnregistrationUserTask: doInBackground");
            String regId = (String) params[0];
            User userAsking = (User) params[1];
            String statusFromJson = null;

            String charset = "UTF-8";

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_notifications_unregister_user",context);
                Log.d(TAG, "serviceUrl: " + serviceUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("source","android"));
                nameValuePairs.add(new BasicNameValuePair("regId",regId));
                Log.d(TAG, "UnregistrationUserTask - nameValuePairs: " + nameValuePairs.toString());

                String basicAuth = null;
                if(userAsking != null)
                    basicAuth = userAsking.getBasicAuth();
                Log.d(TAG, "UnregistrationUserTask  -  basicAuth: " + (basicAuth != null ? "<hidden>" : null));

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
              Log.d(TAG, "UnregistrationUserTask: onPostExecute");
              // The outcome is only logged; unlike device unregistration, nothing in the
              // preferences changes.
              if(error_message != null) Log.d(TAG, "Error: " + error_message);
          }
    }

    /**
     * Unregisters the device, sending the user's credentials, and on success clears the saved old
     * registration id.
     */
    private class UnregistrationDeviceTask extends Task
    {
        private String error_message = null;

        @Override
        protected String doInBackground(Object... params)
        {
            Log.d(TAG, "UnregistrationDeviceTask: doInBackground");
            String regId = (String) params[0];
            User userAsking = (User) params[1];
            String statusFromJson = null;

            String charset = "UTF-8";

            try {

                String serviceUrl = ServiceUtil.serviceUrl("service_notifications_unregister_device", context);
                Log.d(TAG, "serviceUrl: " + serviceUrl);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("source","android"));
                nameValuePairs.add(new BasicNameValuePair("regId",regId));
                Log.d(TAG, "UnregistrationDeviceTask - nameValuePairs: " + nameValuePairs.toString());

                String basicAuth = null;
                if(userAsking != null)
                    basicAuth = userAsking.getBasicAuth();
                Log.d(TAG, "UnregistrationDeviceTask  -  basicAuth: " + (basicAuth != null ? "<hidden>" : null));

                HttpResponse response = NetUtil.postData(serviceUrl, nameValuePairs, basicAuth,  context);

                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK)
                {
                    // quindi setto l'errore con il messaggio da visualizzare in base al codice di stato
                    error_message = getServiceErrorMessage(statusCode);
                    // Returns early with null, skipping the END log; error_message is set, so
                    // onPostExecute will not clear the preference.
                    return null;
                }
                else
                {
                    HttpEntity httpEntity = response.getEntity();
                    InputStream is = httpEntity.getContent();
                    String data = NetUtil.convertInputStreamToString(is, charset);
                    // A body without "status" still counts as success, since only error_message
                    // decides the outcome in onPostExecute.
                    statusFromJson = getStatusFromJson(data);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // An exception also sets error_message, which keeps the stored id unchanged.
                error_message = FUtils.getErrorMessage(e, context);
            }
            Log.d(TAG, "UnregistrationDeviceTask: doInBackground - END");
            return statusFromJson;
        }

        @Override
          protected void onPostExecute(String status)
          {
              Log.d(TAG, "UnregistrationDeviceTask: onPostExecute");
              // Success means error_message is null: a 200 reply with valid JSON sets
              // "old_registration_id" to an empty string, while a 500 reply or malformed JSON only
              // logs the error.
              if(error_message != null)
                  Log.d(TAG, "Error: " + error_message);
              else
              {
                // this registration id no more exist.
                FUtils.setStringInSharedPreferences("old_registration_id", "", context);
              }
          }
    }
}
