/*
 * Acts as an app-wide singleton that holds state shared across screens: the logged user, the
 * categories tree, the events with their alarms, the current location and city, per-tab update
 * flags and a set of replaceable screen classes. onCreate sets the static instance first. It then
 * restores the user and the categories tree from files and starts a category load whose callback
 * rebuilds and re-saves the tree. It also builds an empty Events object that is filled from the
 * server only when a user was restored. Each fix from the fused location provider updates
 * currentLocation and starts a background geocoder lookup that stores currentCity on the main
 * thread. setCategoriesTree and setEvents also write files; most other members just read or write
 * a single field.
 */
package it.smart21.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import it.smart21.android.R;
import it.smart21.android.activities.AccessAppDoneActivity;
import it.smart21.android.activities.ContentDetailsActivityCompat;
import it.smart21.android.activities.RegistrationUserActivityCompat;
import it.smart21.android.activities.SplashScreenActivity;
import it.smart21.android.activities.UserInfoActivity;
import it.smart21.android.adapters.ContentsListAdapter;
import it.smart21.android.adapters.IContentsListAdapter;
import it.smart21.android.calendar.Event;
import it.smart21.android.fragments.ContentsListFragment;
import it.smart21.android.fragments.NotificationsListFragment;
import it.smart21.android.fragments.SearchByCategoryListFragment;
import it.smart21.android.fragments.tab_chat.TabChatFragment;
import it.smart21.android.fragments.tab_chat.TabChatUserNotLoggedFragment;
import it.smart21.android.fragments.tab_menu.fragments.AbstractTabMenuFragment;
import it.smart21.android.fragments.tab_menu.fragments.TabMenuFragment;
import it.smart21.android.loaders.ContentsByCategoryLoaderParams;
import it.smart21.android.loaders.ContentsTimelineLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.CategoriesLoaderDelegate;
import it.smart21.android.model.Category;
import it.smart21.android.model.CategoryDAO;
import it.smart21.android.model.Content;
import it.smart21.android.model.EventDAO;
import it.smart21.android.model.Events;
import it.smart21.android.model.EventsLoaderDelegate;
import it.smart21.android.model.Shop;
import it.smart21.android.model.User;
import it.smart21.android.uploads.manager.UploadsPendantManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyApplication extends MultiDexApplication {
    /**
     * Keys taken by getTracker.
     */
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    /**
     * One dialog shared by the whole app; each new one replaces the reference, so
     * progressDialogDismiss only ever closes the latest one shown.
     */
    private ProgressDialog progressDialog;
    /**
     * Creates and shows a dialog only when none is showing. A call made while one is up is
     * ignored, so the message, flags and context stay those of the first call. Android dialogs
     * need a window, so the context passed should be an Activity.
     */
    public void progressDialogShow(boolean indeterminate, boolean cancelable,
                                   String message, Context context){
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(indeterminate);
            progressDialog.setCancelable(cancelable);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Does nothing when no dialog was ever shown or the last one is already closed.
     */
    public void progressDialogDismiss(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Assigned at the start of onCreate, so getInstance returns null if called before the
     * application is created.
     */
    private static MyApplication instance;

    private static final String TAG = MyApplication.class.getName();

    /**
     * Update flags for each tab and for the cart. This class only stores them; other code sets and
     * clears them through the paired accessors below.
     */
    private boolean tabHomeUpdated = false;
    private boolean tabSearchUpdated = false;
    private boolean tabAddUpdated = false;
    private boolean tabCartUpdated = false;
    private boolean tabNotificationsUpdated = false;
    private boolean tabChatUpdated = false;
    private boolean tabCalendarUpdated = false;
    private boolean tabMenuApplicationUpdated = false;
    private boolean cartUpdated = false;
    /**
     * Single Content slot: each set replaces the previous value, and nothing in this class clears
     * it.
     */
    private Content tempContent;
    /**
     * Restored from the file "user.logged" in onCreate. setUserLogged only changes this field and
     * writes no file.
     */
    private User userLogged = null;
    /**
     * Package-private; normally set through setCategoriesTree, which also saves the tree to
     * "categories.tree".
     */
    CategoriesTree categoriesTree = null;
    /**
     * Overwritten by every fused-provider fix, both the last-known one and the periodic updates;
     * null until the first fix arrives.
     */
    private Location currentLocation;
    private Location searchLocation;
    private String searchLocationName;
    /**
     * Written on the main thread by updateCurrentCity when its lookup finishes; null after a
     * failed lookup.
     */
    private String currentCity;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Shop lastPoi = null;
    /**
     * Starts as an empty string, not null.
     */
    private String lastPhone = "";
    private FusedLocationProviderClient mFusedLocationClient;
    private UploadsPendantManager uploadPendantManager = null;
    /**
     * Created empty by initEvents during onCreate, so it is non-null afterwards; setEvents depends
     * on that to remove the old alarms.
     */
    protected Events events; // EVENTS
    /**
     * Non-null only when a logged user was restored at start-up.
     */
    protected EventsLoaderDelegate delegateEvents = null; // EVENTS

    /**
     * classe responsabile di carica le categorie.
     */
    public CategoryDAO loaderCategories = null;

    /**
     * il nome di questa variabile rappresenta il nome della classe
     * che gestisce l'open del detail di un content
     */
    private Class<? extends Activity> contentDetailsActivityClass =
            ContentDetailsActivityCompat.class;
    /**
     * CONTENTS_LIST_FRAGMENT rappresenta la classe che ogni AbstractFragmentMenu utilizza
     * per popolare la relativa lista/griglia di contents.
     */
    private Class<? extends ContentsListFragment> contentsListFragmentClass =
             ContentsListFragment.class;
    /**
     * CONTENTS_LIST_FRAGMENT_ADAPTER rappresenta la classe che ogni CONTENTS_FRAGMENT_LIST
     * utilizza come adapter della lista.
     */
    private Class<? extends IContentsListAdapter> contentsListAdapterClass =
            ContentsListAdapter.class;

    /**
     * classe per la ricerca per categoria
     */
     private Class<? extends ListFragment> searchByCategoryFragmentClass=
             SearchByCategoryListFragment.class;
    /**
     * classe contenente info riguardanti l'utente
     */
    private Class<? extends UserInfoActivity> userInfoActivityClass=
            UserInfoActivity.class;

    /**
     * classe all'interno della quale mi permetta di effetuare la registrazione dell'utente
     */
    private Class<? extends Activity> registrationUserActivityClass=
            RegistrationUserActivityCompat.class;

    /**
     * classe del menu principale
     */
    private Class<? extends AbstractTabMenuFragment> menuFragmentClass=
             TabMenuFragment.class;

    /**
     * classe di accoglieneza per una registrazione effettuata
     */
    private Class<? extends AccessAppDoneActivity> accessAppDoneActivityClass=
            AccessAppDoneActivity.class;
    /**
     * classe all'interno della quale vengono visualizzate le ntotifiche dell'utente
     */
    private Class<? extends NotificationsListFragment> notificationListFragmentClass=
            NotificationsListFragment.class;

    /**
     * fragment che gestisce la chat
     */
    private Class<? extends Fragment> tabChatFragmentClass=
            TabChatFragment.class;


    /**
     * fragment della chat per l'utente non loggato
     */
    private Class<? extends  Fragment> tabChatUserNotLoggedFragmentClass=
            TabChatUserNotLoggedFragment.class;

    /**
     * classe dello splash screen
     */
    private Class<? extends Activity> splashScreenActivity=
            SplashScreenActivity.class;

    /**
     * Called when the CategoryDAO load ends. On error it only logs and keeps the current tree; on
     * success it builds a new CategoriesTree and stores it through setCategoriesTree, which also
     * writes it to file.
     */
    private CategoriesLoaderDelegate categoriesLoaderDelegate = new CategoriesLoaderDelegate() {
        @Override
        public void categoriesLoaded(List<Category> categories, String error_message) {
            Log.d(TAG, "categoriesLoaded - Start");
            if(error_message != null)
                Log.d(TAG, error_message);
            else {
                // This local variable shadows the field. The field changes only through the setter
                // on the next line, which also writes "categories.tree".
                CategoriesTree categoriesTree = new CategoriesTree(categories, instance);
                ((MyApplication)getApplicationContext()).setCategoriesTree(categoriesTree);
            }
            Log.d(TAG, "categoriesLoaded - End");
        }
    };

    /**
     * inizializza tutte quelle informazioni da tener in memoria per tutta la vita
     * dell'applicazione
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Per questa applicazione lo useremo come se fosse un singleton
        //(il singleton è una classe di cui puoi avere solo 1 istanza in memoria e per ottenerla
        // si fa MyClass.getInstance())
        instance = this;
        FacebookSdk.sdkInitialize(MyApplication.this);

        // Starts the fused-provider last-location read and the periodic updates; without location
        // permission it only logs.
        getLastLocationNewMethod();

        // Starts the category load. Both the tree restored from file below and the one built by
        // the callback go through setCategoriesTree, so whichever is set later wins.
        loadCategories();
        // tento di rileggere da file l'oggetto User appena loggato
        User userLogged = (User) StorageUtils.getObjectFromFile(
            "user.logged", this);
        // Restores the user saved by an earlier run; whatever StorageUtils returns, null included,
        // is set as is.
        setUserLogged(userLogged);
        // tento di rileggere l'oggetto categories_tree da file
        CategoriesTree categories_tree = (CategoriesTree) StorageUtils.getObjectFromFile(
                "categories.tree", this);
        // Setting the restored tree also writes it back to "categories.tree".
        setCategoriesTree(categories_tree);

        initUploadsPendantManager();
        // EVENTS: those of the logged user are loaded from the server
        if (userLogged != null) delegateEvents = new EventsLoaderDelegate() {
            @Override
            public void eventsLoaded(ArrayList<Event> eventsList, Exception e) {
                // A failed load (e non-null) leaves the empty Events in place. A successful one
                // goes through setEvents, which also sets the alarms and saves the list.
                if (e == null) setEvents(eventsList);
            }
        };
        // Always builds an empty Events first; with a null delegate, meaning no user was restored,
        // no server request is made.
        initEvents(delegateEvents);
        // Field client used only here; getLastLocationNewMethod creates its own local client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);


        // Either fine or coarse permission is enough; with neither granted, no last-location read
        // is made here.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // getLastLocation yields null when the provider has no cached fix;
                            // that case is skipped and currentLocation keeps its value.
                            if (location != null) {

                                Log.d(TAG, "new current location_OUTER:" + location);
                                currentLocation = location;
                                setCurrentLocation(location);
                                // Starts a background geocoder lookup for the city of this fix.
                                updateCurrentCity(currentLocation);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Failures are only logged; currentLocation and currentCity keep their
                            // previous values.
                            Log.d("MapDemoActivity", "Error trying to get last GPS location" + e.getMessage());
                        }
                    });
        }
    }

    /**
     * Returns null before onCreate has run.
     */
    public static MyApplication getInstance() {
        return instance;
    }



    /**
     * Keeps the DAO in the public loaderCategories field; getList starts the load, which reports
     * back to categoriesLoaderDelegate.
     */
    private void loadCategories() {
        loaderCategories = new CategoryDAO(this, categoriesLoaderDelegate);
        loaderCategories.getList();
    }

    // crea un oggetto Events vuoto; con un delegate carica gli eventi dal server (eventsLoaded)
    public void initEvents(EventsLoaderDelegate delegate){
        ArrayList<Event> eventsList = new ArrayList<>();
        events = new Events(eventsList, getApplicationContext());
        // Events is created before the request, so the field is already set when the server
        // answers and setEvents can remove its alarms.
        if (delegate != null) new EventDAO(getApplicationContext(), delegate).getAll();
    } // EVENTS


    private void initUploadsPendantManager(){
        uploadPendantManager = new UploadsPendantManager(this);
    }

    /**
     * Parameters for the first timeline page (page 0). The page size is the contentsList_page_size
     * integer resource, and the user and location are those FUtils returns.
     */
    public LoaderParams getTimelineLoaderParams() {
        int startPage = 0;
        int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
        User userAsking = FUtils.getUserLogged(getApplicationContext());
        // May be null when no fix has arrived yet; the params object receives it as is.
        Location location = FUtils.getCurrentLocation(getApplicationContext());
        LoaderParams loaderParams = new ContentsTimelineLoaderParams(
                startPage, pageSize,
                userAsking,
                location);
        return loaderParams;
    }

    /**
     * Same paging as the timeline, but for contents of the shops category, requested with the
     * "cover" type.
     */
    public LoaderParams getShopsLoaderParams() {
        int startPage = 0;
        int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
        User userAsking = FUtils.getUserLogged(getApplicationContext());
        Location location = FUtils.getCurrentLocation(getApplicationContext());
        // Example: with a tenant string resource of "abc", the category id is "/abc/negozi".
        String categoryId = "/" + getString(R.string.tenant)+"/negozi";
        String categoryOType = "cover";
        LoaderParams loaderParams = new ContentsByCategoryLoaderParams(
                startPage, pageSize,
                categoryId,
                userAsking,
                location,
                categoryOType
        );
        return loaderParams;
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        return null;
    }

    private void startRequestLocation(){
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                ) {
            Log.d(TAG,"checkSelfPermission.ACCESS_FINE_LOCATION: no permission, asking for it...");
            ActivityCompat.requestPermissions(
                    (Activity) getApplicationContext(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    99);


        } else {

            currentLocation =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if(currentLocation!=null){
                updateCurrentCity(currentLocation);
                Log.d(TAG,"new current location_OLD:"+currentLocation);
                Log.d(TAG,"currentCity1: ->"+currentCity);

                getLastLocationNewMethod();
            }else {
                getLastLocationNewMethod();
            }

            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    currentLocation = location;
                    Log.d(TAG,"onLocationChanged new location" + location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.d(TAG,"onStatusChanged");
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.d(TAG,"onProviderEnabled");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.d(TAG,"onProviderDisabled");
                }
            };
            try {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0,
                        0,
                        locationListener);
            }catch (Exception exception) {
                Log.e(TAG, "Error while executing locationManager.requestLocationUpdates(..)", exception);
            }
        }
    }

    /**
     * Reads the last fused location, then subscribes to high-accuracy updates about every 20
     * seconds. Both paths set currentLocation and start a city lookup.
     */
    public void getLastLocationNewMethod(){

        // Play Services availability is only logged; the method goes on whatever the result.
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        if (result == ConnectionResult.SUCCESS) {
            Log.d(TAG,"SUCCESS GOOGLE");
        }

        Log.d(TAG,"getLastLocationNewMethod ...");

        // Local client, separate from the field assigned in onCreate.
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        LocationServices.getSettingsClient(this);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is in milliseconds: 20000 means about 20 seconds between desired updates.
        locationRequest.setInterval(20000);


        // Without fine or coarse permission nothing is read or requested. A later call made after
        // permission is granted starts both.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                ) {
            Log.d(TAG,"checkSelfPermission.ACCESS_FINE_LOCATION: no permission, asking for it...");


        } else {
            // Same null handling as the read in onCreate: with no cached fix, the fields stay
            // unchanged.
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                Log.d(TAG, "new current location_INNER:" + location);
                                currentLocation = location;
                                setCurrentLocation(location);
                                updateCurrentCity(currentLocation);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Failures are only logged; the previous location and city stay in
                            // place.
                            Log.d("MapDemoActivity", "Error trying to get last GPS location"+e.getMessage());
                        }
                    });
            // Each call registers a new callback. Updates are delivered on the main looper, so the
            // field writes in the callback run on the main thread.
            mFusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            Log.d(TAG, "onLocationUpdates");

                            if (locationResult != null) {
                                // A result may carry several locations. Each one overwrites the
                                // field, so the last stays in currentLocation, and each one starts
                                // its own city lookup.
                                for (Location location : locationResult.getLocations()) {
                                    Log.d(TAG, "FusedLocationClient -> new location" + location.getLongitude());
                                    currentLocation = location;
                                    setCurrentLocation(location);
                                    updateCurrentCity(location);
                                }
                            }
                        }
                    },
                    getMainLooper());

        }
    }

    private void stopRequestLocation() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Geocoder.getFromLocation blocks, so this belongs off the main thread, as updateCurrentCity
     * runs it. It returns null for a null location, for an empty address list (get(0) throws and
     * is caught) and for any other exception, such as a network failure.
     */
    public String getCurrentCity(Location location) {
        String city = null;
        if(location!=null) {
            Geocoder geocoder;
            List<Address> addresses;

            try {
                geocoder = new Geocoder(this, Locale.getDefault());
                // At most one address is asked for.
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                city = addresses.get(0).getLocality();

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        return city;
    }

    /**
     * Looks the city of the location up in the background, since the geocoder may wait on the
     * network, and stores it on the main thread. The lookups run one after the other, so the last
     * location asked for ends up stored.
     */
    public void updateCurrentCity(final Location location) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs on a worker thread, so the blocking geocoder call does not stall the UI.
                return getCurrentCity(location);
            }

            @Override
            protected void onPostExecute(String city) {
                // A null result also overwrites, so a failed lookup clears the previously stored
                // city.
                currentCity = city;
            }
        }.execute();
    }

    /**
     * Maps the type_contentLayout_inList string resource to a row layout. "TYPE1" gives
     * content_row_type1; "TYPE2" and any other value give content_row_type2.
     */
    public int getContentLayoutInList(){
        String type = this.getResources().getString(R.string.type_contentLayout_inList);
        int layout = R.layout.content_row_type2;
        if(type.equals("TYPE1")) {
            layout = R.layout.content_row_type1;
        }else if(type.equals("TYPE2"))  {
            layout = R.layout.content_row_type2;
        }
        return layout;
    }

    /**
     * @return - Ritorna la posizio attuale dell'utente
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * Plain assignment; unlike the location callbacks, it starts no city lookup, so currentCity
     * may still refer to an older fix.
     */
    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }


    public Location getSearchLocation() {
        return searchLocation;
    }

    public void setSearchLocation(Location searchLocation) {
        this.searchLocation = searchLocation;
    }

    public String getSearchLocationName() {
        return searchLocationName;
    }

    public void setSearchLocationName(String searchLocationName) {
        this.searchLocationName = searchLocationName;
    }

    public String getCurrentCity() {
        return currentCity;
    }

    /**
     * The next lookup that finishes in updateCurrentCity overwrites this value.
     */
    public void setCurrentCity(String currentCity) {
        this.currentCity = currentCity;
    }

    public User getUserLogged() {
        return userLogged;
    }

    /**
     * Memory only. To survive a restart, the user has to be saved to "user.logged", the file
     * onCreate reads.
     */
    public void setUserLogged(User userLogged) {
       this.userLogged = userLogged;
    }

    public CategoriesTree getCategoriesTree() {
        return categoriesTree;
    }
    /**
     * @param categoriesTree - sostittiusce il vecchio oggetto CategoriesTree con quello nuovo
     * @return - true se il salvataggio in memoria è andato a buon fine
     * NOTA: Ogni volta che cambia il Tree bisogna salvare nuovamente
     * la struttura su file
     */
    public boolean setCategoriesTree(CategoriesTree categoriesTree) {
        Log.d(TAG,"setCategoriesTree");
        this.categoriesTree = categoriesTree;
        // Saving is attempted even for a null tree; the returned flag comes straight from
        // StorageUtils.
        return StorageUtils.saveObjectToFile("categories.tree", categoriesTree, this);
    }
    public boolean isTabHomeUpdated() {
        return tabHomeUpdated;
    }

    public void setTabHomeUpdated(boolean tabHomeUpdated) {
        this.tabHomeUpdated = tabHomeUpdated;
    }

    public boolean isTabSearchUpdated() {
        return tabSearchUpdated;
    }

    public void setTabSearchUpdated(boolean tabSearchUpdated) {
        this.tabSearchUpdated = tabSearchUpdated;
    }

    public boolean isTabAddUpdated() {
        return tabAddUpdated;
    }

    public void setTabAddUpdated(boolean tabAddUpdated) {
        this.tabAddUpdated = tabAddUpdated;
    }

    public boolean isTabCartUpdated() {
        return tabCartUpdated;
    }

    public void setTabCartUpdated(boolean tabCartUpdated) {
        this.tabCartUpdated = tabCartUpdated;
    }

    public boolean isTabNotificationsUpdated() {
        return tabNotificationsUpdated;
    }

    public void setTabNotificationsUpdated(boolean tabNotificationsUpdated) {
        this.tabNotificationsUpdated = tabNotificationsUpdated;
    }

    public boolean isTabChatUpdated() {
        return tabChatUpdated;
    }

    public void setTabChatUpdated(boolean tabChatUpdated) {
        this.tabChatUpdated = tabChatUpdated;
    }

    public boolean isTabCalendarUpdated() {
        return tabCalendarUpdated;
    }

    public void setTabCalendarUpdated(boolean tabCalendarUpdated) {
        this.tabCalendarUpdated = tabCalendarUpdated;
    }

    public boolean isTabMenuApplicationUpdated() {
        return tabMenuApplicationUpdated;
    }

    public void setTabMenuApplicationUpdated(boolean tabMenuApplicationUpdated) {
        this.tabMenuApplicationUpdated = tabMenuApplicationUpdated;
    }

    public boolean isCartUpdated() {
        return cartUpdated;
    }

    public void setCartUpdated(boolean cartUpdated) {
        this.cartUpdated = cartUpdated;
    }

    public Content getTempContent() {
        return tempContent;
    }

    public void setTempContent(Content tempContent) {
        this.tempContent = tempContent;
    }

    public LocationManager getLocationManager() {
        // Fetched from the system on first call, then reused.
        if (locationManager == null) locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        return locationManager;
    }

    public Shop getLastPoi() {
        return lastPoi;
    }

    public void setLastPoi(Shop lastPoi) {
        this.lastPoi = lastPoi;
    }

    public String getLastPhone() {
        return lastPhone;
    }

    public void setLastPhone(String lastPhone) {
        this.lastPhone = lastPhone;
    }

    // EVENTS
    public Events getEvents() {
        return events;
    }

    /**
     * Wraps the given list in a new Events object; the alarms of the previous one are removed, the
     * new ones set, and the list saved for AlarmReceiver to reload after a reboot.
     */
    public void setEvents(ArrayList<Event> eventsList) {
        // The new Events is built before the old alarms are removed.
        Events events_ = new Events(eventsList, getApplicationContext());
        // Requires events to be non-null, which onCreate guarantees through initEvents.
        events.removeAlarms();
        events = events_;
        events.setAlarms();
        // Saves the raw list, not the Events wrapper, under FUtils.FILENAME_EVENTS_LIST.
        StorageUtils.saveObjectToFile(FUtils.FILENAME_EVENTS_LIST, eventsList, this);
    }
    // END EVENTS

    public UploadsPendantManager getUploadPendantManager() {
        return uploadPendantManager;
    }

    public void setUploadPendantManager(UploadsPendantManager uploadPendantManager) {
        this.uploadPendantManager = uploadPendantManager;
    }

    /**
     * Replaceable classes: each setter swaps the default assigned in the field declarations, and
     * each getter returns whatever was set last, with no check beyond the generic bound.
     */
    public Class<? extends Activity> getContentDetailsActivityClass() {
        return contentDetailsActivityClass;
    }

    public void setContentDetailsActivityClass(Class<? extends Activity> contentDetailsActivityClass) {
        this.contentDetailsActivityClass = contentDetailsActivityClass;
    }

    public Class<? extends ContentsListFragment> getContentsListFragmentClass() {
        return contentsListFragmentClass;
    }

    public void setContentsListFragmentClass(Class<? extends ContentsListFragment> contentsListFragmentClass) {
        this.contentsListFragmentClass = contentsListFragmentClass;
    }

    public Class<? extends IContentsListAdapter> getContentsListAdapterClass() {
        return contentsListAdapterClass;
    }

    public void setContentsListAdapterClass(Class<? extends IContentsListAdapter> contentsListAdapterClass) {
        this.contentsListAdapterClass = contentsListAdapterClass;
    }


    public Class<? extends ListFragment> getSearchByCategoryFragmentClass() {
        return searchByCategoryFragmentClass;
    }

    public void setSearchByCategoryFragmentClass(Class<? extends ListFragment> searchByCategoryFragmentClass) {
        this.searchByCategoryFragmentClass = searchByCategoryFragmentClass;
    }

    public Class<? extends UserInfoActivity> getUserInfoActivityClass() {
        return userInfoActivityClass;
    }

    public void setUserInfoActivityClass(Class<? extends UserInfoActivity> userInfoActivityClass) {
        this.userInfoActivityClass = userInfoActivityClass;
    }

    public Class<? extends Activity> getRegistrationUserActivityClass() {
        return registrationUserActivityClass;
    }

    public void setRegistrationUserActivityClass(Class<? extends Activity> registrationUserActivityClass) {
        this.registrationUserActivityClass = registrationUserActivityClass;
    }

    public Class<? extends AbstractTabMenuFragment> getMenuFragmentClass() {
        return menuFragmentClass;
    }

    public void setMenuFragmentClass(Class<? extends AbstractTabMenuFragment> menuFragmentClass) {
        this.menuFragmentClass = menuFragmentClass;
    }

    public Class<? extends AccessAppDoneActivity> getAccessAppDoneActivityClass() {
        return accessAppDoneActivityClass;
    }

    public void setAccessAppDoneActivityClass(Class<? extends AccessAppDoneActivity> accessAppDoneActivityClass) {
        this.accessAppDoneActivityClass = accessAppDoneActivityClass;
    }

    public Class<? extends NotificationsListFragment> getNotificationListFragmentClass() {
        return notificationListFragmentClass;
    }

    public void setNotificationListFragmentClass(Class<? extends NotificationsListFragment> notificationListFragmentClass) {
        this.notificationListFragmentClass = notificationListFragmentClass;
    }

    public Class<? extends Fragment> getTabChatFragmentClass() {
        return tabChatFragmentClass;
    }

    public void setTabChatFragmentClass(Class<? extends Fragment> tabChatFragmentClass) {
        this.tabChatFragmentClass = tabChatFragmentClass;
    }

    public Class<? extends Fragment> getTabChatUserNotLoggedFragmentClass() {
        return tabChatUserNotLoggedFragmentClass;
    }

    public void setTabChatUserNotLoggedFragmentClass(Class<? extends Fragment> tabChatUserNotLoggedFragmentClass) {
        this.tabChatUserNotLoggedFragmentClass = tabChatUserNotLoggedFragmentClass;
    }

    /**
     * Splash screen class, replaceable like the ones above.
     */
    public Class<? extends Activity> getSplashScreenActivity() {
        return splashScreenActivity;
    }

    public void setSplashScreenActivity(Class<? extends Activity> splashScreenActivity) {
        this.splashScreenActivity = splashScreenActivity;
    }
}
