/*
 * Turns a JSON array response string into one UserProperty on a background thread and delivers it
 * to a callback on the UI thread. onPreExecute shows a progress dialog. doInBackground walks every
 * array element and builds a UserProperty from the "message" object of each element whose "code"
 * is "200". onPostExecute dismisses the dialog and then calls the callback. If several elements
 * carry code 200 the last one wins, and if none do, or the array itself cannot be read, the
 * callback receives null.
 */
package it.smart21.android.gootta.service_user_properties.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.gootta.service_user_properties.models.UserProperty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyJSONParserTask extends AsyncTask<String, UserProperty, UserProperty> {
    private static final String TAG = UserPropertyJSONParserTask.class.getName();

    /**
     * Created in onPreExecute and dismissed in onPostExecute, so the same instance spans the whole
     * run.
     */
    private ProgressDialog progressDialog;
    private Context context;
    private OnJSONUserPropertyParsedCallback callback;

    public UserPropertyJSONParserTask(Context context, OnJSONUserPropertyParsedCallback passedCallback) {
        this.context = context;
        this.callback = passedCallback;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts, so the dialog stays up for the whole
        // parse.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("Caricamento..");
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected UserProperty doInBackground(String... params) {

        UserProperty currentObject = null;
        try {
            // Only the first argument is read. execute must be given at least one string; an empty
            // call throws ArrayIndexOutOfBoundsException, which the JSONException handler below
            // does not catch.
            String response = params[0];
            // Text that is not a JSON array throws JSONException here, and the task then returns
            // null.
            JSONArray rootJSON = new JSONArray(response);
            Log.i(TAG, "rootJSON == " + rootJSON.toString());

            int itemSize = rootJSON.length();
            //parso
            for (int i = 0; i < itemSize; i++) {

                // A non-object element or a missing "code" key throws out of the whole loop to the
                // outer catch. Any UserProperty already built from an earlier element is still
                // returned.
                JSONObject currentJSONObject = rootJSON.getJSONObject(i);
                String code = currentJSONObject.getString("code");

                // compareTo returning 0 means exact string equality, so only the literal "200" is
                // accepted; for example "201" or " 200" are skipped.
                if (code.compareTo("200") == 0) {

                    try {
                        // If "message" is missing, the inner catch logs it and skips only this
                        // element; the loop continues with the next one.
                        JSONObject currentJSONObjectMessage = currentJSONObject.getJSONObject("message");

                        // Each field starts as "" and has its own try, so one missing key is
                        // logged and left empty without losing the other fields.
                        String uid = "";
                        try {
                            uid = currentJSONObjectMessage.getString("uid");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve uid. " + jsonEx.getMessage());
                        }

                        String appId = "";
                        try {
                            appId = currentJSONObjectMessage.getString("app_id");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve appId. " + jsonEx.getMessage());
                        }

                        String userId = "";
                        try {
                            userId = currentJSONObjectMessage.getString("user_id");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve userId. " + jsonEx.getMessage());
                        }

                        String vat_number = "";
                        try {
                            vat_number = currentJSONObjectMessage.getString("vat_number");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve vatNumber. " + jsonEx.getMessage());
                        }

                        String user_tax_code = "";
                        try {
                            user_tax_code = currentJSONObjectMessage.getString("user_tax_code");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve userTaxCode. " + jsonEx.getMessage());
                        }

                        String mobile_phone_number = "";
                        try {
                            mobile_phone_number = currentJSONObjectMessage.getString("mobile_phone_number");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve mobile_phone_number. " + jsonEx.getMessage());
                        }

                        String address = "";
                        try {
                            address = currentJSONObjectMessage.getString("address");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve address. " + jsonEx.getMessage());
                        }


                        String type = "";
                        try {
                            type = currentJSONObjectMessage.getString("type");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve type. " + jsonEx.getMessage());
                        }

                        String city = "";
                        try {
                            city = currentJSONObjectMessage.getString("city");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve city. " + jsonEx.getMessage());
                        }

                        String province = "";
                        try {
                            province = currentJSONObjectMessage.getString("province");
                        } catch (Exception jsonEx) {
                            Log.e(TAG, "cannot retrieve province. " + jsonEx.getMessage());
                        }


                        // userId and appId go through the constructor and the rest through
                        // setters. Assigning to currentObject replaces any object built from an
                        // earlier code-200 element.
                        currentObject = new UserProperty(userId, appId);
                        currentObject.setUid(uid);
                        currentObject.setVatNumber(vat_number);
                        currentObject.setUserTaxCode(user_tax_code);
                        currentObject.setMobilePhoneNumber(mobile_phone_number);
                        currentObject.setAddress(address);
                        currentObject.setType(type);
                        currentObject.setCity(city);
                        currentObject.setProvince(province);

                    } catch (JSONException jsonEx) {
                        Log.e(TAG, "cannot retrieve jsonmessage. " + jsonEx.getMessage());
                    }
                }
            }


        } catch (JSONException e) {
            // Logged at info level only; execution falls through to return whatever currentObject
            // holds at this point.
            Log.i(TAG, "cannot retrive the jsonarray items. " + e.getMessage());
        }

        return currentObject;
    }

    @Override
    protected void onPostExecute(UserProperty result) {
        super.onPostExecute(result);

        // Runs on the UI thread. The dialog is dismissed before the callback runs, and the
        // callback must handle a null result.
        progressDialog.dismiss();
        this.callback.onJSONParsed(result);
    }
}
