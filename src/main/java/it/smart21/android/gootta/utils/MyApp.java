/*
 * Application subclass that keeps a static reference to itself and creates the app's service
 * objects. During onCreate it also passes the app's concrete activity, fragment and adapter
 * classes to the MyApplication base. It builds Google Analytics trackers on demand, one per
 * TrackerName, and caches them in a map. It also supplies first-page parameters for the timeline
 * loader. getInstance and the service getters return null until onCreate has run.
 */
package it.smart21.android.gootta.utils;

import android.location.Location;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.activities.GoottaAccessAppDoneActivity;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import it.smart21.android.gootta.activities.GoottaRegistrationUserActivity;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;
import it.smart21.android.gootta.activities.GoottaUserInfoActivity;
import it.smart21.android.gootta.adapters.GoottaContentsListAdapter;
import it.smart21.android.gootta.fragments.GoottaTabChatFragment;
import it.smart21.android.gootta.fragments.TabBannerFragment;
import it.smart21.android.gootta.fragments.TabHomeFragment;
import it.smart21.android.gootta.fragments.TabNotificationFragment;
import it.smart21.android.gootta.fragments.TabProfileMenuFragment;
import it.smart21.android.gootta.service_notification.service.I_ServiceNotification;
import it.smart21.android.gootta.service_notification.service.NotificationServiceImpl;
import it.smart21.android.gootta.service_paradise_point.service.I_ParadisePoint;
import it.smart21.android.gootta.service_paradise_point.service.ParadisePointServiceImpl;
import it.smart21.android.gootta.service_sms_verification.service.I_SMSVerificationService;
import it.smart21.android.gootta.service_sms_verification.service.SMSVerificationServiceImpl;
import it.smart21.android.loaders.ContentsLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.HashMap;

public class MyApp extends MyApplication {
    /**
     * Assigned in onCreate; it is null before then.
     */
    private static MyApp instance;
    public static int GENERAL_TRACKER = 0;

    private I_SMSVerificationService smsVerificationService;
    private I_ServiceNotification serviceNotification;
    private I_ParadisePoint serviceParadisePoint;

    /**
     * Tracker cache keyed by TrackerName; it is only accessed inside the synchronized getTracker.
     */
    HashMap<MyApplication.TrackerName, Tracker> mTrackers = new HashMap<MyApplication.TrackerName, Tracker>();



    @Override
    public void onCreate() {
        super.onCreate();
        // Set immediately after the base setup, so code run during the rest of onCreate can
        // already reach getInstance.
        instance = this;


        //Tracking Code (Google Analytics)
        googleAnalyticsInit();


        // These are created after the app tracker is requested. Only serviceParadisePoint can
        // later be replaced, through its setter.
        smsVerificationService = new SMSVerificationServiceImpl();
        serviceNotification = new NotificationServiceImpl();
        serviceParadisePoint = new ParadisePointServiceImpl();

        // Hands the app's concrete screen, fragment and adapter classes to the base class setters.
        setContentsListFragmentClass(TabHomeFragment.class);
        setSearchByCategoryFragmentClass(TabBannerFragment.class);
        setUserInfoActivityClass(GoottaUserInfoActivity.class);
        setRegistrationUserActivityClass(GoottaRegistrationUserActivity.class);
        setMenuFragmentClass(TabProfileMenuFragment.class);
        setAccessAppDoneActivityClass(GoottaAccessAppDoneActivity.class);
        setContentDetailsActivityClass(GoottaContentDetailsActivityCompat.class);
        setContentsListAdapterClass(GoottaContentsListAdapter.class);
        setTabChatFragmentClass(GoottaTabChatFragment.class);
        setNotificationListFragmentClass(TabNotificationFragment.class);
        setSplashScreenActivity(GoottaSplashScreenActivity.class);
    }


    @Override
    synchronized public Tracker getTracker(TrackerName trackerId) {
        String propertyId = getResources().getString(R.string.googleAnalytics_trackingId);
        // An empty tracking-id resource disables analytics: every name returns null and nothing is
        // cached.
        if (propertyId.isEmpty()) return null;

        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);


            //Google Analytics - Property ID
            Tracker t;
            // APP_TRACKER is built from the app_tracker XML and GLOBAL_TRACKER from the property
            // id; any other name falls back to the ecommerce_tracker XML.
            if (trackerId == TrackerName.APP_TRACKER) t = analytics.newTracker(R.xml.app_tracker);
            else if (trackerId == TrackerName.GLOBAL_TRACKER) t = analytics.newTracker(propertyId);
            else t = analytics.newTracker(R.xml.ecommerce_tracker);

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }


    private void googleAnalyticsInit() {
        // The returned tracker is discarded; the call only fills the cache for APP_TRACKER.
        getTracker(TrackerName.APP_TRACKER);
    }




    @Override
    public LoaderParams getTimelineLoaderParams() {
        // The timeline always starts at page 0 with the page size from resources, for the logged
        // user and current location as FUtils returns them.
        int page = 0;
        int page_size = getResources().getInteger(R.integer.contentsList_page_size);
        User userAsking = FUtils.getUserLogged(getApplicationContext());
        Location userLocation = FUtils.getCurrentLocation(getApplicationContext());
        return new ContentsLoaderParams(page, page_size, userAsking, userLocation);
    }








    public static MyApp getInstance() {
        return instance;
    }

    public I_SMSVerificationService getSMSVerificationService() {
        return smsVerificationService;
    }

    public I_ServiceNotification getServiceNotification() {
        return serviceNotification;
    }

    public I_ParadisePoint getServiceParadisePoint() {
        return serviceParadisePoint;
    }

    /**
     * Allows the paradise point service to be swapped after onCreate; the other services have no
     * setter.
     */
    public void setServiceParadisePoint(I_ParadisePoint serviceParadisePoint) {
        this.serviceParadisePoint = serviceParadisePoint;
    }
}
