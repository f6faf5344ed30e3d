/*
 * Parses a JSON array response in the background into one string, either the token of a code-200
 * item or a "message:" string, while a progress dialog is on screen. onPreExecute shows the dialog
 * on the UI thread and doInBackground does the parsing. onPostExecute dismisses the dialog before
 * it hands the string to the callback, so the dialog stays up for the whole run.
 */
package it.smart21.android.gootta.service_sms_verification.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.smart21.android.utils.FUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSVerificationJSONParserTask extends AsyncTask<String, String, String> {

    private static final String TAG = SMSVerificationJSONParserTask.class.getName();
    private ProgressDialog progressDialog;
    private Context context;
    private OnJSONParsedCallback callback;

    public SMSVerificationJSONParserTask(Context context, OnJSONParsedCallback passedCallback) {
        this.context = context;
        this.callback = passedCallback;
    }

    @Override
    protected void onPreExecute() {
        // The context must be able to host a dialog; the dialog is created here, and onPostExecute
        // relies on onPreExecute having run first.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Caricamento..");
        progressDialog.show();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        String token = "", message = "";
        try {
            JSONArray rootJSON = new JSONArray(params[0]);
            Log.i(TAG, "rootJSON == " + rootJSON.toString());
            if (rootJSON != null) {
                int itemSize = rootJSON.length();
                for (int i = 0; i < itemSize; i++) {
                    // Each item has its own try, so a malformed item is logged and skipped while
                    // the loop goes on to the rest.
                    try {
                        JSONObject currentJSONObject = rootJSON.getJSONObject(i);
                        // For every code-200 item, message and token are read separately, and a
                        // missing key keeps the value taken from an earlier item.
                        if (currentJSONObject.getString("code").compareTo("200") == 0) {
                            try {
                                message = currentJSONObject.getString("message");
                            } catch (Exception e) {
                                Log.e(TAG, "cannot retrieve message. " + e.getMessage());
                            }
                            try {
                                token = currentJSONObject.getString("token");
                            } catch (Exception e) {
                                Log.e(TAG, "cannot retrieve token. " + e.getMessage());
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "cannot retrieve currentJSONObject. " + e.getMessage());
                    }
                }
            } else {
                Log.e(TAG, "rootJSON is null.");
            }
        } catch (JSONException e) {
            Log.e(TAG, "cannot parse rootJSON. " + e.getMessage());
        }
        // Without a token, the server message is passed on instead
        if (!FUtils.isValidString(token)) {
            // If FUtils rejects the empty token, input with no code-200 item gives "message:", and
            // [{"code":"200","message":"sent"}] gives "message:sent".
            token = "message:" + message;
        }
        return token;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        callback.onJSONParsed(result);
    }
}
