/*
 * Offers three ways into the app: email login through LoginUserActivity, registration through the
 * application's registration activity, and Facebook login. A Facebook login runs a Graph "me"
 * request, keeps the profile in user, shows a blocking progress dialog and asks
 * FindFacebookUserLoader whether a server account has that token; usersLoaded then logs that
 * account in, opens registration prefilled from the profile, or reports the error and logs out of
 * Facebook. Every successful path goes through accessDone, which marks the tabs for refresh,
 * starts loading events and opens AccessAppDoneActivity. When that activity returns
 * USER_ACCESS_OK, this one finishes with USER_LOGIN_OK.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.auth.FirebaseAuth;

import it.smart21.android.R;
import it.smart21.android.calendar.Event;
import it.smart21.android.model.EventsLoaderDelegate;
import it.smart21.android.model.FindFacebookUserLoader;
import it.smart21.android.model.Property;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.FacebookUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessAppActivity extends Activity implements UserLoaderDelegate, EventsLoaderDelegate {

    private static final String TAG = AccessAppActivity.class.getName();
    /**
     * The Facebook SDK delivers the login outcome only through this manager, fed from
     * onActivityResult; without that forwarding the callback registered in onCreate never runs.
     */
    CallbackManager callbackManager;
    /**
     * Graph profile of the Facebook user, set when the me request completes and read by
     * usersLoaded to prefill registration.
     */
    private JSONObject user;
    /**
     * Created and shown in findFacebookUser and dismissed at the end of usersLoaded, so
     * usersLoaded relies on findFacebookUser having run first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onStart() {
        super.onStart();

        // Get an instance of the activity's tracker.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }


    /**
     * Sends one screen view named "AccessToApp" for each onCreate; if the application returns no
     * tracker, nothing is sent.
     */
    protected void googleAnalyticsInit() {

        // Get tracker.
        Tracker t = ((MyApplication) getApplication()).getTracker(
                MyApplication.TrackerName.APP_TRACKER);

        if (t != null) {

            // LOG SCREEN
            String screenName = "AccessToApp";
            t.setScreenName(screenName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Analytics
        googleAnalyticsInit();

        setContentView(R.layout.activity_access_app);

        // The up arrow is handled in onOptionsItemSelected as a back press.
        getActionBar().setDisplayHomeAsUpEnabled(true);


        callbackManager = CallbackManager.Factory.create();
        LoginButton loginFacebookButton = (LoginButton) findViewById(R.id.btn_facebook_access);
        // The email permission backs the "email" read in usersLoaded; if the profile lacks that
        // key, getString throws and Email is passed empty.
        loginFacebookButton.setReadPermissions("public_profile", "email");
        loginFacebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "loginFacebookButton.onSuccess");
                AccessToken accessToken = loginResult.getAccessToken();
                // Runs once the me request completes; a null profile does nothing, so no dialog is
                // shown and no server lookup starts.
                GraphRequest.GraphJSONObjectCallback callback = new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse response) {
                        if (user != null) {
                            AccessAppActivity.this.user = user;
                            findFacebookUser(user);
                        }
                    }
                };
                GraphRequest request = GraphRequest.newMeRequest(accessToken, callback);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getBaseContext(), "onCancel", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getBaseContext(), "onError", Toast.LENGTH_SHORT).show();
            }

        });

    }


    /**
     * The token sent to the server is read from the SDK's current access token, which the
     * successful login has just set.
     */
    private void findFacebookUser(JSONObject user) {

        // Progressbar
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the screen stays blocked until usersLoaded dismisses the dialog.
        progressDialog.setCancelable(false);
        String message = getResources().getString(R.string.message_progressdialog_on_facebook_login_init);
        progressDialog.setMessage(message);
        progressDialog.show();

        // TokenFB
        String tokenFb = AccessToken.getCurrentAccessToken().getToken();

        // Richiedo al server se esiste un utente con questo TokenFB (se c'è ritorna anche le credenziali)
        FindFacebookUserLoader loader = new FindFacebookUserLoader(getBaseContext(), this);
        loader.setTokenFb(tokenFb);
        // The loader was given this activity as its UserLoaderDelegate, so the answer arrives in
        // usersLoaded.
        loader.loadUsers();

    }


    @Override
    public void usersLoaded(List<User>users, String error_message) {
        Log.d(TAG, "usersLoaded");

        // An error message takes precedence and the users list is not looked at; the Facebook
        // session is closed so the next attempt starts a fresh login.
        if (error_message!=null) {

            Log.d(TAG, "usersLoaded.error: " + error_message);

            // Messaggio
            FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);

            // Logout da facebook
            FacebookUtils.logout();

        } else if (users.size()>0) {

            // Tentativo di LoggUser
            String username = users.get(0).getUsername();
            // Only the first returned user is used, even if the server returns several.
            String basicAuth = users.get(0).getBasicAuth();
            Map<String, Property> properties = new HashMap<String, Property>();

            // The logged user carries only the username and basic auth; the other strings are
            // empty and the properties map is empty.
            User userLogged = new User(username, "", "", "", basicAuth, properties);
            // If storing the user fails, nothing more happens: the dialog is dismissed below and
            // this screen stays open.
            Boolean result = FUtils.setLoggedUser(userLogged, AccessAppActivity.this);
            if (result) {
                // sign in to the chat, as the password sign-in does
                FirebaseAuth.getInstance().signInWithEmailAndPassword(username, "CHAT_PASSWORD_PLACEHOLDER");

                // SetRegistrationDevice at server
                FUtils.registerDevice(this);
                // Overwritten later: when AccessAppDoneActivity returns USER_ACCESS_OK, the case
                // in onActivityResult sets USER_LOGIN_OK and finishes, and that is the result the
                // caller receives.
                setResult(FUtils.USER_REGISTRATION_OK);
                accessDone();
            }

        } else {

            // User non registrato, dopo login su facebook, registro l'utente
            Log.d(TAG, "Registrazione utente dopo login con facebook eseguito correttamente!");

            // start registrationUserActivity
            MyApplication thisApp = (MyApplication)getApplication();
            // The registration screen class comes from the application, so each app can supply its
            // own.
            Class c = thisApp.getRegistrationUserActivityClass();
            Intent intent = new Intent(this, c);

            // Each field is read in its own try, so a missing key empties only that field; for
            // example, a profile without email still passes id and name. Username is always passed
            // as an empty string.
            String user_facebook_id = "";
            try {
                user_facebook_id = user.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String user_fullname = "";
            String username = "";
            try {
                user_fullname = user.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String user_email = "";
            try {
                user_email = user.getString("email");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            intent.putExtra("UserFacebookId", user_facebook_id);
            intent.putExtra("Username", username);
            intent.putExtra("Fullname", user_fullname);
            intent.putExtra("Email", user_email);
            // Sent as an extra too, so the started registration screen can tell it was opened by
            // the Facebook flow; its result comes back in the USER_FACEBOOK_REGISTATION_REQUEST
            // case.
            intent.putExtra("requestCode", FUtils.USER_FACEBOOK_REGISTATION_REQUEST);
            startActivityForResult(intent, FUtils.USER_FACEBOOK_REGISTATION_REQUEST);

        }

        // Reached on all three branches, including the error one.
        if (progressDialog.isShowing()) progressDialog.dismiss();

    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);



        // Forwarded for every request code before the switch, so the Facebook login result reaches
        // its callback; codes not in the switch are then ignored.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Login, registration and Facebook registration all converge on accessDone when their
            // success code comes back; any other result leaves this screen open.
            case FUtils.USER_LOGIN_REQUEST:
                if (resultCode == FUtils.USER_LOGIN_OK) {
                    setResult(FUtils.USER_LOGIN_OK);
                    accessDone();
                }
                break;

            case FUtils.USER_REGISTATION_REQUEST:
                if (resultCode == FUtils.USER_REGISTRATION_OK) {
                    setResult(FUtils.USER_REGISTRATION_OK);
                    accessDone();
                }
                break;

            case FUtils.USER_FACEBOOK_REGISTATION_REQUEST:
                if (resultCode == FUtils.USER_REGISTRATION_OK) {
                    setResult(FUtils.USER_REGISTRATION_OK);
                    accessDone();
                }
                break;

            // Result of AccessAppDoneActivity; whatever path led here, the caller is told
            // USER_LOGIN_OK.
            case FUtils.USER_ACCESS_DONE_REQUEST:
                if (resultCode == FUtils.USER_ACCESS_OK) {
                    setResult(FUtils.USER_LOGIN_OK);
                    finish(); // Chiudo AccessAppActivity
                }
                break;

        }

    }

    /**
     * Marks all six tabs as updated so they reload, starts loading events through postLogin, then
     * opens the application's AccessAppDoneActivity class, whose result is handled in the
     * USER_ACCESS_DONE_REQUEST case.
     */
    private void accessDone() {
        Log.d(TAG, "accessDone");

        // Aggiorno tab
        FUtils.setTabHomeUpdated(true, this);
        FUtils.setTabCartUpdated(true, this);
        FUtils.setTabNotificationsUpdated(true, this);
        FUtils.setTabChatUpdated(true, this);
        FUtils.setTabCalendarUpdated(true, this);
        FUtils.setTabMenuApplicationUpdated(true, this);

        // Azioni
        postLogin();

        // Mostro AccessAppDoneActivity
        MyApplication thisApp = (MyApplication)getApplication();
        Class<? extends AccessAppDoneActivity> c = thisApp.getAccessAppDoneActivityClass();
        Intent intent = new Intent(this, c);
        startActivityForResult(intent, FUtils.USER_ACCESS_DONE_REQUEST);
    }


    /**
     * Passes this activity as the events delegate, so the loaded list arrives in eventsLoaded.
     */
    private void postLogin() {

        ((MyApplication)getApplicationContext()).initEvents(this);

    }

    @Override
    public void eventsLoaded(ArrayList<Event> eventsList, Exception mException) {
        Log.d(TAG, "eventsLoaded");

        if (mException==null) {
            // imposto la lista degli eventi sull'applicazione
            ((MyApplication) getApplication()).setEvents(eventsList);
        } else {
            Log.d(TAG, mException.getMessage());
        }

    }


   /* ButtonClick */

    public void registrationUser_ButtonClick(View view) {
        Log.d(TAG, "registrationUser_ButtonClick");
        MyApplication thisApp = (MyApplication)getApplication();
        // Opens the application's registration class; a USER_REGISTRATION_OK result is handled in
        // the USER_REGISTATION_REQUEST case.
        Class c = thisApp.getRegistrationUserActivityClass();
        Intent intent = new Intent(this, c);
        intent.putExtra("requestCode", FUtils.USER_REGISTATION_REQUEST);
        startActivityForResult(intent, FUtils.USER_REGISTATION_REQUEST);
    }


    public void access_ButtonClick(View view) {
        Log.d(TAG, "access_ButtonClick");
        // Unlike registration, the login screen is a fixed class; its result is handled in the
        // USER_LOGIN_REQUEST case.
        Intent intent = new Intent(this, LoginUserActivity.class);
        startActivityForResult(intent, FUtils.USER_LOGIN_REQUEST);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Stays true for the home item, meaning it was handled here; other items defer to the
        // superclass.
        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;

    }


}
