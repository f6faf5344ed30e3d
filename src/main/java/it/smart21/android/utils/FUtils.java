/*
 * A static toolbox for the app: shared constants (activity request and result codes, intent extra
 * keys, file names, tab tags, notification fields) and helpers that mostly read or write state on
 * the MyApplication object or in a private SharedPreferences file named after this class. Push
 * registration is the main stateful flow: getRegistrationId reads the stored id and checks it
 * against the app versionCode, may store it as the old id and returns an empty string, and sends
 * any stored old id to unregisterDevice; registerDevice and unregisterUser build on that result.
 * Login state is kept twice, in memory on MyApplication and in a file through StorageUtils, and
 * setLoggedUser and logoutUser update both. The rest are independent helpers for dates, location
 * fallbacks, camera and gallery files, intents, toasts, error texts, chat and an
 * email-verification HTTP request.
 */
package it.smart21.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardManager;
import it.smart21.android.calendar.Event;
import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import it.smart21.android.model.RegisterDeviceDAO;
import it.smart21.android.model.User;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;
import org.chat21.android.ui.ChatUI;
import org.chat21.android.utils.StringUtils;
import org.json.JSONException;

public class FUtils {

	
    /**
     * Log tag for every Log call in this class.
     */
    private final static String TAG = "FUtils";
    
    /**
     * Encoding used when URL-encoding the username in sendEmailVerification.
     */
    public final static String charset = "UTF-8";
    
    // il parametro REQUEST CODE lo uso per riconoscere l'activity chiamata
    public final static int ENTER_APP_REQUEST = 0;
    /**
     * Request codes for startActivityForResult and result codes for setResult share this one
     * namespace, so a new value must not collide with any value below.
     */
    public final static int USER_LOGIN_REQUEST = 1;
    public final static int USER_REGISTATION_REQUEST = 2;
    public final static int USER_SETTINGS_REQUEST = 3;
    public final static int VIEW_PRODUCTS_REQUEST = 4;
    public final static int TAKE_PHOTO_REQUEST = 5;
    public final static int SELECT_PHOTO_REQUEST = 6;
	public final static int CHOOSE_A_SHOP_REQUEST = 7;
	public final static int FIND_A_SHOP_REQUEST = 8;
	public final static int ADD_A_SHOP_REQUEST = 9;
	public final static int USER_LOGIN_OK = 10;
	public final static int USER_FACEBOOK_REGISTATION_REQUEST = 11;
	public final static int USER_ACCESS_DONE_REQUEST = 12;
	public final static int USER_ACCESS_OK = 13;
	public final static int USER_REGISTRATION_OK = 20;
	public final static int USER_LOGOUT_OK = 30;
	public final static int VIEW_CONTENTS_COMPLETED = 40;
	public final static int ADD_A_NEW_ITEM_REQUEST = 50;
	public final static int SELECT_A_FACEBOOK_PAGE_REQUEST = 60;
	public final static int SELECT_A_LOCATION_REQUEST = 70;
	public final static int REPORT_A_ABUSE_REQUEST = 80;
	public final static int DAY_EVENTS_REQUEST = 90;
	public final static int ADD_NEW_EVENT_REQUEST = 100;
	public final static int EVENTS_UPDATED = 110;
	public final static int EVENT_DETAILS_REQUEST = 120;
	public final static int EDIT_PROFILE_REQUEST = 130;
	public final static int PARKING_AVAILABILITY_REQUEST = 200;
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Preference keys for push registration. The stored id is valid only while the stored app
	 * version equals the current versionCode, and a replaced id is kept under the old-id key until
	 * it is sent for unregistration.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_OLD_REG_ID = "old_registration_id";
    
    public static final String TAG_TAB_CART = "TAB_CART";
    public static final String TAG_TAB_LIST_SHOP = "TAB_LIST_SHOP";
    public static final String TAG_TAB_POIS = "TAB_POIS";
    
    public static final String TAG_TAB_POI = "TAB_POI";
    public static final String TAG_TAB_ADD = "TAB_ADD";
    public static final String TAG_TAB_MENU_APPLICATION = "TAB_MENU_APPLICATION";
    
    public static final String TAG_TAB_HOME = "TAB_HOME";
    public static final String TAG_TAB_SEARCH = "TAB_SEARCH";
    public static final String TAG_TAB_CONTENTS = "TAB_CONTENTS";
    public static final String TAG_TAB_NOTIFICATIONS = "TAB_NOTIFICATIONS";
    public static final String TAG_TAB_CHAT = "TAB_CHAT";
    public static final String TAG_TAB_CALENDAR = "TAB_CALENDAR";
    public static final String TAG_TAB_USERS = "TAB_USERS";
    public static final String TAG_TAB_WEBURL = "TAB_WEBURL";
    
    public static final String VIEW_FOR = "ViewFor";
    public static final String VIEW_FOR_ALERT= "Alert";
	public static final String VIEW_FOR_GENERIC_WEB_URL = "GenericWebUrl";
    public static final String VIEW_FOR_PRODUCT_DETAIL = "ProductDetail";
    
    public static final String NOTIFICATION_BUNDLE_EXTRAS = "notification_bundle_extras";
	public static final String NOTIFICATION_PRESENT = "NotificationPresent";
	public static final String NOTIFICATION_TYPE = "Type";
	public static final String NOTIFICATION_TYPE_CHAT = "chat";
	public static final String NOTIFICATION_TYPE_ALARM = "alarm";
	public static final String NOTIFICATION_TYPE_LIKE = "like_msg";
	public static final String NOTIFICATION_TYPE_ALERT = "alert";
	public static final String NOTIFICATION_URI = "cURI";
	public static final String NOTIFICATION_TYPE_URI = "uri";
    public static final String NOTIFICATION_REF_ID = "RefId";
    public static final String NOTIFICATION_FROM = "From";
    public static final String NOTIFICATION_MESSAGE = "Message";
    public static final String NOTIFICATION_JSON = "json";
    
    public static final String PARENT_CATEGORY = "PARENT_CATEGORY";
    public static final String EVENT = "Event";
    public static final String POI = "Poi";
    public static final String USER = "User";
    public static final String CONTENT = "Content";
    public static final String POI_SELECTED = "PoiSelected";
    public static final String POI_FIND_BY_NAME = "PoiFindByName";
    public static final String FACEBOOK_PAGE_SELECTED = "FacebookPageSelected";
    public static final String IMAGE_URI = "ImageUri";
    public static final String IMAGE_URL = "ImageUrl";
    public static final String USER_EMAIL = "Email";
    public static final String USER_USERNAME = "Username";
    public static final String USER_FULLNAME = "Fullname";
    public static final String USER_FACEBOOK_ID = "UserFacebookId";
    
    public static final String CHILDREN_CATEGORIES = "ChildrenCategories";
    public static final String CATEGORY_ID = "CategoryId";
    public static final String CATEGORY_PARENT_ID = "CategoryParentId";
    public static final String CATEGORY_PARENT_LABEL = "CategoryParentLabel";
    /**
     * A bare slash stands for the root category that holds all the others, paired with the label
     * below.
     */
    public static final String CATEGORY_ALL_ID = "/";
    public static final String CATEGORY_ALL_LABEL = "Tutto";
	public static final String EVENT_ID = "EventId";
    public static final String EVENTS = "Events";
    public static final String CONTENTS_LIST = "ContentsList";
    public static final String CONTENT_ID = "ContentId";
    public static final String CONTENT_IMAGE_HEIGHT = "ContentImageHeight";
    public static final String CONTENT_IMAGE_WIDTH = "ContentImageWidth";
    
    public static final String SHOP_NAME = "PoiName";
    public static final String SHOP_ID = "PoiId";
    
    public static final String LOADER_PARAMS = "LoaderParams";
    public static final String LOADER_ID = "LoaderId";
    
    
    public static final String JPEG_PHOTO_PREFIX = "photo";
    public static final String JPEG_PHOTO_SUFFIX = ".jpg";
    
    public static final String USER_ASKING = "UserAsking";
    public static final String WEBVIEW_URL = "Url";
    /**
     * File names passed to StorageUtils. setLoggedUser writes the user.logged file, and logoutUser
     * deletes it together with the events list file.
     */
    public static final String FILENAME_CONNECTIONS_CONTROLL = "connections.controll";
    public static final String FILENAME_UPLOADS_LIST = "uploads.pendant";
    public static final String FILENAME_CATEGORIES_TREE = "categories.tree";
    public static final String FILENAME_EVENTS_LIST = "eventsList";
    public static final String FILENAME_USER_LOGGED = "user.logged";
    public static final String ACTIVITY_TITLE = "ActivityTitle";
    public static final String ALERT_MESSAGE = "AlertMessage";
    public static final String FIRST_TIME = "FirstTime";
    
    //Abuse
    public static final String ABUSE_OBJECT_ID = "objectId";
    public static final String ABUSE_ABUSE_TYPE = "abuseType";
    public static final String ABUSE_OBJECT_TYPE = "objectType";
    public static final String ABUSE_OBJECT_TYPE_COMMENT = "Comment";
    public static final String ABUSE_OBJECT_TYPE_NOTIFICATION = "Notification";
    public static final String ABUSE_OBJECT_TYPE_FEEDBACK = "Feedback";
    public static final String ABUSE_OBJECT_TYPE_PRODUCT = "Product";
    public static final String ABUSE_TEXT = "text";
    
    
    public static final int MENU_COMMENT_REPORT_ID = 10;
	public static final int MENU_COMMENT_COPY_ID = 20;
	public static final int MENU_COMMENT_DELETE_ID = 30;
	
	/**
	 * The visibility levels are ints, while the two String constants among them are only key names
	 * that go with the SEARCH_ONLY and WIZARD_ONLY levels.
	 */
	public static final int CATEGORY_VISIBILITY_DELETED = -100;
	public static final int CATEGORY_VISIBILITY_DISABLED = -1;
	public static final String CATEGORY_VISIBILITY_SEARCH = "CATEGORY_VISIBILITY_SEARCH";
	public static final int CATEGORY_VISIBILITY_SEARCH_ONLY = 10;
	public static final String CATEGORY_VISIBILITY_WIZARD = "CATEGORY_VISIBILITY_WIZARD";
	public static final int CATEGORY_VISIBILITY_WIZARD_ONLY = 20;
	public static final int CATEGORY_VISIBILITY_ALL = 30;
    
    
    /**
     * A missing FIRST_TIME key defaults to "Yes", so the method returns true until some other
     * value has been stored under that key.
     */
    public static boolean isFirstTimeInTheApplication(Context myContext) {
    	boolean isFirstTime = false;
    	String value = getStringFromSharedPreferences(FUtils.FIRST_TIME, "Yes", myContext);
    	if (value.equals("Yes")) {
    		isFirstTime = true;
    	}
    	return isFirstTime;
    }
    
    /**
     * The temporary Content holding the chosen category is stored on the application object, where
     * it outlives this activity, and the category's otype is what WizardManager receives when it
     * is built and started.
     */
    public static void startWizard(Category categoryObject, Activity myActivityContext) {
    	Log.d(TAG, "startWizard");
    	Content tempContent = new Content();
		tempContent.setCategoryObject(categoryObject);
		
		MyApplication myapp = (MyApplication) myActivityContext.getApplicationContext();
		myapp.setTempContent(tempContent);
		
		String otype = categoryObject.getOtype();
		WizardManager wizardManager = new WizardManager(myActivityContext, otype);
		wizardManager.start();
    }
    
    public static String textReplaceLink( String originalText ) {
    	
    	// sostituisce ogni [http://link|label] con un tag <a>
    	String regex = "\\[http://[^\\]]*\\]";
    	String whatRemainsToSearchAfterParse = originalText;
    	
    	Pattern pattern = Pattern.compile(regex);
       
    	boolean find_next_link=true;
    	
    	while (find_next_link) {
    		Matcher matcher = pattern.matcher(whatRemainsToSearchAfterParse);
    		if(matcher.find()){
    			System.out.println("match is:" + matcher.group());
    			String link_string = buildLinkFromMatch(matcher.group());
    			// replaceFirst reads '$' and '\' in its replacement as group references and
    			// escapes, so the link is quoted to be inserted literally.
    			whatRemainsToSearchAfterParse = matcher.replaceFirst(Matcher.quoteReplacement(link_string));
    			System.out.println("result: " + whatRemainsToSearchAfterParse);
    		}else{
    			find_next_link=false;
    		}
    		
    	}
    	
    	Log.d(TAG, "textReplaceLink - result: " + whatRemainsToSearchAfterParse);
    	return whatRemainsToSearchAfterParse; 
    }
    
    static String buildLinkFromMatch(String match){
    	String regex = "\\[(http://[^\\]|]*)[|]*([^\\]|]*)\\]";
    	Pattern pattern = Pattern.compile(regex);
    	Matcher matcher = pattern.matcher(match);
    	String result = "";
    	
    	if(matcher.matches()){
    		String http_link = matcher.group(1);
    		result = "<a href='" + http_link + "'>" +
    					(matcher.group(2).isEmpty()?http_link:matcher.group(2))
    				+ "</a>";
    	}
    	return result;
    }
    
    /**
     * All four preference helpers use the same private preferences file named after this class, so
     * their keys share one namespace.
     */
    public static String getStringFromSharedPreferences(String key, String defValue, Context context) {
    	String value = "";
    	SharedPreferences prefs = context.getSharedPreferences(FUtils.class.getSimpleName(), Context.MODE_PRIVATE);
        String svalue = prefs.getString(key, defValue);
        value = svalue;
        return value;
    }
    
    /**
     * commit writes synchronously and blocks the calling thread until the data is on disk.
     */
    public static void setStringInSharedPreferences(String key, String value,Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(
    			FUtils.class.getSimpleName(),
    			Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString(key, value);
        editor.commit();
    }
    
    public static int getIntFromSharedPreferences(String key, int defValue, Context context) {
    	int value = 0;
    	SharedPreferences prefs = context.getSharedPreferences(FUtils.class.getSimpleName(), Context.MODE_PRIVATE);
    	value = prefs.getInt(key, defValue);
        return value;
    }
    
    public static void setIntInSharedPreferences(String key, int value,Context context) {
    	SharedPreferences prefs = context.getSharedPreferences(FUtils.class.getSimpleName(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putInt(key, value);
        editor.commit();
    }
    
    /**
     * getRingtone can return null when no ringtone resolves; the resulting exception is caught and
     * only printed, so the caller never sees it.
     */
    public static void playSoundNotification(Context context){
    	try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * getRegistrationId returns an empty string when no id is stored or the app version has
     * changed. In that case nothing is registered here. Otherwise the id is sent together with the
     * logged user when there is one, or on its own as a device registration.
     */
    public static void registerDevice(Context context) {
        //verifica Registration ID
        String regId = getRegistrationId(context);
        Log.d(TAG, "Register device - regId = " + regId);
        //registra il dispositivo sul server
        if (!regId.isEmpty()) {
            RegisterDeviceDAO loaderRegister = new RegisterDeviceDAO(context);
            User userLogged = getUserLogged(context);
            if (userLogged != null) {
            	Log.d(TAG, "Registrazione del dispositivo + utente loggato");
            	Log.d(TAG, "regId = " + regId);
            	loaderRegister.registrationUser(regId, userLogged);
            }else{
            	Log.d(TAG, "Registrazione del dispositivo soltanto");
            	loaderRegister.registrationDevice(regId);
            }
        }
    }
    
    /**
     * The logged user may be null here and is passed to the DAO unchanged.
     */
    public static void unregisterDevice(String oldRegId, Context context) {
        Log.d(TAG, "unregisterDevice - regId = " + oldRegId);
        if (!oldRegId.isEmpty()) {
            RegisterDeviceDAO loaderRegister = new RegisterDeviceDAO(context);
            User userLogged = getUserLogged(context);
            Log.d(TAG, "unregisterDevice + utente loggato");
            loaderRegister.unregistrationDevice(oldRegId, userLogged);
        }
    }
    
    /**
     * getRegistrationId may itself trigger an unregisterDevice call for a stored old id before
     * this user unregistration runs. Nothing is sent when no user is logged in.
     */
    public static void unregisterUser(Context myContext) {
    	Log.d(TAG, "Unregister User");
		String regId = getRegistrationId(myContext);
        RegisterDeviceDAO loaderUnregister = new RegisterDeviceDAO(myContext);
		User userLogged = getUserLogged(myContext);
		if(userLogged != null){
			Log.d(TAG, "Unregister utente loggato");
			loaderUnregister.unregistrationUser(regId,userLogged);
		}
	}
    
    /**
     * Each call with a stored old id passes it to unregisterDevice, whether the id was stored just
     * now or on an earlier call. The current id is returned only when it exists and its stored app
     * version matches.
     */
    public static String getRegistrationId(Context context) {
        String registrationId = getStringFromSharedPreferences(PROPERTY_REG_ID, "", context);
        
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // controllo la versione di registrazione con quella dell applicazione
        int registeredVersion = getIntFromSharedPreferences(PROPERTY_APP_VERSION, Integer.MIN_VALUE, context);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            setStringInSharedPreferences(PROPERTY_OLD_REG_ID, registrationId, context);
            registrationId = "";
        }
        
        String oldRegId = getStringFromSharedPreferences(PROPERTY_OLD_REG_ID, "", context);
        if (!oldRegId.isEmpty()) {
            // unregistra questa vecchia versione
            FUtils.unregisterDevice(oldRegId, context);
        }
        
        return registrationId;
    }
    
    /**
     * Looking up the app's own package should always succeed, so NameNotFoundException is rethrown
     * unchecked rather than declared.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    public static String getAppVersionName(Context myContext) {
		String versionName=null;
		try {
			PackageInfo pack = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), 0);
			versionName = pack.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
		return versionName;
	}
    
	/**
	 * Returns only the language code, such as "it", while getLocale returns the full form with
	 * country, such as "it_IT".
	 */
	public static String getLanguage() {
    	Locale locale = Locale.getDefault();
    	String language = locale.getLanguage();
    	Log.d(TAG, "Language: "+ language);
    	return language;
    }
	
	public static String getLocale() {
    	Locale locale = Locale.getDefault();
    	Log.d(TAG, "Locale: " + locale.toString());
    	return locale.toString();
	}

    /**
     * A null active network, which means no network at all, gives false. Connecting counts as
     * connected.
     */
    public static boolean isConnected(Context myContext) {
		boolean result= false;
		ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		 boolean isConnected = activeNetwork != null &&
		                      activeNetwork.isConnectedOrConnecting();
		 result = isConnected;
		return result;
	}
    
    /**
     * Any exception from the LocationManager, such as an unknown provider name, is swallowed and
     * reported as a disabled provider.
     */
    public static boolean checkProviderEnabled(LocationManager lm, String provider, Context myContext) {
    		boolean provider_enabled= false;
    		try {
    			provider_enabled= lm.isProviderEnabled(provider);
    		} catch (Exception e) {
    		}
    		return provider_enabled;
	}
    
    /**
     * Never returns null. Without a known location it returns a Location at latitude 0, longitude
     * 0 with provider "currentLocation", so callers cannot tell that fallback from a real fix at
     * that point.
     */
    public static Location getCurrentLocation(Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		Location currentLocation = myapp.getCurrentLocation();
		if (currentLocation == null) {
			currentLocation = new Location("currentLocation");
			currentLocation.setLatitude(0);
			currentLocation.setLongitude(0);
		}
    	return currentLocation;
    }
    
    public static Location getSearchLocation(Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	return myapp.getSearchLocation();
    }
    
    /**
     * A null or empty stored name is replaced with the localized "location not present" string.
     * getCurrentCity below does the same.
     */
    public static String getSearchLocationName(Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	String noLocation = myContext.getResources().getString(R.string.location_name_not_present);
		String searchLocationName = noLocation;
    	if (myapp.getSearchLocationName() != null 
    			&& !myapp.getSearchLocationName().equals("")) {
    		searchLocationName = myapp.getSearchLocationName();
    	}
    	return searchLocationName;
    }
    
    public static String getCurrentCity(Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	String noLocation = myContext.getResources().getString(R.string.location_name_not_present);
    	String currentCity = noLocation;
    	if (myapp.getCurrentCity() != null 
    			&& !myapp.getCurrentCity().equals("")) {
    		currentCity = myapp.getCurrentCity();
    	}
    	return currentCity;
    }
	
    /**
     * A new formatter on each call means no SimpleDateFormat instance is shared between threads. A
     * text that does not fit the template makes parse throw ParseException, passed on as
     * Exception.
     */
    public static Date convertStringToDate(String dataString, String template, Locale locale) throws Exception {
    	SimpleDateFormat sdf = new SimpleDateFormat(template, locale);
    	Date date = sdf.parse(dataString);
    	Log.d(TAG,"Data: " + date);
    	return date;
    }
    
    public static String convertDateToString(Date date, String template, Locale locale) {
    	SimpleDateFormat sdf = new SimpleDateFormat(template, locale);
		return sdf.format(date);
    }
    
    /**
     * minResolution is the DateUtils granularity in milliseconds (for example MINUTE_IN_MILLIS);
     * spans shorter than it are reported as "0 minutes ago" or the like.
     */
    public static String elapsedTime(Date date, long minResolution) {
		long dataTime = date.getTime();
		long nowTime = new Date().getTime();
		return (String)DateUtils.getRelativeTimeSpanString(dataTime, nowTime, minResolution);
	}
    
	/**
	 * Minutes and hours are the remainders left after whole hours and days. Example: 93,780,000 ms
	 * gives 1563 minutes % 60 = 3, 26 hours % 24 = 2 and 1 day, formatted as 1, "02", "03". A zero
	 * difference gives 0 days and "00" "00", and a negative one gives the expired label.
	 */
	public static String dateDifference(Date startDate, Date endDate, Context context) {
		// calcola la data e l'ora restanti a eventualita di offerta
		String result = null;
		//milliseconds
		long different = endDate.getTime() - startDate.getTime();
		if (different >= 0) {
			long diffMinutes = different / (60 * 1000) % 60;
			long diffHours = different / (60 * 60 * 1000) % 24;
			long diffDays = different / (24 * 60 * 60 * 1000);
			result = String.format(context.getResources().getString(R.string.remaining_time), 
					diffDays, String.format("%02d", diffHours), String.format("%02d", diffMinutes));
		} else {
			result = context.getResources().getString(R.string.expired_label);
		}
		return result;
	}
	
	/**
	 * FEATURE_CAMERA reports a camera facing away from the screen, so a device with only a front
	 * camera returns false.
	 */
	public static boolean hasDeviceCamera(Context myContext){
		boolean hasCamera;
		if (myContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
		    // this device has a camera
			hasCamera = true;
			Log.d(TAG, "Current device have camera System Feature");
		} else {
		    // no camera on this device
			hasCamera = false;
			Log.d(TAG, "Current device don't have camera System Feature");
		}
		return hasCamera;
	}
	
	/**
	 * True when at least one activity can handle the bare action with no data, as a default match.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * Method for help's user to provide information about where to store the photo
	 * @return
	 * @throws IOException
	 */
	public static File createImageFile(Context myContex) throws IOException {
		// The file name is "photo_", a yyyyMMdd_HHmmss timestamp and an underscore, then random
		// digits added by createTempFile, then ".jpg". The random part keeps two photos taken in
		// the same second from colliding.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		String imageFileName = JPEG_PHOTO_PREFIX + "_" + timeStamp + "_";
	    return File.createTempFile(imageFileName, JPEG_PHOTO_SUFFIX, getAlbumStorageDir(myContex));
	}
	
	/**
	 * insertImage stores the bitmap in the MediaStore under the title "Title", and the string it
	 * returns is parsed into the URI.
	 */
	public static Uri getImageUri(Context inContext, Bitmap inImage) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}
	
	public static String getAlbumName(Context myContex){
		return myContex.getString(R.string.album_name);
	}
	
	/**
	 * Return the path of the application photo library
	 * @return path of photo library
	 */
	public static File getAlbumStorageDir(Context myContext) {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getAlbumName(myContext));
        // mkdirs also returns false when the directory already exists, so this log line does not
        // by itself mean failure; the File is returned either way.
        if (!file.mkdirs()) {
            Log.d(TAG, "Directory not created");
        }
        return file;
    }
	
	/**
	 * The media scanner broadcast makes the system index the file so it appears in gallery apps.
	 */
	public static void galleryAddPic(Uri selectedImageUri, Context myContext) throws Exception {
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    mediaScanIntent.setData(selectedImageUri);
	    myContext.sendBroadcast(mediaScanIntent);
	}
	
	/**
	 * The user is set in memory first, and the return value only reflects whether the copy on disk
	 * was written.
	 */
	public static boolean setLoggedUser(User user, Context context){
		Log.d(TAG, "Login utente!");
		MyApplication myApp = (MyApplication)context.getApplicationContext();
		myApp.setUserLogged(user);
		
		// Salvo l'utente loggato in memoria
		return StorageUtils.saveObjectToFile(FUtils.FILENAME_USER_LOGGED, user, context);
	}
	
	public static User getUserLogged(Context myContext){
		MyApplication myApp = (MyApplication)myContext.getApplicationContext();
		return myApp.getUserLogged();
	}
	
	/**
	 * Clears the user in memory and on disk, then empties the cached events list and deletes its
	 * file. Only the result of deleting the events file is returned; the result of deleting the
	 * user file is not used.
	 */
	public static Boolean logoutUser(Context context){
		Log.d(TAG, "Logout utente!");
		
		// Cancello l'utente loggato dalla memoria
		MyApplication myApp = (MyApplication)context.getApplicationContext();
		myApp.setUserLogged(null);
		
		//cancello il file utente dal disco
		StorageUtils.deleteObject(FUtils.FILENAME_USER_LOGGED, context);
		
		//resetto gli eventi in MyApplication
		ArrayList<Event> eventsList = new ArrayList<Event>();
		((MyApplication) context.getApplicationContext()).setEvents(eventsList);
		
		//cancello il file eventi dal disco
		return StorageUtils.deleteObject(FUtils.FILENAME_EVENTS_LIST, context);
	}
	
	/**
	 * Checks only the in-memory user on MyApplication, not the file written by setLoggedUser.
	 */
	public static Boolean isUserLogged(Context context){
		// controllo se l'utente e' loggato
		MyApplication myApp = (MyApplication)context.getApplicationContext();
		Boolean loggedIn = null;
		if (myApp.getUserLogged() != null) {
			Log.d(TAG, "Utente già loggato!!");
			loggedIn = true;
		} else {
			Log.d(TAG, "Utente non loggato!!");
			loggedIn = false;
		}

		return loggedIn;
	}
	
	public static void openUrlInBrowser(String url, Context myContext) {
		String fullUrl = url;
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			fullUrl = "http://" + url;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
		browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myContext.startActivity(browserIntent);
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in; no call is placed. Any failure to
	 * start it, such as no dialer app, shows a short toast.
	 */
	public static void callPhoneNumber(String phoneNumber, Context myContext) {
		try {
			String telUrl = phoneNumber;
			if (!phoneNumber.startsWith("tel:"))
				telUrl = "tel:" + phoneNumber;
			Intent intent;
			intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl));

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			myContext.startActivity(intent);
		} catch (Exception e) {
			String message = "No telefono!"; 
			//TODO - tradurre la stringa
			printMessage(myContext, message, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * ACTION_SENDTO with a mailto: URI keeps the chooser to apps that handle email addresses.
	 */
	public static void sendEmail(String email, Activity myActivity) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setType("plain/text");
		intent.setData(Uri.parse("mailto:" + email));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		myActivity.startActivity(Intent.createChooser(intent, myActivity.getString(R.string.lbl_chooser_email)));
	}
    
    /**
     * Metodo di comodo per la visualizzazione dei messaggi informativi sullo schermo
     * @param context - contesto
     * @param message - messaggio da visualizzare
     * @param duration - intervallo di visualizzazione. CFR tipo Toast
     */
	public static void printMessage(Context context, String message, int duration) {
		Toast toast = Toast.makeText(context, message, duration);
		// The toast is anchored at the top of the screen and moved 25 px right and 400 px down.
		toast.setGravity(Gravity.TOP, 25, 400);
		toast.show();
	}
	
	/**
	 * Metodo di comodo per la visualizzazione relativi ai messaggi di errore
	 * @param context
	 * @param e - errore di eccezzione
	 */
	public static void printError(Context context, Exception e){
		// FileNotFoundException and MalformedURLException are both IOException subclasses, so they
		// must be tested before IOException or they would get the generic IO message.
		String message;
		if (e instanceof MalformedURLException) {
			message = context.getResources().getString(R.string.message_malformed_url_exception);
		} else if (e instanceof JSONException) {
			message = context.getResources().getString(R.string.message_json_exception);
		} else if (e instanceof FileNotFoundException) {
			message = context.getResources().getString(R.string.message_file_not_found_exception);
		} else if (e instanceof IOException) {
			message = context.getResources().getString(R.string.message_io_exception);
		} else {
			message = context.getResources().getString(R.string.message_generic_exception);
		}
		printMessage(context, message,Toast.LENGTH_SHORT);
	}
	
	/**
	 * Same mapping as printError plus a case for MyException, returning the text instead of
	 * showing it. The same order rule applies to the IOException subclasses.
	 */
	public static String getErrorMessage(Exception e, Context context){
		String message = null;
		if (e instanceof MalformedURLException) {
			message = context.getResources().getString(R.string.message_malformed_url_exception);
		} else if (e instanceof JSONException) {
			message = context.getResources().getString(R.string.message_json_exception);
		} else if (e instanceof FileNotFoundException) {
			message = context.getResources().getString(R.string.message_file_not_found_exception);
		}  else if (e instanceof IOException) {
			message = context.getResources().getString(R.string.message_io_exception);
		} else if (e instanceof MyException) {
			message = context.getResources().getString(R.string.message_http_response_error_exception);
		} else{
			message = context.getResources().getString(R.string.message_generic_exception);
		}
		return message;
	}
	
	
	/**
	 * Builds host + partial path + "/" + username + "/photo". The username is inserted as given,
	 * with no URL encoding.
	 */
	public static String getPathUserPhoto(String username, Context myContext){
		String host = ServiceUtil.serviceHost(myContext);
		String image = ServiceUtil.servicePartialUrl("service_image_user", myContext);
		return String.format("%s%s/%s/photo", host, image, username);
	}
	
	/**
	 * Return the update status of One tab
	 * @param myContext -context instance
	 * @return true or false
	 */
	public static boolean isTabHomeUpdated(Context myContext){
		MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		return myapp.isTabHomeUpdated();
	}
	
	/**
	 * Each tab's "updated" flag lives on MyApplication, so every activity in the process sees the
	 * same value until it is set again. The getter and setter pairs below all follow this pattern.
	 */
	public static void setTabHomeUpdated(boolean reload, Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		myapp.setTabHomeUpdated(reload);
    }
	
	 /**
     * Return the update status of Two tab
     * @param myContext - context instance
     * @return true or false
     */
    public static boolean isTabSearchUpdated(Context myContext){
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	return myapp.isTabSearchUpdated();
    }
    
    public static void setTabSearchUpdated(boolean reload, Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		myapp.setTabSearchUpdated(reload);
    }
	
	 /**
     * Return the update status of Three tab
     * @param myContext - context instance
     * @return true or false
     */
    public static boolean isTabAddUpdated(Context myContext){
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	return myapp.isTabAddUpdated();
    }
    
    public static void setTabAddUpdated(boolean reload, Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		myapp.setTabAddUpdated(reload);
    }
    
    /**
     * Return the update status of Four tab
     * @param myContext -context instance
     * @return true or false
     */
    public static boolean isTabCartUpdated(Context myContext){
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	return myapp.isTabCartUpdated();
    }
    
    public static void setTabCartUpdated(boolean reload, Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		myapp.setTabCartUpdated(reload);
    }
    
    /**
     * Return the update status of Five tab
     * @param myContext - context instance
     * @return true or false
     */
    public static boolean isTabNotificationsUpdated(Context myContext){
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	return myapp.isTabNotificationsUpdated();
    }
    
    public static void setTabNotificationsUpdated(boolean reload, Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		myapp.setTabNotificationsUpdated(reload);
    }
	
	 /**
     * Return the update status of Six tab
     * @param myContext - context instance
     * @return true or false
     */
    public static boolean isTabChatUpdated(Context myContext){
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	return myapp.isTabChatUpdated();
    }
    
    public static void setTabChatUpdated(boolean reload, Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		myapp.setTabChatUpdated(reload);
    }
	
	 /**
     * Return the update status of Seven tab
     * @param myContext -context instance
     * @return true or false
     */
    public static boolean isTabCalendarUpdated(Context myContext){
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	return myapp.isTabCalendarUpdated();
    }
    
    public static void setTabCalendarUpdated(boolean reload, Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		myapp.setTabCalendarUpdated(reload);
    }
    
    /**
     * Return the update status of the menu application tab
     * @param myContext -context instance
     * @return true or false
     */
    public static boolean isTabMenuApplicationUpdated(Context myContext){
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	return myapp.isTabMenuApplicationUpdated();
    }
    
    public static void setTabMenuApplicationUpdated(boolean reload, Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
		myapp.setTabMenuApplicationUpdated(reload);
    }
    
    /**
     * The cart flag is kept apart from the cart tab flag above, and each has its own getter and
     * setter on MyApplication.
     */
    public static boolean isCartUpdated(Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	return myapp.isCartUpdated();
    }
    
    public static void setCartUpdated(boolean state, Context myContext) {
    	MyApplication myapp = (MyApplication) myContext.getApplicationContext();
    	myapp.setCartUpdated(state);
    }
    
    public static boolean isEmailValid(String email)
    {
    	boolean isValid = false;
    	String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
    	CharSequence inputStr = email;
    	Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
    	Matcher matcher = pattern.matcher(inputStr);
    	if(matcher.matches())
    	{
    	isValid = true;
    	}
    	return isValid;
    }
    
    /**
     * The context is cast straight to MyApplication, so the caller must pass the application
     * context and not an activity. The loop does not stop at the first hit, so with duplicate ids
     * the last match wins. Null is returned when nothing matches.
     */
    public static Category getCategoryById(Context context, String categoryId) {
    	Log.d(TAG , "getCategoryById");
    	List<Category> categories = ((MyApplication) context).getCategoriesTree().getCategories();
		Category category = null;
		for (Category currentCategory: categories) {
			if (currentCategory.getId().compareTo(categoryId) == 0) {
				category = currentCategory;
			}
		}
		return category;
    }
    
    public static boolean isValidString(String string) {
    	boolean isValid = false;
    	if (string != null && !string.isEmpty()) {
    		isValid = true;
    	}
    	return isValid;
    }
    
    /**
     * The context must be the application object itself. Both a signed-in Firebase user and a
     * logged app user are required: the id comes from Firebase, and name, email and photo come
     * from the app user.
     */
    public static IChatUser getCurrentChatUser(Context context) {
    	MyApplication application = (MyApplication) context;
    	User smart21User = application.getUserLogged();
    	IChatUser chatSender = new ChatUser();
    	
    	chatSender.setId(FirebaseAuth.getInstance().getCurrentUser().getUid());
    	chatSender.setFullName(smart21User.getFullName());
    	chatSender.setEmail(smart21User.getEmail());
    	chatSender.setProfilePictureUrl(smart21User.getPhoto());
    	return chatSender;
    }
    
    /**
     * ChatManager.start must run before the UI opens a conversation. Only the first contact is
     * used, and an empty list or any other failure is only logged.
     */
    public static void startChatWithSupport(Context context, IChatUser currentUser, List<IChatUser> contacts) {
    	Log.i(TAG, "startChat");
		try {
			ChatManager.start(context, currentUser);
			ChatUI.getInstance().openConversationMessagesActivity(contacts.get(0));
		} catch (Exception e) {
			Log.e(TAG, "cannot start chat. ");
		}
    }
    
    /**
     * start runs once, before the loop, and the same text and metadata are then sent to each
     * contact in list order. An empty list sends nothing.
     */
    public static void sendChatMessage(Context context, IChatUser currentUser, List<IChatUser> contacts, String message, Map<String,Object> metadata) {
    	Log.i(TAG, "sendChatMessage");
    	// The metadata tag the conversation with each contact (e.g. its "Content").
    	ChatManager.start(context, currentUser);
    	for (IChatUser contact : contacts) {
    		ChatManager.getInstance().sendTextMessage(contact, message, metadata);
    	}
    }
    
    public static void sendEmailVerification(final Context context, final User user) {
    	Log.i(TAG, "sendEmailVerification");
    	// The request runs off the main thread through AsyncTask. The result string goes only to
    	// onPostExecute, which logs it, so callers get no feedback.
    	AsyncTask<Object, Void, String> emailVerificationRequest = new AsyncTask<Object, Void, String>() {
			@Override
		    protected String doInBackground(Object... params) {
		    	String response = null;
		        HttpURLConnection urlConnection = null;
		        BufferedReader reader = null;
		        try {
		        	// costruisco l'url del servizio
		        	String username = user.getUsername();
		        	String serviceUrl = ServiceUtil.serviceUrl("service_send_email_verification", context);
		        	username = URLEncoder.encode(username, FUtils.charset);
		        	// The encoded username is appended straight onto the service URL returned by
		        	// ServiceUtil.
		        	serviceUrl += "username=" + username;
		        	Log.i(TAG, "serviceUrl == " + serviceUrl);
		        	
					URL url = new URL(serviceUrl);
		            urlConnection = (HttpURLConnection) url.openConnection();
		            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// setto l'autenticazione
		            if (StringUtils.isValid(user.getBasicAuth())) {
		            	urlConnection.setRequestProperty("Authorization", "Basic " + user.getBasicAuth());
		            }
		            // Only connecting is limited to 5 seconds; no read timeout is set.
		            urlConnection.setConnectTimeout(5000);
		            urlConnection.setRequestMethod("GET");
					urlConnection.connect();
					
					int responseCode = urlConnection.getResponseCode();
					// The body is read only for HTTP 200. Any other status, or an exception,
					// leaves the response null.
					if (responseCode == HttpURLConnection.HTTP_OK) {
			        	StringBuilder builder = new StringBuilder();
			            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			            String line;
			            while ((line = reader.readLine()) != null) {
			                builder.append(line + "\n");
			            }
			            response = builder.toString();
					}
					urlConnection.disconnect();
		        } catch (Exception e) {
		        	e.printStackTrace();
		        } finally {
		        	try {
		        		if (reader != null) {
		        			reader.close();
		        		}
					} catch (Exception e) {
						e.printStackTrace();
					}
		        	if (urlConnection != null) {
		        		urlConnection.disconnect();
		        	}
		        }
		    	return response;
		    }
		    
		    @Override
		    protected void onPostExecute(String response) {
		    	Log.i(TAG, "response == " + response);
		    }
		};
		emailVerificationRequest.execute(user);
	}

}
