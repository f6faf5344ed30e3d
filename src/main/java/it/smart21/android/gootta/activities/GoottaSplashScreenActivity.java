/*
 * Decides, on every start, whether the app may go on past the splash screen and then hands over to
 * MainActivity. The steps run in order: a connectivity check, a network-location-provider check
 * that runs once per install, an optional category load, a load of the logged user, and a
 * location/storage permission check. Each asynchronous step continues in its own callback
 * (categoriesLoaded, then usersLoaded, then onRequestPermissionsResult when a permission request
 * was shown). The canContinue flag is shared between startControls and categoriesLoaded. The
 * loaders are kept in fields so onStop can cancel them.
 */
package it.smart21.android.gootta.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_email_verification.service.EmailVerificationServiceImpl;
import it.smart21.android.gootta.service_email_verification.service.I_EmailVerificationService;
import it.smart21.android.gootta.service_email_verification.service.OnHttpGETListener;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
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

public class GoottaSplashScreenActivity extends AppCompatActivity
        implements CategoriesLoaderDelegate, UserLoaderDelegate
 {

    private static final String TAG = GoottaSplashScreenActivity.class.getName();

    /**
     * Both loaders stay null until their load starts, so onStop must null-check them before
     * cancelling.
     */
    public CategoryDAO loaderCategories = null;
    public UserServiceLoader loaderUser = null;
    /**
     * Set by the connectivity and provider checks in startControls; categoriesLoaded reads it to
     * decide whether to go on to the user load.
     */
    private boolean canContinue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

     @Override
     protected void onStart(){
         // Runs before super.onStart and on every start, so coming back to this screen repeats all
         // the checks from the beginning.
         startControls();
         super.onStart();
     }
    @Override
    protected void onStop() {
       Log.d(TAG, "onStop");
       if(loaderCategories!=null) loaderCategories.cancelOperation();
       if(loaderUser!=null) loaderUser.cancelOperation();
       super.onStop();
    }

    private void startControls(){

        // Without a connection the retry dialog is shown and the rest is skipped; its retry button
        // calls startControls again.
        canContinue = FUtils.isConnected(this);
        if (!canContinue) {
            showDialogConnectionNotPresent();
        }

        if (canContinue) {
            boolean showMessageServiceLocationNotActive = FUtils.getStringFromSharedPreferences("DO_NOT_SHOW_MESSAGE_LOCATION_SERVICE_NOT_ENABLED", "false",this).equals("false");

            if(showMessageServiceLocationNotActive) {
                // Uses the LocationManager held by the application object and checks only
                // NETWORK_PROVIDER, not GPS.
                canContinue = FUtils.checkProviderEnabled(((MyApplication) getApplicationContext()).getLocationManager(), LocationManager.NETWORK_PROVIDER,this);
                if (!canContinue) {

                    // With the permissions already granted no request is shown, so nothing would
                    // move on from here: the start goes on as with the provider enabled.
                    canContinue = checkPermission();

                    // Written on the first start that finds the provider disabled, so that case is
                    // handled at most once per install.
                    FUtils.setStringInSharedPreferences("DO_NOT_SHOW_MESSAGE_LOCATION_SERVICE_NOT_ENABLED", "true", this);

                }
            }

            //permessi per accedere alla memoria del dispositivo
            boolean canWritePermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            Log.d(TAG, "canWRITE:" + canWritePermission);
            boolean canLocatePermission = (PermissionChecker.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) || (PermissionChecker.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED);
            Log.d(TAG, "canLocatePermission:" + canLocatePermission);


            // Boolean.parseBoolean treats any text other than "true" (any case) as false, so a
            // missing or odd value loads user details directly.
            boolean isCategoriesRequired = Boolean.parseBoolean(getResources().getString(R.string.isCategoriesRequired));
            if(isCategoriesRequired) {
                loadCategories();
            }else{
                loadUserDetails();
            }
        }


    }
    private void loadCategories(){
        // The activity is passed both as context and as delegate, so the result arrives in
        // categoriesLoaded.
        loaderCategories = new CategoryDAO(this, this);
        loaderCategories.getList();
    }

    @Override
    public void categoriesLoaded(List<Category> categories, String error_message) {
        Log.d(TAG, "categoriesLoaded - Start");
        // On error the backend dialog is shown; its retry button starts over from startControls,
        // including the connectivity check.
        if (error_message != null) {
            Log.d(TAG, error_message);
            showDialogBackendError();
        } else {
            // The tree is stored on the application object, where it stays for the rest of the
            // app.
            CategoriesTree categoriesTree = new CategoriesTree(categories, this);
            ((MyApplication) getApplicationContext()).setCategoriesTree(categoriesTree);

            // canContinue is false here when the provider was disabled and a permission request is
            // pending; then the user load is skipped and onRequestPermissionsResult moves on to
            // the next activity directly.
            if (canContinue) {
                loadUserDetails();
            }
        }
        Log.d(TAG, "categoriesLoaded - End");
    }
    private void loadUserDetails() {



        // For a logged user a single record (page 0, size 1) is requested and answered in
        // usersLoaded; without a login the flow goes straight to the next activity.
        if (FUtils.isUserLogged(this)) {
            UserLoggedLoader loader = new UserLoggedLoader(this);
            loader.setStartPage(0);
            loader.setPageSize(1);

            // The delegate is set on the loader's DAO, which is what makes usersLoaded on this
            // activity receive the result.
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
        // An error is only shown as a message; the permission check below still runs, so the app
        // moves on anyway.
        if (error_message != null) {
            Log.d(TAG, error_message);
            FUtils.printMessage(this, error_message, 0);
        } else {
            //creo l'oggetto user da scrivere su shared preferences come utente loggato
            if (users.size() > 0) {

                // An empty list skips this whole block, leaving the stored user unchanged.
                User user = users.get(0);

                //set basic auth
                String basicAuth = "";
                try {
                    // The credentials come from the user already stored, so saving the fresh
                    // record does not lose them; any exception while reading leaves an empty
                    // string.
                    basicAuth = FUtils.getUserLogged(this).getBasicAuth();
                } catch (Exception e) {
                }
                user.setBasicAuth(basicAuth);

                //set user in all app
                FUtils.setLoggedUser(user, this);

                //Verifico presenza email
                I_EmailVerificationService emailVerificationService = new EmailVerificationServiceImpl();
                String username = user.getUsername();
                // Runs asynchronously and reports to onEmailVerifiedListener; navigation below
                // does not wait for it.
                emailVerificationService.isVerified(onEmailVerifiedListener,username,basicAuth);
            }
        }
        // When a permission is missing, checkPermission starts the system request and returns
        // false, so navigation happens in onRequestPermissionsResult instead.
        if(checkPermission()){
            //esegui l'inits del location manager
            MyApplication myapp = (MyApplication) getApplicationContext().getApplicationContext();
            myapp.getLastLocationNewMethod();


            showNextActivity();
        }



    }

     /**
      * VERIFICA DELLE PERMISSION!
      */

     private boolean hasPermissions(Context context, String... permissions) {
         if (context != null && permissions != null) {
             for (String permission : permissions) {
                 if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                     return false;
                 }
             }
         }
         return true;
     }
     private boolean checkPermission() {
         // This code must match the case label in onRequestPermissionsResult, or the result is
         // ignored and the screen never moves on.
         int PERMISSION_ALL = 1000;
         String[] PERMISSIONS = {
                 android.Manifest.permission.ACCESS_FINE_LOCATION,
                 android.Manifest.permission.ACCESS_COARSE_LOCATION,
                 android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                 android.Manifest.permission.READ_EXTERNAL_STORAGE
         };

         Log.d(TAG,"hasperm " + hasPermissions(this,PERMISSIONS));
         // Returns true only when all four are granted; otherwise it starts the system request and
         // returns false.
         if (!hasPermissions(this,PERMISSIONS)) {
             ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
         }else{
             return true;
         }
         return false;
     }
     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
         Log.d(TAG,"request permission:"+requestCode);
         // Only request code 1000 is handled; any other code leaves the screen as it is.
         switch (requestCode) {
             case 1000: {
                 Log.d(TAG,"permision accepted");
                 // If request is cancelled, the result arrays are empty.
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     //find location
                     FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                     LocationServices.getSettingsClient(this);


                     LocationRequest locationRequest = LocationRequest.create();
                     locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                     locationRequest.setInterval(20 * 1000);

                     if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                         // no location permission: stay on this screen
                     }else {
                         // The last known location is delivered asynchronously, while
                         // showNextActivity below runs at once, so the location may reach the
                         // application object after MainActivity has started.
                         mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                             @Override
                             public void onSuccess(Location location) {
                                 // GPS location to update
                                 if(location != null){
                                     Log.d(TAG,"new current location_INNER:"+location);
                                     Location currentLocation = location;
                                     MyApplication myapp = (MyApplication) getApplicationContext().getApplicationContext();

                                     myapp.setCurrentLocation(currentLocation);
                                     myapp.updateCurrentCity(currentLocation);

                                 }
                             }

                         }).addOnFailureListener(new OnFailureListener() {
                             @Override
                             public void onFailure(@NonNull Exception e) {
                                 Log.d("MapDemoActivity", "Error trying to get last GPS location"+e.getMessage());
                             }
                         });

                         showNextActivity();
                     }

                 }else{
                     // A denied or cancelled request still continues to the next activity, just
                     // without a location.
                     showNextActivity();
                 }
             }
         }
     }


     private void showNextActivity(){

        // Only logged and recorded; the next activity is the same whether or not this is the first
        // launch.
        boolean firstTime = FUtils.isFirstTimeInTheApplication(this);
        if (firstTime) {
            // the app is being launched for first time
            Log.d(TAG, "First time in the app!");

            FUtils.setStringInSharedPreferences("FirstTime", "No", this);

        } else {
            Log.d(TAG, "No First time in the app!");
        }

        // These extras are forwarded to MainActivity; the default false means no notification.
        boolean notificationPresent = getIntent().getBooleanExtra("NotificationPresent", false);
        Bundle extras = getIntent().getBundleExtra("notification_bundle_extras");

        // Once they are removed, a later call here would forward false and null instead of the
        // same notification again.
        getIntent().removeExtra("NotificationPresent");
        getIntent().removeExtra("notification_bundle_extras");

        Intent intent = new Intent(GoottaSplashScreenActivity.this, it.smart21.android.activities.MainActivity.class);
        intent.putExtra("NotificationPresent", notificationPresent);
        intent.putExtra("notification_bundle_extras", extras);
        startActivity(intent);
        // Finishing keeps the splash screen off the back stack behind MainActivity.
        finish();
    }

    private void showDialogConnectionNotPresent() {
        Log.d(TAG, "showDialogConnectionNotPresent");
    AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
    oBuilder.setTitle(R.string.alertdialog_connection_not_present_title);

    // The dialog cannot be dismissed by touching outside it, so the user must choose between
    // retrying startControls and closing the activity.
    oBuilder.setMessage(R.string.alertdialog_connection_not_present_messagge).setCancelable(false).setPositiveButton(R.string.alertdialog_connection_not_present_botton_try_again, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            startControls();

        }
    }).setCancelable(false)
            .setNegativeButton(R.string.alertdialog_connection_not_present_botton_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
    AlertDialog alert = oBuilder.create();
    alert.show();
    }
     /**
      * The settings button opens the system settings and leaves the flow waiting. The cancel
      * button sets canContinue and loads categories without reading isCategoriesRequired.
      */
     private void showDialogLocationServiceNotEnabled() {
         Log.d(TAG, "showDialogGeolocationNotEnabled");
         AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);


         oBuilder.setTitle(R.string.alertdialog_location_service_not_enabled_title);

         oBuilder.setMessage(R.string.alertdialog_location_service_not_enabled_messagge).setCancelable(false).setPositiveButton(R.string.alertdialog_location_service_not_enabled_botton_settings, new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int id) {
                 Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
                 startActivity(myIntent);
             }
         }).setCancelable(false).setNegativeButton(R.string.alertdialog_location_service_not_enabled_botton_cancel, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int id) {

                 canContinue = true;
                 loadCategories();

                 dialog.cancel();
             }
         });
         AlertDialog alert = oBuilder.create();
         alert.show();
     }
    private void showDialogBackendError() {
        Log.d(TAG, "showDialogCanNotContinue");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alertdialog_backend_error_title);

        builder.setMessage(R.string.alertdialog_backend_error_messagge).setCancelable(false).setPositiveButton(R.string.alertdialog_backend_error_botton_try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                startControls();
            }
        }).setCancelable(false).setNegativeButton(R.string.alertdialog_backend_error_botton_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Saves true when the response text contains "ROLE_VALIDUSER" and false otherwise. It writes
     * through the MyApp singleton, not through this activity.
     */
    private OnHttpGETListener onEmailVerifiedListener = new OnHttpGETListener() {
        @Override
        public void onHttpGETDone(String response, int requestCode) {
            Log.i(TAG, "onEmailVerifiedListener");
            if(response.contains("ROLE_VALIDUSER")){
                Utils.saveEmailVerificationOnStorage(MyApp.getInstance(),true);
            }else{
                Utils.saveEmailVerificationOnStorage(MyApp.getInstance(),false);
            }
        }
    };

}
