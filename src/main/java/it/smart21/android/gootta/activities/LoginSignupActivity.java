/*
 * Entry screen for users who are not logged in; a user who is already logged in is sent straight
 * on to the splash screen. The Facebook button logs in, the profile is read from the Graph "me"
 * request, and the backend is asked for the user that matches the Facebook token. If a user is
 * found it is stored as the logged user, signed in to Firebase, its device registered, and the
 * access-done screen is opened. If not, the registration screen is opened with the Facebook
 * profile fields. Results from the login, registration and access-done screens come back in
 * onActivityResult, which chains to accessDone and finally to the splash screen.
 */
package it.smart21.android.gootta.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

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

import it.smart21.android.activities.AccessAppDoneActivity;
import it.smart21.android.activities.LoginUserActivity;
import it.smart21.android.calendar.Event;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.BlurBuilder;
import it.smart21.android.gootta.utils.MyApp;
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

public class LoginSignupActivity extends AppCompatActivity implements UserLoaderDelegate, EventsLoaderDelegate {

    private static final String TAG = LoginSignupActivity.class.getName();
    /**
     * Created only in initLogin; onActivityResult passes every result to it so the Facebook
     * button's callback fires.
     */
    CallbackManager callbackManager;
    private ProgressDialog progressDialog;
    /**
     * The Graph profile is kept so usersLoaded can fill the registration extras when no backend
     * account matches.
     */
    private JSONObject user;

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Sends one screen view named "AccessToApp", and only when the application returns a tracker.
     */
    protected void googleAnalyticsInit(){
        MyApplication application = (MyApplication) getApplication();
        Tracker t = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
        if(t!=null) {
            String screenName = "AccessToApp";
            t.setScreenName(screenName);
            t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        googleAnalyticsInit();
        setContentView(R.layout.gootta_activity_access_app);

        //Se l'utente ha già effettuato il login non mostra la schermata di accesso
        if (!FUtils.isUserLogged(MyApp.getInstance())) {
            initLogin();
        } else {
            startSplashScreenActivity();
        }
    }

    private void initLogin() {
        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        LoginButton loginFacebookButton = (LoginButton) findViewById(R.id.btn_facebook_access);
        // The email permission is what allows the "email" field to be read from the profile later.
        loginFacebookButton.setReadPermissions("public_profile", "email");
        setFacebookButtonAppearance(loginFacebookButton);
        loginFacebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "loginFacebookButton.onSuccess");
                AccessToken accessToken = loginResult.getAccessToken();

                GraphRequest.GraphJSONObjectCallback callback = new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject user,
                            GraphResponse response) {
                        // A null profile stops the flow silently, with no progress dialog and no
                        // message.
                        if (user != null) {
                            LoginSignupActivity.this.user = user;
                            findFacebookUser(user);
                        }
                    }
                };

                GraphRequest request = GraphRequest.newMeRequest(accessToken, callback);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.w(TAG, "onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.w(TAG, "onError");
            }
        });
    }

    private void setFacebookButtonAppearance(LoginButton loginFacebookButton) {
        Drawable img = getResources().getDrawable(R.drawable.com_facebook_button_icon);
        // setCompoundDrawables draws a drawable only within its bounds, so the 90x90 pixel bounds
        // must be set first.
        img.setBounds(0, 0, 90, 90);
        loginFacebookButton.setCompoundDrawables(img, null, null, null);
    }

    private void initToolbar(){
        //toolbar as an actionbar
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    private void initBackgroundBlurImage() {


        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator);


        Drawable banner = getResources().getDrawable(R.drawable.banner);
        // The cast requires the banner resource to be a bitmap drawable; the blurred copy from
        // BlurBuilder becomes the layout background.
        Bitmap originalBitmap = ((BitmapDrawable)banner).getBitmap();
        Bitmap blurredBitmap = BlurBuilder.blur(this, originalBitmap);
        coordinatorLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), blurredBitmap));
    }

    private void findFacebookUser(JSONObject user){

        // The dialog cannot be cancelled and stays up until usersLoaded dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        String message = getResources().getString(R.string.message_progressdialog_on_facebook_login_init);
        progressDialog.setMessage(message);
        progressDialog.show();

        // The token is read from the SDK's current access token, which the login that just
        // succeeded has set.
        String tokenFb = AccessToken.getCurrentAccessToken().getToken();
        FindFacebookUserLoader loader = new FindFacebookUserLoader(getBaseContext(), this);
        loader.setTokenFb(tokenFb);
        loader.loadUsers();
    }

    @Override
    public void usersLoaded(List<User> users, String error_message) {
        Log.d(TAG, "usersLoaded");
        if (error_message != null) {
            Log.d(TAG, "usersLoaded.error: " + error_message);
            FUtils.printMessage(this, error_message, 0);
            // Logging out of Facebook after a backend error means the next tap starts a fresh
            // Facebook login.
            FacebookUtils.logout();
        } else {

            if (users.size() > 0) {

                String username = users.get(0).getUsername();
                String basicAuth = users.get(0).getBasicAuth();
                Map<String, Property> properties = new HashMap<String, Property>();
                // Only the username and basicAuth are carried over; the other fields are empty
                // strings and the property map is empty.
                User userFound = new User(username, "", "", "", basicAuth, properties);
                // A false result skips the Firebase sign-in and the access-done screen, leaving
                // this screen open after the dialog closes.
                Boolean result = FUtils.setLoggedUser(userFound, this);
                if (result) {
                    // sign in to the chat, as the password sign-in does
                    FirebaseAuth.getInstance().signInWithEmailAndPassword(username, "CHAT_PASSWORD_PLACEHOLDER");

                    //inizio alla registrare il device per ricevere le notifiche.
                    FUtils.registerDevice(this);


                    setResult(FUtils.USER_REGISTRATION_OK);
                    accessDone();
                }
            }else{
                Log.d(TAG,"Registrazione utente dopo login con facebook eseguito correttamente!");


                MyApplication application = (MyApplication) getApplication();
                // The registration activity class comes from the application object, as it does in
                // registrationUser_ButtonClick.
                Class registrationUserActivityClass  =  application.getRegistrationUserActivityClass();
                Intent intent = new Intent(LoginSignupActivity.this, registrationUserActivityClass);

                //parametri da passare alla utente per la registrazione.
                String id = "";
                // Each field is read in its own try, so a missing key empties only that value. The
                // username is never read from the profile and is always sent empty.
                try {
                    id = user.getString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String username = "";
                String fullname = "";
                try {
                    fullname = user.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String email = "";
                try {
                    email = user.getString("email");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                intent.putExtra("UserFacebookId", id);
                intent.putExtra("Username", username);
                intent.putExtra("Fullname", fullname);
                intent.putExtra("Email", email);
                // As in registrationUser_ButtonClick, the request code goes both into the extras
                // and into startActivityForResult; the result is handled under this code in
                // onActivityResult.
                intent.putExtra("requestCode",FUtils.USER_FACEBOOK_REGISTATION_REQUEST);
                startActivityForResult(intent, FUtils.USER_FACEBOOK_REGISTATION_REQUEST);

            }
        }
        if (progressDialog.isShowing())
            progressDialog.dismiss();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the switch so the Facebook SDK can deliver its login result to the
        // button callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FUtils.USER_LOGIN_REQUEST:
                // The login, Facebook registration and plain registration results each lead to
                // accessDone only on their success code; any other result leaves this screen open.
                if (resultCode == FUtils.USER_LOGIN_OK) {
                    setResult(FUtils.USER_LOGIN_OK);
                    accessDone();
                }
                break;
            case FUtils.USER_FACEBOOK_REGISTATION_REQUEST:
                if (resultCode == FUtils.USER_REGISTRATION_OK) {
                    setResult(FUtils.USER_REGISTRATION_OK);
                    accessDone();
                }
                break;
            case FUtils.USER_REGISTATION_REQUEST:
                if (resultCode == FUtils.USER_REGISTRATION_OK) {
                    setResult(FUtils.USER_REGISTRATION_OK);
                    accessDone();
                }
                break;
            case FUtils.USER_ACCESS_DONE_REQUEST:
                // Only USER_ACCESS_OK moves on to the splash screen, reporting USER_LOGIN_OK to
                // the caller.
                if (resultCode == FUtils.USER_ACCESS_OK) {
                    setResult(FUtils.USER_LOGIN_OK);

                    startSplashScreenActivity();
                    finish();
                }
                break;
        }
    }

    private void accessDone() {
        Log.d(TAG, "accessDone");

        // Marks all six tabs as updated, starts the event load, and then opens the access-done
        // screen whose result returns under USER_ACCESS_DONE_REQUEST.
        FUtils.setTabHomeUpdated(true, this);
        FUtils.setTabCartUpdated(true, this);
        FUtils.setTabNotificationsUpdated(true, this);
        FUtils.setTabChatUpdated(true, this);
        FUtils.setTabCalendarUpdated(true, this);
        FUtils.setTabMenuApplicationUpdated(true, this);

        postLogin();

        MyApplication application = (MyApplication) getApplication();
        Class <? extends AccessAppDoneActivity> accessAppDoneActivityClass =  application.getAccessAppDoneActivityClass();
        Intent intent = new Intent(LoginSignupActivity.this, accessAppDoneActivityClass);
        startActivityForResult(intent, FUtils.USER_ACCESS_DONE_REQUEST);
    }

    private void postLogin() {
        ((MyApplication) getApplicationContext()).initEvents(this);
    }

    @Override
    public void eventsLoaded(ArrayList<Event> eventsList, Exception exception) {
        Log.d(TAG, "eventsLoaded");
        // On failure the error is only logged, and the events stored on the application are left
        // unchanged.
        if (exception == null) {
            ((MyApplication) getApplication()).setEvents(eventsList);

        } else {
            Log.d(TAG, "eventsLoaded.error: " + exception.getMessage(), exception);
        }
    }

    public void registrationUser_ButtonClick(View view) {
        Log.d(TAG, "registrationUser_ButtonClick");


        MyApplication application = (MyApplication) getApplication();
        Class registrationUserActivityClass  =  application.getRegistrationUserActivityClass();
        Intent intent = new Intent(LoginSignupActivity.this, registrationUserActivityClass);
        intent.putExtra("requestCode", FUtils.USER_REGISTATION_REQUEST);
        startActivityForResult(intent, FUtils.USER_REGISTATION_REQUEST);
    }

    public void access_ButtonClick(View view) {
        Log.d(TAG, "access_ButtonClick");
        Intent intent = new Intent(LoginSignupActivity.this, LoginUserActivity.class);
        startActivityForResult(intent, FUtils.USER_LOGIN_REQUEST);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button goes back; any other item is left to the superclass.
        boolean isHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }


    private void startSplashScreenActivity(){

        // The splash activity class is read from the MyApp singleton; finishing afterwards removes
        // this screen from the back stack.
        Class splashScreenActivityClass = MyApp.getInstance().getSplashScreenActivity();

        Intent intent = new Intent(LoginSignupActivity.this, splashScreenActivityClass);
        startActivity(intent);
        finish();

    }
}
