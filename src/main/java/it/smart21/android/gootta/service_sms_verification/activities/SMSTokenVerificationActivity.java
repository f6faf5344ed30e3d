/*
 * Runs the SMS token check. On creation it asks the verification service for a token sent to the
 * recipient number from the launching intent, then parses the reply and keeps the token. The
 * validate button is enabled once the field holds TOKEN_LENGTH trimmed characters, and it compares
 * the typed text with the stored token. A match asks the service to mark the user verified, and a
 * success reply stores the flag, returns RESULT_OK and finishes. A mismatch only sets
 * RESULT_CANCELED, and send-again requests a fresh token.
 */
package it.smart21.android.gootta.service_sms_verification.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_sms_verification.service.I_SMSVerificationService;
import it.smart21.android.gootta.service_sms_verification.service.OnHttpGETListener;
import it.smart21.android.gootta.service_sms_verification.tasks.OnJSONParsedCallback;
import it.smart21.android.gootta.service_sms_verification.tasks.SMSVerificationJSONParserTask;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.utils.FUtils;

public class SMSTokenVerificationActivity extends AppCompatActivity {

    private static final String TAG = SMSTokenVerificationActivity.class.getName();

    private Toolbar toolbar;

    private EditText mSMSTokenEdit;

    private Button mSMSTokenValidateButton;

    private Button mSMSTokenSendAgainButton;

    /**
     * Token from the latest parsed getToken reply; null until the first reply arrives, so
     * validation fails before then.
     */
    private String receivedToken;

    private OnJSONParsedCallback<String> onJSONParsedCallback = new OnJSONParsedCallback<String>() {

        @Override
        public void onJSONParsed(String data) {

            Log.i(TAG, "data == " + data);

            // Parsed text containing "message" is treated as an error and shown to the user;
            // anything else becomes the expected token.
            if(!data.contains("message")) {

                receivedToken = data;

                Log.i(TAG, "receivedToken == " + receivedToken);
            }
            else{

                // Needs a view with id coordinator in this layout to anchor the Snackbar.
                Snackbar.make(findViewById(R.id.coordinator), data, Snackbar.LENGTH_LONG).show();
            }

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_token_verification);

        registerViews();

        initViews();

        initListeners();

        // The request is asynchronous, so receivedToken stays null until its reply is parsed, even
        // if the user types first.
        sendToken();
    }

    private void sendToken() {

        // Username and app name act as the user and app ids; tokenValidCallback sends the same
        // pair when marking the user verified.
        String username = FUtils.getUserLogged(getApplicationContext()).getUsername();

        String app_name = getString(R.string.app_name);

        //Invoke the service to get a token
        MyApp.getInstance().getSMSVerificationService().getToken(new OnHttpGETListener() {
            @Override
            public void onHttpGETDone(String serverResponse, int code) {

                Log.i(TAG, "onHttpGETDone");
                // Replies that are null, carry another request code or contain "404" are dropped
                // silently, leaving receivedToken unchanged.
                if(code == I_SMSVerificationService.GET_TOKEN_CODE && serverResponse != null && !serverResponse.contains(I_SMSVerificationService.FAIL_CODE))
                    new SMSVerificationJSONParserTask(SMSTokenVerificationActivity.this, onJSONParsedCallback)
                            .execute(serverResponse);

            }
        }, username, app_name, getRecipientNumber());
    }

    private String getRecipientNumber() {

        Log.i(TAG, "getRecipientNumber");

        // Expects the launching intent to carry extras holding EXTRA_RECIPIENT_NUMBER; getExtras()
        // returns null when none were set.
        return getIntent().getExtras().getString(I_SMSVerificationService.EXTRA_RECIPIENT_NUMBER);
    }

    private void registerViews() {

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        mSMSTokenEdit = (EditText)findViewById(R.id.sms_token_edit);
        mSMSTokenValidateButton = (Button)findViewById(R.id.sms_token_validate_now_button);
        mSMSTokenSendAgainButton = (Button)findViewById(R.id.sms_token_send_again_button);
    }

    private void initViews() {

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initListeners() {

        mSMSTokenEdit.addTextChangedListener(mSMSTokenEditWatchingListener);
        mSMSTokenValidateButton.setOnClickListener(onSMSTokenValidateButtonClickListener);
        mSMSTokenSendAgainButton.setOnClickListener(onSMSTokenSendAgainButtonClickListener);
    }

    /**
     * True only when both tokens pass FUtils.isValidString and match exactly. The typed text is
     * not trimmed here, unlike in the watcher, so "12345 " fails against "12345".
     */
    private boolean isValidToken(String receivedToken) {

        Log.i(TAG, "isValidToken");
        Log.i(TAG, "receivedToken == " + receivedToken);

        boolean response = false;

        if(FUtils.isValidString(receivedToken)) {

            String insertToken = mSMSTokenEdit.getText().toString();
            Log.i(TAG, "receivedToken == " + receivedToken + ", insertToken == " + insertToken);

            if(FUtils.isValidString(insertToken) && receivedToken.compareTo(insertToken) == 0) {

                response = true;
            }
        }

        return response;
    }

    private void tokenValidCallback() {

        Log.i(TAG, "tokenValidCallback");

        String username = FUtils.getUserLogged(getApplicationContext()).getUsername();

        String app_name = getString(R.string.app_name);

        //Invoke the service to setVerified
        MyApp.getInstance().getSMSVerificationService().setVerified(new OnHttpGETListener() {
            @Override
            public void onHttpGETDone(String serverResponse, int code) {

                Log.i(TAG, "response == " + serverResponse);

                // The activity finishes only for SET_VERIFIED_CODE with a reply containing "200";
                // any other reply leaves it open with no message.
                if(code == I_SMSVerificationService.SET_VERIFIED_CODE){

                    if(serverResponse != null && serverResponse.contains(I_SMSVerificationService.SUCCESS_CODE)){

                        // Persists the verified flag before reporting RESULT_OK and closing.
                        Utils.saveSMSVerificationOnStorage(SMSTokenVerificationActivity.this, true);

                        setResult(RESULT_OK);

                        finish();
                    }
                }
                else{

                    Log.w(TAG, "requestCode == " + code);
                }

            }
        }, username, app_name, true);
    }

    private void tokenNotValidCallback() {

        Log.i(TAG, "tokenNotValidCallback");

        // Only sets the result; the screen stays open so the user can retype or request a new
        // token.
        setResult(RESULT_CANCELED);
    }

    private TextWatcher mSMSTokenEditWatchingListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(final CharSequence charSequence, int i, int i1, int i2) {

            // Trimmed length decides: with TOKEN_LENGTH 5, "1234" disables the button and " 12345"
            // enables it.
            if(charSequence.toString().trim().length() < I_SMSVerificationService.TOKEN_LENGTH){

                mSMSTokenValidateButton.setEnabled(false);
            }
            else{

                mSMSTokenValidateButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(final Editable editable) {

        }
    };

    private View.OnClickListener onSMSTokenValidateButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if(isValidToken(receivedToken))
                tokenValidCallback();
            else
                tokenNotValidCallback();

        }
    };

    private View.OnClickListener onSMSTokenSendAgainButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Once the new reply is parsed it replaces receivedToken, so a code from an earlier
            // SMS then fails validation.
            sendToken();
        }
    };

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The toolbar up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
