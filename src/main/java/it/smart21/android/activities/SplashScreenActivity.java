/*
 * Runs the startup checks before the main screen opens, and each step only starts once the
 * previous one has succeeded. It checks the connection first, then the network location provider
 * at most until its prompt has been shown once, then optionally loads categories, then refreshes
 * the logged-in user, and finally forwards to MainActivity. The loaders report back asynchronously
 * through the categoriesLoaded and usersLoaded delegate callbacks. The canContinue flag is shared
 * by startControls, those callbacks and the dialog buttons, and it decides whether the chain goes
 * on. Each failing step opens a non-cancelable dialog whose buttons either rerun the checks or
 * finish the activity.
 */
package it.smart21.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.model.CategoriesLoaderDelegate;
import it.smart21.android.model.Category;
import it.smart21.android.model.CategoryDAO;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserLoggedLoader;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.utils.CategoriesTree;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.List;

public class SplashScreenActivity extends AppCompatActivity implements CategoriesLoaderDelegate, UserLoaderDelegate {

    private static final String TAG =  SplashScreenActivity.class.getName();

    /**
     * Kept in a field, null until loadCategories runs, so that onStop can cancel a request that is
     * still running.
     */
    public CategoryDAO loaderCategories = null;
    /**
     * Set only when a logged-in user is being refreshed, so that onStop can cancel that load as
     * well.
     */
    public UserServiceLoader loaderUser = null;
    /**
     * Gate read by startControls and categoriesLoaded and set by the location dialog; a false
     * value stops the chain until a dialog button moves it on.
     */
    private boolean canContinue = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }


    @Override
    protected void onStart() {
        // Runs on every start, so coming back from the system settings opened by the location
        // dialog repeats the whole check sequence.
        startControls();
        super.onStart();
    }


    @Override
    protected void onStop() {
        Log.d(TAG,"onStop");
        // Each loader is checked for null because it exists only if its step was reached, for
        // example loaderUser stays null when no user is logged in.
        if (loaderCategories != null){
            loaderCategories.cancelOperation();
        }
        if (loaderUser != null) {
            loaderUser.cancelOperation();
        }
        super.onStop();
    }


    private void startControls() {
        // Il controllo sulla connessione mi indica se posso continuare
        canContinue = FUtils.isConnected(this);
        // When there is no connection, the method opens the retry dialog and does nothing else;
        // canContinue stays false, so no loading starts.
        if (!canContinue)
            showDialogConnectionNotPresent();
        if (canContinue) {
            // Il controllo sulla locazione mi indica (se abbilitata)
            // se posso continuare, altrimenti lascio comunque la scelta
            // es. non mi faccio restrinngere all'uso della app
            boolean showMessageServiceLocationNotActive = FUtils.getStringFromSharedPreferences("DO_NOT_SHOW_MESSAGE_LOCATION_SERVICE_NOT_ENABLED", "false", this).equals("false");  //non mostro sempre il messaggio
            if (showMessageServiceLocationNotActive) {
                LocationManager lm = ((MyApplication) getApplicationContext()).getLocationManager();
                canContinue = FUtils.checkProviderEnabled(lm, LocationManager.NETWORK_PROVIDER, this);
                if (!canContinue) {
                    showDialogLocationServiceNotEnabled();
                    // The flag is written at the same moment the dialog opens. So if the user
                    // picks Settings and returns, onStart reruns startControls, the check is
                    // skipped this time, and loading continues.
                    FUtils.setStringInSharedPreferences("DO_NOT_SHOW_MESSAGE_LOCATION_SERVICE_NOT_ENABLED", "true", this);
                }
            }
            boolean isCategoriesRequired = Boolean.parseBoolean(getResources().getString(R.string.isCategoriesRequired));
            // The early return leaves the next step to the location dialog: its Settings button
            // leads back here through onStart, and its cancel button loads categories directly.
            if (!canContinue) {
                return;
            }
            if (isCategoriesRequired) {
                loadCategories();
            } else {
                loadUserDetails();
            }
        }
    }


    /***************
     * CATEGORIES
     ***************/

    private void loadCategories() {
        loaderCategories = new CategoryDAO(this, this);
        loaderCategories.getList();
    }


    @Override
    public void categoriesLoaded(List<Category> categories, String error_message) {
        Log.d(TAG, "categoriesLoaded - Start");
        if (error_message != null) {
            Log.d(TAG, error_message);
            showDialogBackendError();
        } else {
            CategoriesTree categoriesTree = new CategoriesTree(categories, this);
            ((MyApplication) getApplicationContext()).setCategoriesTree(categoriesTree);
            if (canContinue)
                loadUserDetails();
        }
        Log.d(TAG, "categoriesLoaded - End");
    }


    /************************
     * USER
     ************************/

    private void loadUserDetails() {
        // When no user is logged in, there is nothing to refresh and navigation happens
        // immediately.
        if (FUtils.isUserLogged(this)) {
            UserLoggedLoader loader = new UserLoggedLoader(this);
            // A first page of size 1 asks for a single record, and usersLoaded uses only index 0.
            loader.setStartPage(0);
            loader.setPageSize(1);
            // The activity registers itself on the loader's DAO, so the result arrives in
            // usersLoaded.
            loader.getUserDAO().setDelegate(this);
            loaderUser = loader;
            loaderUser.loadUsers();
        } else {
            showNextActivity();
        }
    }


    @Override
    public void usersLoaded(List<User> users, String error_message) {
        Log.d(TAG, "usersLoaded");
        if (error_message != null) {
            Log.d(TAG, error_message);
            FUtils.printMessage(this, error_message, 0);
        } else {
            if (users.size() > 0) {
                User user = users.get(0);
                String basicAuth = "";
                try {
                    // The basic-auth value of the currently stored user is copied onto the freshly
                    // loaded user before it replaces the stored one. If reading the stored user
                    // throws, the empty string set above is copied instead.
                    basicAuth = FUtils.getUserLogged(this).getBasicAuth();
                } catch (Exception e) {
                }
                user.setBasicAuth(basicAuth);
                FUtils.setLoggedUser(user, this);
            }
        }
        showNextActivity();
    }


    /******************
     * Navigation
     ***************/

    private void showNextActivity() {
        // The first run is marked by writing "No" under the FirstTime key; the value is only
        // logged here.
        boolean firstTime = FUtils.isFirstTimeInTheApplication(this);
        if (firstTime) {
            Log.d(TAG,"First time in the app!");
            FUtils.setStringInSharedPreferences("FirstTime", "No", this);
        }
        else
            Log.d(TAG,"No First time in the app!");
        // The notification flag and bundle are copied onto the MainActivity intent and then
        // removed from this activity's own intent.
        boolean notificationPresent = getIntent().getBooleanExtra("NotificationPresent", false);
        Bundle extras = getIntent().getBundleExtra("notification_bundle_extras");
        getIntent().removeExtra("NotificationPresent");
        getIntent().removeExtra("notification_bundle_extras");


        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NotificationPresent", notificationPresent);
        intent.putExtra("notification_bundle_extras", extras);
        startActivity(intent);
        // The splash screen finishes after starting MainActivity, so it is not left on the back
        // stack.
        finish();
    }


    /******************************************************
     * Dialog e messaggi utente su issue. Il tutto permette
     * di gestite il recovery delle anomalie, cercando di
     * far uscire l'utente in modo sicuro.
     ******************************************************/

    private void showDialogConnectionNotPresent() {
        Log.d(TAG, "showDialogConnectionNotPresent");
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.alertdialog_connection_not_present_title)
                .setMessage(R.string.alertdialog_connection_not_present_messagge)
                .setCancelable(false)
                .setPositiveButton(R.string.alertdialog_connection_not_present_botton_try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Try again reruns the full sequence from the connection check.
                        startControls();
                    }
                })
                .setNegativeButton(R.string.alertdialog_connection_not_present_botton_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        d.show();
    }


    private void showDialogLocationServiceNotEnabled() {
        Log.d(TAG, "showDialogGeolocationNotEnabled");
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle(R.string.alertdialog_location_service_not_enabled_title)
                .setMessage(R.string.alertdialog_location_service_not_enabled_messagge)
                .setCancelable(false)
                .setPositiveButton(R.string.alertdialog_location_service_not_enabled_botton_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent myIntent = new Intent( Settings.ACTION_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton(R.string.alertdialog_location_service_not_enabled_botton_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Setting canContinue to true lets categoriesLoaded go on to
                        // loadUserDetails once the categories arrive.
                        canContinue = true;
                        loadCategories();
                        dialog.cancel();
                    }
                });
        d.show();
    }


    private void showDialogBackendError() {
        Log.d(TAG, "showDialogCanNotContinue");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alertdialog_backend_error_title)
                .setMessage(R.string.alertdialog_backend_error_messagge)
                .setCancelable(false)
                .setPositiveButton(R.string.alertdialog_backend_error_botton_try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry starts from the connection check again, not just the category
                        // load.
                        startControls();
                    }
                })
                .setNegativeButton(R.string.alertdialog_backend_error_botton_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        builder.show();
    }



}
