package it.smart21.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;

import it.smart21.android.R;
import it.smart21.android.model.SigninDAO;
import it.smart21.android.model.SigninLoaderDelegate;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.ValidationInput;

import java.util.HashMap;

import org.chat21.android.core.authentication.ChatAuthentication;
import org.chat21.android.core.users.models.IChatUser;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * The user login activity.
 *
 * This activity uses the Google Analytics tracker.
 *
 */
public class LoginUserActivity extends Activity implements SigninLoaderDelegate {

    private static final String TAG = "LoginUserActivity";

    /**
     * UI References.
     */
    private EditText etUsername;
    private EditText etPassword;

    // Loader
    private SigninDAO loaderSignin = new SigninDAO(LoginUserActivity.this);

    // Declare an instance of FirebaseAuth
    private FirebaseAuth mAuth=null;

    /**
     * called when the activity is starting
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Note: It is recommended that you do not define your Google Analytics tracking ID programmatically. It is better to put your tracking ID in your app's XML configuration file.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    } // onStart



    /**
     * called when the activity is completely hidden or destroyed
     */
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        // cancel the pending sign in
        if (loaderSignin!=null) {
            // Cancels a sign-in still running when the screen stops, so its result is not
            // delivered to a hidden activity.
            loaderSignin.cancelOperation();
        } // if loaderSignin

    } // onStop



    /**
     * Tracking Screen View to Google Analytics
     * Obtain the shared Tracker instance
     */
    protected void googleAnalyticsInit() {
        // Obtain the shared Tracker instance.
        MyApplication application = (MyApplication) getApplication();
        // The tracker may be null, and then no screen view is sent.
        Tracker mTracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);

        if (mTracker != null) {
            // Can be a title that reflects the user behavior
            String screenName = "AccessToApp - Login";

            // Set screen name.
            mTracker.setScreenName(screenName);

            // Send a screen view.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } // if
    } // googleAnalyticsInit




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        googleAnalyticsInit();

        setContentView(R.layout.login_user_activity);

        registerViews();
    } // onCreate



    /**
     * Find individual views, and register listeners if necessary
     */
    private void registerViews() {

        etUsername = (EditText) findViewById(R.id.et_username);
        etUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ValidationInput.hasText(etUsername);
            }
        });


        etPassword = (EditText) findViewById(R.id.et_password);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ValidationInput.hasText(etPassword);
            }
        });

    } // registerViews



    /**
     * Submits the form for processing.
     */
    private void submitForm() {
        // Only reached after checkValidationInput has passed.
        Log.d(TAG, "Your form is valid: submitting form.");

        // Get username and password
        String username = etUsername.getText().toString();
        String password = etPassword.getText().toString();

        // SignIn
        //
        loaderSignin.setDelegate(this);
        loaderSignin.signIn(username, password);

        // sign in firebase -------------------------------------------
        //
        signInFireBaseUser(username, password);

    } // submitForm


    private void signInFireBaseUser(String email, String password) {

        ChatAuthentication.getInstance().signInWithEmailAndPassword(this, email, "CHAT_PASSWORD_PLACEHOLDER", new ChatAuthentication.OnChatLoginCallback() {
            @Override
            public void onChatLoginSuccess(IChatUser loginUser) {
                Log.d(TAG,"User firebase signIn correctly:" + loginUser.toString());
            }

            @Override
            public void onChatLoginError(Exception e) {
                Log.e(TAG,"Error on firebase sign in (onChatLoginError):" + e.getMessage());
            }
        });
    } // signInFireBaseUser




    /**
     * Validates the form input.
     */
    private boolean checkValidationInput() {
        // The result is accumulated rather than returned early, so every check runs on both
        // fields.
        boolean checkOk = true;

        if (!ValidationInput.hasText(etUsername)) {
            checkOk = false;
        } // if

        if (!ValidationInput.hasText(etPassword)) {
            checkOk = false;
        } // if

        // The username passes if it is either a valid username or a valid email address. It fails
        // only when both checks fail.
        if (!ValidationInput.isUsername(etUsername, true)) {
            if (!ValidationInput.isEmailAddress(etUsername, true)) {
                checkOk = false;
            } // if
        } // if

        if (!ValidationInput.isPassword(etPassword, true)) {
            checkOk = false;
        } // if

        return checkOk;
    } // checkValidationInput



    /**
     * With an error, a short toast is shown and the screen stays open. Without a basicAuth in the
     * response, the screen also stays open, with no message.
     */
    @Override
    public void signedIn(String response, String error_message) {
        if (error_message!=null) {
            FUtils.printMessage(LoginUserActivity.this, error_message, Toast.LENGTH_SHORT);
        }
        else {
            // Login OK

            // parse response
            //
            String basicAuth = getBasicAuthFromJson(response);
            String username = getUsernameFromJson(response);


            if (basicAuth!=null) {
                // Only the username and basicAuth come from the response. The other fields are
                // left empty and the map is empty.
                User user = new User(username, "", "", "", basicAuth, new HashMap<>());
                Boolean result = FUtils.setLoggedUser(user, LoginUserActivity.this);

                if (result) {
                    // Result code 10 is set only when the user was stored. finish runs either way
                    // once basicAuth is present.
                    setResult(FUtils.USER_LOGIN_OK);

                    // registro il device
                    FUtils.registerDevice(this);
                }
                finish();
            }
        }
    } // signedIn



    private String getBasicAuthFromJson(String data) {
        // Returns null when the response is not valid JSON, when basicAuth is missing, or when it
        // is JSON null.
        String basicAuth = null;

        try {
            JSONObject json = new JSONObject(data);
            // isNull covers both an absent key and an explicit null, so getString never turns a
            // JSON null into the text "null".
            if (json.isNull("basicAuth")){
                basicAuth = null;
            }
            else {
                basicAuth = json.getString("basicAuth");
            } // if
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Something went wrong!
        }

        return basicAuth;
    } // getBasicAuthFromJson



    /**
     * Same rules as getBasicAuthFromJson: null for bad JSON, a missing key or a JSON null.
     */
    private String getUsernameFromJson(String data) {
        String username = null;

        try {
            JSONObject json = new JSONObject(data);
            if (json.isNull("username")){
                username = null;
            }
            else {
                username = json.getString("username");
            } // if
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Something went wrong!
        }

        return username;
    } // getUsernameFromJson


    /**
     * Executed when login user button is clicked.
     */
    public void loginUser_ButtonClick(View view) {
        if (checkValidationInput()) {
            // Processes the data in input.
            submitForm();
        }
        else {
            FUtils.printMessage(LoginUserActivity.this, "Dati non corretti!", Toast.LENGTH_SHORT);
        } // if
    } // loginUser_ButtonClick



    /**
     * Opens the 'Forgot Password' web page
     * @param view
     */
    public void forgotPassword_onClick(View view) {

        Log.d(TAG, "forgotPassword_onClick");

        String tenant = getResources().getString(R.string.tenant);
        String domain = getResources().getString(R.string.wordpress_domain_reset_password);
        String baseUrl = getResources().getString(R.string.link_forgot_password);

        // Load the webview with the current reset page
        String forgotPasswordUrl = baseUrl + "?tenant=" + tenant + "&domain=" + domain;

        Log.i(TAG, "forgotPasswordUrl == "+forgotPasswordUrl);

        // Open WebPage
        openWebPage(forgotPasswordUrl);

    } // forgotPassword_onClick




    /**
     * Visualizzazione della pagina web specificata
     * @param uri
     */
    private void openWebPage(String uri) {

        Log.d(TAG, "Url = " + uri);

        // create intent
        Intent intent = new Intent(this, WebViewActivity.class);
        // WebViewActivity receives the address under the "Url" key.
        intent.putExtra("Url", uri);
        startActivity(intent);
    } // openWebPage




    /**
     * Executed when registration user button is clicked
     * @param view
     */
    public void registerUser_onClick(View view) {

        Log.d(TAG, "registerUser_onClick");

        MyApplication myApplication = (MyApplication) getApplication();
        // The registration screen class is chosen by the application object, not fixed here.
        Class registrationUserActivityClass = myApplication.getRegistrationUserActivityClass();

        Intent intent = new Intent(this, registrationUserActivityClass);
        // The same value 2 is passed as an extra and as the request code. Keep the two equal.
        intent.putExtra("requestCode", FUtils.USER_REGISTATION_REQUEST);

        // attivita' in attesa di risultati (su onActivityResult)
        startActivityForResult(intent, FUtils.USER_REGISTATION_REQUEST);
    } // registerUser_onClick



    /**
     * A registration done (20) is handed on to the caller as a sign-in done (10).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FUtils.USER_REGISTATION_REQUEST && resultCode == FUtils.USER_REGISTRATION_OK) {
            setResult(FUtils.USER_LOGIN_OK);
            finish();
        }
    } // onActivityResult




    /*
     * metodo per gestire il comportamento quando la Home della Toolbar
     * viene cliccata
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    } // onOptionsItemSelected



} // LoginUserActivity
