/*
 * Shows the detail screen for one content item and lets the user act on it. The Content passed in
 * the launching intent is shown first, and its id is reloaded through ContentsSearchByIdLoader;
 * contentsLoaded then swaps in the fresh object and fills each box, and each box hides itself when
 * its data is missing. When the content names a shop, a second async load fills the map and
 * address through shopsLoaded. Like, comments and buy need a logged user; otherwise
 * AccessAppActivity is opened. The options menu offers share, copy link, delete, report and
 * parking, and Facebook sharing keeps a pending action alive across the permission round trip.
 */
package it.smart21.android.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentDeleteDAO;
import it.smart21.android.model.ContentDeleteDelegate;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentsSearchByIdLoader;
import it.smart21.android.model.LikeDAO;
import it.smart21.android.model.LikeLoaderDelegate;
import it.smart21.android.model.Property;
import it.smart21.android.model.Shop;
import it.smart21.android.model.ShopLoaderDelegate;
import it.smart21.android.model.ShopServiceLoader;
import it.smart21.android.model.ShopsSearchByIdLoader;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.ServiceUtil;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own delegate for three async results: loaded contents, the loaded shop and the
 * outcome of a delete request.
 */
@Deprecated
public class ContentDetailsActivity extends FragmentActivity implements ContentLoaderDelegate, ShopLoaderDelegate, ContentDeleteDelegate {

	/**
	 * Log tag for most messages here; the anonymous listeners log with the same literal instead.
	 */
	private static final String TAG = "ContentDetailsActivity";

	// Boxes
	protected RelativeLayout boxBuy;
	/**
	 * Each box is looked up once in registerViews, and each setBox method switches it between
	 * VISIBLE and GONE based on the current content.
	 */
	protected RelativeLayout boxCreator;
	protected RelativeLayout boxPoi;
	RelativeLayout boxComments;
	RelativeLayout boxContacts;
	RelativeLayout boxDescription;
	RelativeLayout boxImage;
	RelativeLayout boxLike;
	RelativeLayout boxLinks;
	RelativeLayout boxParkingAvailability;
	TableLayout boxPrice;
	RelativeLayout boxRemainingTime;
	RelativeLayout boxTitle;
	RelativeLayout boxValidity;
	// TextViews
	TextView tvBtnComments;
	/**
	 * The text shown in tvBtnLike also acts as the like state: the like listener compares it to
	 * the "like" label to decide which operation to send.
	 */
	TextView tvBtnLike;
	TextView tvContentCreatedBy;
	TextView tvContentCreatedOn;
	TextView tvCreatorLabel;
	protected TextView tvDescription;
	TextView tvDiscount;
	protected TextView tvDiscountLabel;
	TextView tvEmail;
	TextView tvEndPrice;
	TextView tvLikesCount;
	TextView tvParkingAvailability;
	TextView tvPhone;
	TextView tvPoiAddress;
	TextView tvPoiAndDistance;
	TextView tvPoiName;
	TextView tvRemainingTime;
	TextView tvRemainingTimeLabel;
	TextView tvStartPrice;
	TextView tvTitle;
	TextView tvValidity;
	TextView tvValidityLabel;
	// Images
	ImageView ivContent;
	ImageView ivContentCreatedBy;
	ImageView ivPoiMap;
	// ProgressBar
	ProgressBar pbContentImage;
	// Buttons
	protected Button btnBuy;
	
	// Menu Items
	MenuItem menuItemCopyUrl;
	/**
	 * Menu items stay null until onCreateOptionsMenu runs, which is why initMenuContent returns
	 * early while menuItemDelete is null.
	 */
	MenuItem menuItemDelete;
	MenuItem menuItemReport;
	MenuItem menuItemShareWithFacebook;
	MenuItem menuItemParking;
	
	// Classi di appoggio per il Facebook Login
	private CallbackManager callbackManager;					// INTEGRAZIONE CON SDK FACEBOOK
	private ProfileTracker profileTracker;						// INTEGRAZIONE CON SDK FACEBOOK
	/**
	 * Computed once in onCreate, and passed to performPublish as the flag that allows a share
	 * attempt without a Facebook access token.
	 */
	private boolean canPresentShareDialog;						// FACEBOOK - SHARE
	/**
	 * Records a share that must wait for login or publish permission, so the share can resume from
	 * a login or profile callback.
	 */
	private enum PendingAction {									// FACEBOOK - SHARE
		NONE,
		POST_CONTENT
	}
	/**
	 * Bundle key under which pendingAction's name is saved, so a permission round trip survives
	 * the activity being recreated.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "it.smart21.android.activities.contentdetails:PendingAction";
	/**
	 * Reset to NONE by handlePendingAction before each attempt; postContent sets it back to
	 * POST_CONTENT when it still cannot share.
	 */
	private PendingAction pendingAction = PendingAction.NONE;	// FACEBOOK - SHARE
	private ShareDialog shareDialog;							// INTEGRAZIONE CON SDK FACEBOOK
	private static final String PERMISSION = "publish_actions";	// INTEGRAZIONE CON SDK FACEBOOK
	/**
	 * Receives the outcome of ShareApi.share in postContent, and is also registered on shareDialog
	 * in onCreate.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d("ContentDetailsActivity", "shareCallback.Canceled");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("ContentDetailsActivity", "shareCallback.onError");
            Log.d("ContentDetailsActivity", String.format("Error: %s", error.toString()));
            String title = "Error";
            String alertMessage = error.getMessage();
            // A share error is shown to the user in a dialog holding the exception message.
            showResult(title, alertMessage);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
        	Log.d("ContentDetailsActivity", "shareCallback.onSuccess");
            // The notification sound plays only when the result carries a post id; a success
            // without one is logged and nothing else.
            if (result.getPostId() != null) {
                String id = result.getPostId();
                Log.d("ContentDetailsActivity", "Post ID: "+id);
                FUtils.playSoundNotification(ContentDetailsActivity.this);
            }
        }
        
        // Plain OK-only dialog; the null listener means pressing OK just dismisses it.
        private void showResult(String title, String alertMessage) {
			new AlertDialog.Builder(ContentDetailsActivity.this)
					.setTitle(title)
					.setMessage(alertMessage)
					.setPositiveButton("OK", null)
					.show();
		}
    };	
    
	// Loader per il titolo e la description
	ContentsSearchByIdLoader loaderContent = null;		// LOADER per CONTENT
	/**
	 * Built when the activity instance is created, with the activity as its context; its result
	 * listener is attached only later, by initLikeLoader, just before each like or unlike.
	 */
	public LikeDAO loaderLike = new LikeDAO(this);		// LOADER per l'operazione di LIKE su CONTENT
	/**
	 * Assigned in setBoxPoi and cancelled in onStop along with the other loaders.
	 */
	public ShopServiceLoader loaderShop = null;			// LOADER per POI
	
	// Dati relativi al content
	protected Content content = null;					// content visualizzato
	/**
	 * Null until shopsLoaded delivers a result; poiLoaded and the address listener read it.
	 */
	Shop poi = null;									// poi relativo al content
	
	// Like listener
	private LikeLoaderDelegate productLike = new LikeLoaderDelegate() {
	
		// An error message takes priority over status; only status "success" marks the home and
		// notifications tabs as updated, and the count already shown is left unchanged either way.
		public void liked(String status, String error_message)
		{
			Log.d("ContentDetailsActivity", "productLike  ==>  liked");
			if( error_message != null )	{
				Log.d("ContentDetailsActivity", error_message);
			}
			else if( status.equals("success")) {
				Log.d("ContentDetailsActivity", "LIKE prodotto eseguito!");
				// Flags the home and notifications tabs so they know their data has changed since
				// they were shown.
				FUtils.setTabHomeUpdated(true, getApplicationContext());
				FUtils.setTabNotificationsUpdated(true, getApplicationContext());
			}
		}
	};
	
	// Definizione dei listeners
	public View.OnClickListener myCreatorImage_Listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Log.d("ContentDetailsActivity","CreatorImage - OnClick!!");
	    	// Both creator listeners read the username from the current content rather than from
	    	// the view, so they follow any reload.
	    	String username = content.getCreatedBy();
			showUserDetail(username);
	    } 
	};
	public View.OnClickListener myCreatedBy_Listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Log.d("ContentDetailsActivity","CreatedBy - OnClick!!");
	    	String username = content.getCreatedBy();
			showUserDetail(username);
	    } 
	};
	public View.OnClickListener myPhone_Listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Log.d("ContentDetailsActivity","Phone - OnClick!!");
	    	// The number comes from the view tag, which setBoxContacts fills from the "phone"
	    	// property; the visible text is not used.
	    	String phoneNumber = v.getTag().toString();
	    	FUtils.callPhoneNumber(phoneNumber, getApplicationContext());
	    } 
	};
	public View.OnClickListener myEmail_Listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	// Reads the first value of the "email" property again at click time rather than the
	    	// text shown in tvEmail.
	    	String email = content.getProperties().get("email").getValues().get(0);
	    	Log.d("ContentDetailsActivity","Email "+email);
	    	FUtils.sendEmail(email, ContentDetailsActivity.this);
	    } 
	};	
	public View.OnClickListener myShopName_Listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Log.d("ContentDetailsActivity","ShopName - OnClick!!");
	    	String poiId = content.getShop();
			showPoiDetail(poiId);
	    } 
	};
	public View.OnClickListener myShopAddress_Listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Log.d("ContentDetailsActivity","ShopAddress - OnClick!!");
		    // Builds a maps directions query for the URL-encoded formatted address, and needs poi
		    // to have been set by shopsLoaded.
		    String query = "https://maps.google.com/maps?f=d&daddr=" + Uri.encode(poi.getFormatted_address());
		    Intent intetn = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(query));
		    startActivity(intetn);
	    } 
	};
	public View.OnClickListener myBottonLike_listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Log.d("ContentDetailsActivity","myBottonLike_listener ==> Click");
	 		if(FUtils.isUserLogged(getApplicationContext())) {
	 			Log.d("ContentDetailsActivity", "Utente già loggato");
	 			// Compares the label against the "like" string resource: a match means the user
	 			// has not liked yet and sends LIKE, and any other text sends UNLIKE.
	 			String label_button = ((TextView)v).getText().toString();
	 			String btn_like_text = getResources().getString(R.string.lbl_button_like);
	 			String operation;
	 			if(label_button.equals(btn_like_text))
					operation = "LIKE";
				else 
		 			operation = "UNLIKE";
	 			likeProduct(operation);
	 		} else {
	 			Log.d("ContentDetailsActivity", "Utente non loggato");
	 			// Users who are not logged in are sent to the access screen with request code 0,
	 			// which onActivityResult passes on to the Facebook callback manager.
	 			Intent myIntent = new Intent(getApplicationContext(), AccessAppActivity.class);
					startActivityForResult(myIntent,0);
	 		}
	    } 
	};
	public View.OnClickListener myLikesCount_Listener = new View.OnClickListener() {
	    public void onClick(View view) {
	    	Log.d("ContentDetailsActivity","LikesCount - OnClick!!");
	    	String strLikesCount = content.getLikesCount();
	    	// A null or empty count is read as 0, so the likes list opens only when at least one
	    	// like is recorded.
	    	int likesCount = (strLikesCount == null || strLikesCount.isEmpty()) ? 0 : Integer.parseInt(strLikesCount);
	    	if(likesCount!=0) {
	    		showProductLikes(content.getId());
	    	}    	
	    }
	};
	public View.OnClickListener myBottonComments_listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Log.d("ContentDetailsActivity","myBottonComments_listener ==> Click");
	    	if(FUtils.isUserLogged(getApplicationContext())) {
	 			Intent myIntent = new Intent(getApplicationContext(), CommentsListActivity.class);
	 			// Passes the whole Content object as a Serializable extra so the comments screen
	 			// needs no reload.
	 			myIntent.putExtra("Content", content);
				startActivityForResult(myIntent,0);
	 		} else {
	 			Log.d("ContentDetailsActivity", "Utente non loggato");
	 			Intent myIntent = new Intent(getApplicationContext(), AccessAppActivity.class);
					startActivityForResult(myIntent,0);
	 		}
	    }
	};
	public View.OnClickListener myBtnBuy_listener = new View.OnClickListener() {
	    public void onClick(View v) {
	    	Log.d("ContentDetailsActivity","myBtnBuy_listener ==> Click");
		    if(FUtils.isUserLogged(getApplicationContext())) {
				// Buying needs a logged user because addItemToCart reads that user's credentials.
				addItemToCart();
			} else {
				Log.d("ContentDetailsActivity", "Utente non loggato");
				Intent myIntent = new Intent(getApplicationContext(), AccessAppActivity.class);
				startActivityForResult(myIntent,0);					
			}
	    }
	};
	
	/**
	 * Truncates to maxChar characters and adds "..." only when something was cut: ("abcdef", 3)
	 * gives "abc...", while ("abc", 5) returns "abc" unchanged.
	 */
	public String subString(String str, int maxChar) {
		int limit = Math.min(maxChar, str.length());
		return (limit < str.length()) ? str.substring(0, limit) + "..." : str.substring(0, limit);
	}
	
	protected void googleAnalyticsInit() {
		// Get tracker.
        Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        // Sends nothing when no tracker exists or no content was passed; onCreate calls this with
        // the intent's content, before any reload.
        if (t != null && content != null) {
            // Set screen name.
        	int maxChar = 150;
        	String contentId = content.getId();
        	String screenName = content.getId();
        	String userAsking = null;
        	try {
        		// Screen name choice: a non-empty title wins, then the description, else the id; a
        		// 200-character title is sent as its first 150 characters plus "..." (153 in all).
        		if (content.getTitle() != null || content.getDescription() != null) {
        			if (!content.getTitle().isEmpty() || !content.getDescription().isEmpty()) {
        				if (content.getTitle().isEmpty()) {
        					screenName = subString(content.getDescription(), maxChar);
        				} else {
        					screenName = subString(content.getTitle(), maxChar);
        				}
        			} else {
        				screenName = content.getId();
        			}
        		} else {
        			screenName = content.getId();
        		}
			} catch (Exception e) {
				// If a getter returns null partway through the checks, the exception lands here
				// and screenName keeps the content id set above.
				Log.e(TAG, "googleAnalyticsInit Error...");
			}
        	// The logged user's username, when there is one, goes into the hit as the user id
        	// ("&uid").
        	if (FUtils.getUserLogged(this) !=null) {
        		userAsking = FUtils.getUserLogged(this).getUsername();
        	}
            // The screen name gets a fixed prefix, and custom dimension 1 always carries the
            // content id, whichever screen name was chosen.
            t.setScreenName("ContentDetails: " + screenName);
            if (userAsking != null) {
            	t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, contentId)
                .set("&uid", userAsking)
                .build());
            } else {
            	t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, contentId)
                .build());
            }
            
        }
	}
	
	@Override
	protected void onStart() {
		// Paired with reportActivityStop in onStop so Google Analytics can time the activity's
		// visible span.
		super.onStart();
		// Report the start of this Activity. If launched from the 
		// widget a screen view will be set.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	
	public void onStop() {
		super.onStop();
		Log.d(TAG,"onStop");
		// Each async request is cancelled when the screen stops, so late results are not delivered
		// to a stopped activity; each loader gets a null check because the shop and content
		// loaders are only created on demand.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		
		// Clean su RestClients
		if (loaderLike != null) {
			loaderLike.cancelOperation();
		}
		
		if (loaderShop != null) {
			loaderShop.cancelOperation();
		}
		
		if (loaderContent != null) {
			loaderContent.cancelOperation();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		
		// Get intent parameters
		Intent intent = getIntent();
		// The launching screen supplies the Content; it is used right away for analytics, the
		// image size and the reload id, and later replaced by the reloaded copy.
		content = (Content) intent.getSerializableExtra("Content");
		if (content != null) {
			Log.d(TAG, "ContentId= "+content.getId());
		}
		
		// Google Analytics
		googleAnalyticsInit();
		
		// FB : inizializza SDK ==========================
		callbackManager = CallbackManager.Factory.create();
		// Login results come back through callbackManager, which onActivityResult feeds; a success
		// resumes any share that was waiting for publish permission.
		LoginManager.getInstance().registerCallback(callbackManager,new FacebookCallback<LoginResult>() {
		    @Override
		    public void onSuccess(LoginResult loginResult) {
		    	// A successful login or permission grant retries the pending share at once.
		    	handlePendingAction();
		    }

		    @Override
		    public void onCancel() {
		        // A cancelled login aborts a waiting share and tells the user why; with nothing
		        // pending it is silent.
		        if (pendingAction != PendingAction.NONE) {
		            showAlert();
		            pendingAction = PendingAction.NONE;
		        }
		    }

		    @Override
		    public void onError(FacebookException exception) {
		        // Only authorization failures cancel a pending share; other Facebook errors leave
		        // pendingAction as it is.
		        if (pendingAction != PendingAction.NONE
		                && exception instanceof FacebookAuthorizationException) {
		                showAlert();
		                pendingAction = PendingAction.NONE;
		        }
		    }

		    private void showAlert() {
		        new AlertDialog.Builder(ContentDetailsActivity.this)
		                .setTitle("Cancelled")
		                .setMessage("Unable to perform selected action because permissions were not granted.")
		                .setPositiveButton("OK", null)
		                .show();
		    }
		});
		
		// Restores the pending share saved in onSaveInstanceState; valueOf works because the saved
		// string is always an enum name.
		if (savedInstanceState != null) {
	        String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
	        pendingAction = PendingAction.valueOf(name);
	    }
		// Any change of the current Facebook profile also retries the pending share, so a share
		// waiting on a profile can go ahead once one appears.
		profileTracker = new ProfileTracker() {
		    @Override
		    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
		        handlePendingAction();
		    }
		};
		// FBshare ========
		canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
		// The share dialog reports through the same callback manager and shareCallback as the
		// direct ShareApi path.
		shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);
		// END FB =========
		
		setContentView(R.layout.content_details_activity);
		
		// Shows the up arrow; pressing it reaches onOptionsItemSelected as android.R.id.home.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Needs setContentView first, and must come before initViewListeners and initImageHeight,
		// which use the fields it fills.
		registerViews();
		
		initViewListeners();
		
		// Imposta l'altezza dell'immagine del content è il più possibile simile all'altezza 
		// ottimale
		initImageHeight();
				
		// The reload runs only when an id is known; without it the screen keeps its empty layout.
		if (content != null && content.getId() != null) {
			loadContent(content.getId());
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saves the enum by name; onCreate restores it with valueOf.
	    outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0, and any code other than the parking one, goes to the Facebook callback
		// manager; the parking screen's result triggers a reload.
		switch (requestCode) {
		
		// Return from Facebook call
		case 0 :
		default :
			// Case 0 falls into default, so every code except the parking one ends up here.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		break;

		// Return from ParkingAvailabilityActivity
 		case FUtils.PARKING_AVAILABILITY_REQUEST :
			// A successful return from the parking screen reloads the content to show the changed
			// availability.
			if (resultCode == RESULT_OK) {
				loadContent(content.getId());		
			}
		break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The tracker started listening when it was built in onCreate; stopping it here ends
		// profile callbacks once the screen is gone.
		profileTracker.stopTracking();
	}
	
	/**
	 * Per la gestione del facebook share ============================================================================================================
	 */	
	private void handlePendingAction() {
        // Clears pendingAction before acting, so each attempt runs once; postContent sets it again
        // if it still cannot share.
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        // POST_CONTENT is the only action handled; NONE does nothing.
        switch (previouslyPendingAction) {
            case POST_CONTENT:
                postContent();
        }
    }
	
    /**
     * Shares a link to the product page with title, description and image URLs built from the
     * content id; the post goes out only with both a current profile and publish permission.
     */
    private void postContent() {
    	String productId = content.getId();
        String contentTitle = content.getTitle();
        String contentDescription = content.getDescription();
        String contentUrl = getLinkProduct(productId);
        String imageUrl = getLinkProductImage(productId);
        
		Profile profile = Profile.getCurrentProfile();
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
        		.setContentTitle(contentTitle)
                .setContentDescription(contentDescription)
                .setContentUrl(Uri.parse(contentUrl))
                .setImageUrl(Uri.parse(imageUrl))
                .build();
        // With no profile or no publish permission the share is kept pending, to be retried by the
        // login callback or the profile tracker.
        if (profile != null && hasPublishPermission()) {
            ShareApi.share(linkContent, shareCallback);
        } else {
            pendingAction = PendingAction.POST_CONTENT;
        }
     }
    
    /**
     * True only when a token exists and its granted permissions include "publish_actions".
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();		
        return (accessToken != null) && accessToken.getPermissions().contains("publish_actions");
    }
    
    /**
     * Starts a share. With a token, it either shares at once or asks for publish permission and
     * waits for the login callback. With no token, it only goes ahead when allowNoToken is true.
     */
    private void performPublish(PendingAction action, boolean allowNoToken) {
    	AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            pendingAction = action;
            // Permission already granted: handlePendingAction runs the share straight away.
            if (hasPublishPermission()) {
                // We can do the action right away.
                handlePendingAction();
            } else {
                // We need to get new permissions, then complete the action when we get called back.
                LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
            }
            return;
        }

        // With no token and allowNoToken false, nothing is recorded and the request is dropped.
        if (allowNoToken) {
            pendingAction = action;
            handlePendingAction();
        }
    }
	/**
	 * END FACEBOOK SHARE ===========================================================================================================================
	 */
	
	/**
	 * Imposta l'altezza dell'immagine del content è il più possibile simile all'altezza ottimale
	 */
	private void initImageHeight() {
		// Sizes the image view before the reload finishes, using the intent's content, so the
		// layout keeps the image's aspect ratio from the start; any parse failure or missing size
		// just leaves the layout as it is.
		try {
			int imageHeight = (int) Float.parseFloat(content.getImageSizeHeight());
			int imageWidth = (int) Float.parseFloat(content.getImageSizeWidth());
			double boxImageRatio = 1.0;
			int display_width_pixel = this.getResources().getDisplayMetrics().widthPixels;
			int boxImageWidth = (int) Math.round(display_width_pixel*boxImageRatio);
			// Integer arithmetic: a 1080-pixel-wide screen and an 800x600 image give a 1080x810
			// box (648000 / 800 = 810); a zero width throws and is caught below.
			int boxImageHeight = Math.round(imageHeight*boxImageWidth/imageWidth);
			ivContent.getLayoutParams().width = boxImageWidth;
			ivContent.getLayoutParams().height = boxImageHeight;
		} catch (Exception e) {
			// Missing or unparsable size strings end up here and the view keeps its layout size.
			Log.d(TAG, "initImageHeight NOT possible!");
		}
		
	}
	
	/**
	 * Builds a new loader on every call, which also replaces the one onStop will cancel; the
	 * logged user and current location go along with the request.
	 */
	private void loadContent(String contentId) {
		User userLogged = FUtils.getUserLogged(this);
		
		Location currentLocation = FUtils.getCurrentLocation(this);
		
		loaderContent = new ContentsSearchByIdLoader(this);
		// First page at index 0; the page size comes from the same resource the content lists use,
		// and only the first result is read back.
		loaderContent.setStartPage(0);											// startPage
		loaderContent.setPageSize(getResources().getInteger(R.integer.contentsList_page_size));
		loaderContent.setContentId(contentId);
		loaderContent.setUserAsking(userLogged);
		loaderContent.setCurrentLocation(currentLocation);
		// Results come back through contentsLoaded on this activity.
		loaderContent.getContentDAO().setDelegate(this);
		
		// Load contents matching the search terms
		loaderContent.loadContents();
	}
	
	/**
	 * An error message wins and is shown as a toast; otherwise the first result replaces the
	 * current content and the whole screen is redrawn.
	 */
	public void contentsLoaded(List<Content> contents, String error_message)
	{
		Log.d(TAG, "contentsLoaded");
		if( error_message != null )	{
			Log.d(TAG, error_message);
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
		} else {
			// An empty result list leaves the screen as it was, with no message.
			if(contents.size() > 0) {
				content = contents.get(0);
				showContent();
			}
		}
	}
	
	/**
	 * Draws all boxes and then updates the menu, which may already exist by the time the reload
	 * returns.
	 */
	private void showContent()
	{
		if (content != null) {
			// carica il contentù
			showContentDetails();
			
			// Init Content Menu
			initMenuContent();				
		} else {
			Log.d(TAG, "Contenuto non trovato.");
			FUtils.printMessage(this, getResources().getString(R.string.content_not_found), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Looks up every view from content_details_activity once; the setBox methods and listeners
	 * rely on these fields being non-null.
	 */
	protected void registerViews() {
		// Boxes
		boxImage = (RelativeLayout) findViewById(R.id.boxImage);
		pbContentImage = (ProgressBar) findViewById(R.id.pbContentImage);
		ivContent = (ImageView) findViewById(R.id.ivContent);
		boxLike = (RelativeLayout) findViewById(R.id.boxLike);
		tvBtnLike = (TextView) findViewById(R.id.tvBtnLike);
		tvLikesCount = (TextView) findViewById(R.id.tvLikesCount);
		boxComments = (RelativeLayout) findViewById(R.id.boxComments);
		tvBtnComments = (TextView) findViewById(R.id.tvBtnComments);
		boxParkingAvailability = (RelativeLayout) findViewById(R.id.boxParkingAvailability);
		tvParkingAvailability = (TextView) findViewById(R.id.tvParkingAvailability);
		boxBuy = (RelativeLayout) findViewById(R.id.boxBuy);
		btnBuy = (Button) findViewById(R.id.btnBuy);
		boxPrice = (TableLayout) findViewById(R.id.boxPrice);
		tvDiscountLabel = (TextView) findViewById(R.id.tvDiscountLabel);
		tvStartPrice = (TextView) findViewById(R.id.tvStartPrice);
		tvDiscount = (TextView) findViewById(R.id.tvDiscount);
		tvEndPrice = (TextView) findViewById(R.id.tvEndPrice);
		boxRemainingTime = (RelativeLayout) findViewById(R.id.boxRemainingTime);
		tvRemainingTimeLabel = (TextView) findViewById(R.id.tvRemainingTimeLabel);
		tvRemainingTime = (TextView) findViewById(R.id.tvRemainingTime);
		boxTitle = (RelativeLayout) findViewById(R.id.boxTitle);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		boxDescription = (RelativeLayout) findViewById(R.id.boxDescription);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		boxLinks = (RelativeLayout) findViewById(R.id.boxLinks);
		boxValidity = (RelativeLayout) findViewById(R.id.boxValidity);
		tvValidityLabel = (TextView) findViewById(R.id.tvValidityLabel);
		tvValidity = (TextView) findViewById(R.id.tvValidity);
		boxContacts = (RelativeLayout) findViewById(R.id.boxContacts);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvEmail = (TextView) findViewById(R.id.tvEmail);
		boxPoi = (RelativeLayout) findViewById(R.id.boxPoi);
		tvPoiName = (TextView) findViewById(R.id.tvPoiName);
		tvPoiAndDistance = (TextView) findViewById(R.id.tvPoiAndDistance);
		ivPoiMap = (ImageView) findViewById(R.id.ivPoiMap);
		tvPoiAddress = (TextView) findViewById(R.id.tvPoiAddress);
		boxCreator = (RelativeLayout) findViewById(R.id.boxCreator);
		tvCreatorLabel = (TextView) findViewById(R.id.tvCreatorLabel);
		ivContentCreatedBy = (ImageView) findViewById(R.id.ivContentCreatedBy);
		tvContentCreatedOn = (TextView) findViewById(R.id.tvContentCreatedOn);
		tvContentCreatedBy = (TextView) findViewById(R.id.tvContentCreatedBy);
	}
	
	/**
	 * The listeners read content at click time, so attaching them before the reload is fine.
	 */
	private void initViewListeners() {
		ivContentCreatedBy.setOnClickListener(myCreatorImage_Listener);
		tvContentCreatedBy.setOnClickListener(myCreatedBy_Listener);
		tvPhone.setOnClickListener(myPhone_Listener);
		tvEmail.setOnClickListener(myEmail_Listener);
		tvPoiName.setOnClickListener(myShopName_Listener);
		tvPoiAddress.setOnClickListener(myShopAddress_Listener);
		tvBtnLike.setOnClickListener(myBottonLike_listener);
		tvLikesCount.setOnClickListener(myLikesCount_Listener);
		tvBtnComments.setOnClickListener(myBottonComments_listener);
		btnBuy.setOnClickListener(myBtnBuy_listener);
	}
	
	/**
	 * Sets the title and then fills every box from the current content in screen order; calling it
	 * again after a reload redraws them all.
	 */
	protected void showContentDetails() {
		setActivityTitle();
		
		// image / like / comments / parking availability / buy
		setBoxContentImage();
		setBoxLike();
		setBoxComments();
		setBoxParkingAvailability();
		setBoxBuy();
		
		// title / description / price / remaining time / validity
		setBoxPrice();
		setBoxRemainingTime();
		setBoxTitle();
		setBoxDescription();
		setBoxValidity();
		
		// contacts / creator
		setBoxContacts();
		setBoxPoi();
		setBoxCreator();
	}
	
	/*
	 * Box Image
	 */
	
	private void setActivityTitle() {
		// Falls back to the default title resource when the content title is null or empty.
		setTitle((content.getTitle() != null && !content.getTitle().isEmpty()) ? content.getTitle() : getResources().getString(R.string.content_details_default_title));
	}
	
	private void setBoxContentImage() {
		// The image URL is kept as the view tag alongside the actual load.
		ivContent.setTag(content.getImageURL());
		loadContentImage();
	}
	
	/**
	 * Loads the image at screen width, keeping the content's aspect ratio, or shows a placeholder
	 * at a 1280x720 ratio when there is no usable URL.
	 */
	private void loadContentImage() {
		AQuery aq = new AQuery(this);
		
		// A URL that is null, empty or ends with "search?url=" (nothing after the parameter)
		// counts as having no image.
		if(content.getImageURL() != null && !content.getImageURL().equals("") && !content.getImageURL().endsWith("search?url=")) {
			
			int imageHeight = (int) Float.parseFloat(content.getImageSizeHeight());
			int imageWidth = (int) Float.parseFloat(content.getImageSizeWidth());
			double boxImageRatio = 1.0;
			int display_width_pixel = this.getResources().getDisplayMetrics().widthPixels;
			int boxImageWidth = (int) Math.round(display_width_pixel*boxImageRatio);
			// Same sizing as initImageHeight; the box size is then appended to the URL as h and w
			// parameters so the server returns an image of that size.
			int boxImageHeight = Math.round(imageHeight*boxImageWidth/imageWidth);
			ivContent.getLayoutParams().width = boxImageWidth;
			ivContent.getLayoutParams().height = boxImageHeight;
			
			// Build url request
			String url = content.getImageURL() + "&h="+boxImageHeight+"&w="+boxImageWidth;
			
			// define the ratio for the progressbar
			double pbRatio = 0.3;
			// set the width and the height for the progressbar
			int pbWidth = (int) Math.round(display_width_pixel*pbRatio);
			// The spinner is a square 30% of the screen width: 324 pixels on a 1080-pixel screen.
			pbContentImage.getLayoutParams().width = pbWidth;
			pbContentImage.getLayoutParams().height = pbWidth;
			
			// The image is cached in memory but not on disk; the load asks for the box width and
			// shows the spinner until done.
			boolean memCache = true;
			boolean fileCache = false;
			
			// Load the image
			aq.id(R.id.ivContent).progress(R.id.pbContentImage).image(url, memCache, fileCache, boxImageWidth, 0, null, -1);
			
		} else {
			int imageHeight = 720;
			int imageWidth = 1280;
			double boxImageRatio = 1.0;
			int display_width_pixel = this.getResources().getDisplayMetrics().widthPixels;
			int boxImageWidth = (int) Math.round(display_width_pixel*boxImageRatio);
			// A 1080-pixel screen gives 720 * 1080 / 1280 = 607.5, truncated by integer division
			// to 607.
			int boxImageHeight = Math.round(imageHeight*boxImageWidth/imageWidth);
			ivContent.getLayoutParams().width = boxImageWidth;
			ivContent.getLayoutParams().height = boxImageHeight;
			aq.id(ivContent).image(getResources().getDrawable(R.drawable.placeholder_no_image));
		}
	}
	
	/*
	 * Box Like
	 */
	private void setBoxLike() {
		// like button
		setLabelButtonLike();
		// likes count
		setLikesCount();
	}
	
	/**
	 * Only the exact value "NO" shows the "like" label; any other value shows "unlike".
	 */
	private void setLabelButtonLike() {
		if (content.getUserLiked().equals("NO")) {
			tvBtnLike.setText(R.string.lbl_button_like);
		} else {
			tvBtnLike.setText(R.string.lbl_button_unlike);
		}
	}
	
	/**
	 * A null or empty count is shown as 0; only the exact string "1" takes the singular text.
	 */
	private void setLikesCount() {
		String likesCount;
		String strLikes;
		if (content.getLikesCount() != null && !content.getLikesCount().equals("")) {
			likesCount = content.getLikesCount();
		} else {
			likesCount = "0";
		}
		// "1" uses the singular string; "0" and "5" both use the plural one, with the count filled
		// in.
		if (likesCount.equals("1")) {
			strLikes = String.format(getResources().getString(R.string.deal_likes_count_one), likesCount);		 
		} else {
			strLikes = String.format(getResources().getString(R.string.deal_likes_count_more), likesCount); 
		}
		tvLikesCount.setText(strLikes);
	}
	
	/*
	 * Box Comments
	 */
	private void setBoxComments() {
		// Comments are switched on or off for the whole app by a string resource that must be
		// exactly "YES".
		if (getResources().getString(R.string.isCommentsEnabled).equals("YES")) {
			boxComments.setVisibility(View.VISIBLE);
		} else {
			boxComments.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Box Parking Availability
	 */
	private void setBoxParkingAvailability() {
		// The box shows whenever the "parking_availability" property exists; the count text
		// replaces the "none" text only when its first value parses to a number above 0.
		int parkingAvailability;
		Map<String, Property> properties = content.getProperties();
		if (properties != null && properties.containsKey("parking_availability")) {
			Property pr =properties.get("parking_availability");
			boxParkingAvailability.setVisibility(View.VISIBLE);
			String str = getResources().getString(R.string.no_parking_availability_tv);
			tvParkingAvailability.setText(str);
			try {
				// A non-numeric value leaves the "none" text in place because the exception is
				// swallowed.
				parkingAvailability = Integer.parseInt(pr.getValues().get(0));
				if (parkingAvailability > 0) {
					str = String.format(getResources().getString(R.string.parking_availability_tv), parkingAvailability);
					tvParkingAvailability.setText(str);
				}
			} catch (Exception e) {
			}
		} else {
			boxParkingAvailability.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Box Buy
	 */
	protected void setBoxBuy() {
		// Shows the buy box only when the resource flag is "YES", an "available" property exists,
		// the end price is non-empty and the first available value parses above 0: "3" shows it,
		// "0" hides it.
		boolean isBuyEnabled = false;
		boolean isAvailable;
		
		try {
			String strShowBuy = getResources().getString(R.string.isBuyEnabled);
			
			if (content == null || content.getProperties() == null) {
				isAvailable = false;
			} else {
				Property availableProp = content.getProperties().get("available");
				// An absent "available" property or an empty end price makes the item unavailable
				// before any parsing.
				if (availableProp == null || content.getEndPrice().equals("")) {
					isAvailable = false;
				} else if (Double.parseDouble(availableProp.getValues().get(0)) <= 0) {
					isAvailable = false; 
				} else {
					isAvailable = true;
				}
			}
			
			if(strShowBuy.equals("YES") && isAvailable) {
				isBuyEnabled = true;
			}
			
			if (isBuyEnabled) {
				boxBuy.setVisibility(View.VISIBLE);
			} else {
				boxBuy.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			// Any exception, such as a non-numeric available value or a null end price, hides the
			// buy box.
			boxBuy.setVisibility(View.GONE);
		}
	}
	
	
	/*
	 * Box Price
	 */
	
	protected void setBoxPrice() {
		// Each part is null when missing or unparsable; the table hides only when all three are
		// null.
		String strStartPrice = getStartPrice();
		String strEndPrice = getEndPrice();
		String strDiscount = getDiscount();
		
		// If any one part exists the table stays visible, and its rows decide for themselves what
		// to show.
		if (strStartPrice == null && strEndPrice == null && strDiscount == null) {
			boxPrice.setVisibility(View.GONE);
		} else {
			boxPrice.setVisibility(View.VISIBLE);
			setDiscount(strDiscount);
			setInfoPrice(strStartPrice, strEndPrice);
		}
	}
	
	/**
	 * Four cases: no prices hides both views; a start price alone is shown in the end-price view;
	 * an end price alone, or two equal prices, shows the end price only; two different prices show
	 * the start price struck through beside the end price.
	 */
	protected void setInfoPrice(String strStartPrice, String strEndPrice) {
		if (strEndPrice == null) {
			// NO ENDPRICE
			if (strStartPrice == null) {
				// NO STARTPRICE && NO ENDPRICE
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.GONE);
			} else {
				// NO ENDPRICE - ONLY STARTPRICE
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.VISIBLE);
				tvEndPrice.setText(strStartPrice);
			}
		} else {
			// ENDPRICE ONLY
			if (strStartPrice == null) {
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.VISIBLE);
				tvEndPrice.setText(strEndPrice);
			} else {
				// ENDPRICE - STARTPRICE
				if (strStartPrice.equals(strEndPrice)) {
					// == ONLY ENDPRICE
					tvStartPrice.setVisibility(View.GONE);
					tvEndPrice.setVisibility(View.VISIBLE);
					tvEndPrice.setText(strEndPrice);
				} else {
					// ENDPRICE - DIVERSO DA STARTPRICE
					tvStartPrice.setVisibility(View.VISIBLE);
					tvEndPrice.setVisibility(View.VISIBLE);
					tvStartPrice.setText(strStartPrice);
					// Adds the strike-through flag on top of the current paint flags instead of
					// replacing them.
					tvStartPrice.setPaintFlags(tvStartPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					tvEndPrice.setText(strEndPrice);
				}
			}
		}
	}
	
	/**
	 * Returns null when the price is missing or not a number, which setBoxPrice and setInfoPrice
	 * read as "no start price".
	 */
	private String getStartPrice() {
		String strPrice = null;
		if (content.getStartPrice() != null && !content.getStartPrice().isEmpty()) {
			try {
				double startPrice = Double.parseDouble(content.getStartPrice());
				// A euro sign, grouping and two forced decimals: 1234.5 gives "€ 1,234.50" with US
				// symbols, and 0.5 gives "€ .50" because no integer digit is required; the symbols
				// follow the default locale.
				DecimalFormat formatter = new DecimalFormat("\u20ac #,###.00");
				strPrice = formatter.format(startPrice);
			} catch (Exception e) {
			}
		}
		return strPrice;
	}
	
	private String getEndPrice() {
		String strPrice = null;
		if (content.getEndPrice() != null && !content.getEndPrice().isEmpty()) {
			try {
				double endPrice = Double.parseDouble(content.getEndPrice());
				DecimalFormat formatter = new DecimalFormat("\u20ac #,###.00");
				strPrice = formatter.format(endPrice);
			} catch (Exception e) {
			}
		}
		return strPrice;
	}
	
	/**
	 * Returns the raw discount string unchanged, or null when it is null or empty.
	 */
	private String getDiscount() {
		String strDiscount = null;
		if (content.getDiscount() != null && !content.getDiscount().isEmpty()) {
			try {
				strDiscount = content.getDiscount();
			} catch (Exception e) {
			}
		}
		return strDiscount;
	}
	
	/**
	 * A discount of exactly "0" is hidden just like a missing one; any other string fills the
	 * discount format resource.
	 */
	protected void setDiscount(String strDiscount) {
		if (strDiscount != null && !strDiscount.equals("0")) {
			tvDiscountLabel.setVisibility(View.VISIBLE);
			tvDiscount.setVisibility(View.VISIBLE);
			String discountText = String.format(getResources().getString(R.string.discount), strDiscount);
			tvDiscount.setText(discountText);
		} else {
			tvDiscountLabel.setVisibility(View.GONE);
			tvDiscount.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Box RemainingTime
	 */
	
	private void setBoxRemainingTime() {
		// Shows the time left until the end date; a missing date, an unparsable date or one past
		// the cutoff below hides the box.
		if (content.getEndDate() != null && !content.getEndDate().isEmpty()) {
			try {
				// Dates come from the backend in this English-language pattern, so the parse uses
				// Locale.US whatever the device language.
				Date endDate = FUtils.convertStringToDate(content.getEndDate(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				// Trick to check that endDate is initialized in backend  - checked if after the year 2500
				Calendar cal = Calendar.getInstance();
				// Calendar months start at 0, so month 1 means February; any end date after
				// February 1st of the year 2500 is treated as having no end, and the box is
				// hidden.
				cal.set(Calendar.YEAR, 2500);
				cal.set(Calendar.MONTH, 1);
				cal.set(Calendar.DATE, 1);
				Date dateMax = cal.getTime();
				if (endDate.after(dateMax)) {
					boxRemainingTime.setVisibility(View.GONE);
					tvRemainingTimeLabel.setVisibility(View.INVISIBLE);
					tvRemainingTime.setVisibility(View.INVISIBLE);
				} else {
					boxRemainingTime.setVisibility(View.VISIBLE);
					tvRemainingTimeLabel.setVisibility(View.VISIBLE);
					tvRemainingTime.setVisibility(View.VISIBLE);
					// Time remaining from now to the end date, as text built by
					// FUtils.dateDifference.
					String remainingTime = FUtils.dateDifference(new Date(), endDate, this);
					tvRemainingTime.setText(remainingTime);
				}
			} catch (Exception e) {
				boxRemainingTime.setVisibility(View.GONE);
				tvRemainingTimeLabel.setVisibility(View.INVISIBLE);
				tvRemainingTime.setVisibility(View.INVISIBLE);
			}
		} else {
			boxRemainingTime.setVisibility(View.GONE);
			tvRemainingTimeLabel.setVisibility(View.INVISIBLE);
			tvRemainingTime.setVisibility(View.INVISIBLE);
		}
	}
	
	/*
	 * Box Title
	 */
	
	private void setBoxTitle() {
		// The title box and the text view are shown or hidden together.
		if (content.getTitle() != null && !content.getTitle().isEmpty()) {
			boxTitle.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(content.getTitle());
		} else {
			boxTitle.setVisibility(View.GONE);
			tvTitle.setVisibility(View.GONE);
		}
	}
	
	
	/*
	 * Box Description
	 */
	protected void setBoxDescription() {
		// Pulls bracketed links out of the description into a separate link list and shows the
		// rest as text with auto-linking on.
		if (content.getDescription() != null && !content.getDescription().isEmpty()) {
			boxDescription.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);
			
			/* espressione che cattura tutti i link nella forma
			 * [[<url>]]
			 * [[<url>|<title>]]
			 */
			 
			// newDescription is the description without the links
			String newDescription;
			/*
			 * linkList is a map containing the list of links in the description.
			 * the key String is the title of the link
			 * the value String is the url of the link
			 */
			Map<String, String> linkList = new HashMap<String, String>();
			
			// Matches one "[[http...]]" or "[[https...]]" block at a time; the character class
			// stops at the first ']'.
			String regexUrl = "\\[\\[https?://[^\\]\\]]*\\]\\]";
			
			String matchText = content.getDescription();
			Pattern p = Pattern.compile(regexUrl);
			// find all links in the description and put the results into linkList
			boolean repeat = true;
			while (repeat) {
				Matcher m = p.matcher(matchText);
				if (m.find()) {
					Log.d(TAG, "match is:"+m.group());
					
					// Group 1 is the URL up to a '|' or ']', any '|' characters are skipped, and
					// group 2 is the optional title.
					String linkRegex = "\\[\\[(https?://[^\\]\\]|]*)[|]*([^\\]\\]|]*)\\]\\]";
					Pattern p1 = Pattern.compile(linkRegex);
					Matcher m1 = p1.matcher(m.group());
					if (m1.matches()) {
						String links_url = m1.group(1);
						String links_title = (!(m1.group(2).isEmpty())) ? m1.group(2) : links_url;
						// Keys are titles, so two links with the same title keep only the later
						// URL.
						linkList.put(links_title, links_url);
					}
					
					// Removes the block just matched from the text searched next, so the loop ends
					// once no block is left.
					matchText = m.replaceFirst("");
				} else {
					repeat = false;
				}
				
			}			
			newDescription = matchText;
			// Auto-link mask and movement method are set before setText so bare URLs, phones and
			// emails left in the text become clickable.
			enableLinksDescription();
			tvDescription.setText(newDescription);
			setBoxLinks(linkList);
		} else {
			boxDescription.setVisibility(View.GONE);
			tvDescription.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Linkify.ALL turns web addresses, emails, phone numbers and map addresses in the text into
	 * links, and LinkMovementMethod makes those links respond to taps.
	 */
	protected void enableLinksDescription() {
		tvDescription.setAutoLinkMask(Linkify.ALL);
		tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Adds one bold, link-coloured row per map entry, each placed below the previous one; the
	 * order follows HashMap iteration, not the order in the description.
	 */
	protected void setBoxLinks(Map<String, String> linkList) {
		if (linkList.size() != 0) {
			boxLinks.setVisibility(View.VISIBLE);
			// Clears rows from an earlier render so a reload does not duplicate links.
			boxLinks.removeAllViews();
			int idCounter = 1;
			int topId = 0;
			for(Map.Entry<String, String> el: linkList.entrySet()) {
				TextView mTextView = new TextView(this);
				// Ids start at 1 and count up so each row can refer to the one above with
				// RelativeLayout.BELOW.
				mTextView.setId(idCounter);
				mTextView.setText(el.getKey());
				mTextView.setTag(el.getValue());
				mTextView.setPadding(5, 5, 5, 5);
				mTextView.setTextAppearance(this, android.R.style.TextAppearance);
				mTextView.setTextColor(getResources().getColor(R.color.textColorLink));
				mTextView.setTypeface(null, Typeface.BOLD);
				mTextView.setClickable(true);
				
				View.OnClickListener myTextviewListener = new View.OnClickListener() {
				    public void onClick(View v) {
				    	String url = ((TextView) v).getTag().toString();
				    	FUtils.openUrlInBrowser(url, getApplicationContext());
				    } 
				};
				mTextView.setOnClickListener(myTextviewListener);
								
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				        RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The first row sits at the top; each later row goes below the previous id kept in
				// topId.
				if (idCounter != 1) {
					params.addRule(RelativeLayout.BELOW, topId);					
				}
				this.boxLinks.addView(mTextView, params);
				idCounter++;
				topId = mTextView.getId();
			}
		} else {
			boxLinks.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Box Validity
	 */
	private void setBoxValidity() {
		try {
			Date startDate = FUtils.convertStringToDate(content.getStartDate(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			// Both dates use the backend pattern; any parse failure, including a null string,
			// hides the box in the catch below.
			Date endDate = FUtils.convertStringToDate(content.getEndDate(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			// trick per bypassare il problema della data iniziale lasciata a 0 quando la validità è infinita
			if (dealHasInfiniteValidity(startDate, endDate)) {
				boxValidity.setVisibility(View.GONE);
			} else {
				boxValidity.setVisibility(View.VISIBLE);
				String strStart = FUtils.convertDateToString(startDate, "dd MMM yyyy", Locale.getDefault());
				String strEnd = FUtils.convertDateToString(endDate, "dd MMM yyyy", Locale.getDefault());
				String text;
				// When both dates fall on the same day in "dd MMM yyyy" form, the single-date text
				// is used instead of the from/to text.
				if(strStart.equals(strEnd)) {
					text = String.format(getResources().getString(R.string.content_validity), strStart);
					CharSequence styledText = Html.fromHtml(text);
					tvValidity.setText(styledText);
				} else {
					text = String.format(getResources().getString(R.string.content_validity_from_to), strStart, strEnd);
					CharSequence styledText = Html.fromHtml(text);
					tvValidity.setText(styledText);
				}
			}
		} catch (Exception e) {
			boxValidity.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only when the start is exactly the epoch (time 0) and the end is more than 9000 ms
	 * after it; both dates must be non-null.
	 */
	private boolean dealHasInfiniteValidity(Date startDate, Date endDate) {
		final long end_max = 9000;
		if (startDate.getTime() == 0 && endDate.getTime() > end_max)
			return true;
		
		return false;
	}
	
	/*
	 * Box Contacts
	 */
	
	private void setBoxContacts() {
		// Phone and email each come from the first value of their property, or null when the
		// property is absent.
		String phone;
		String email;
		Map<String, Property> properties = content.getProperties();
		if (properties != null && properties.containsKey("phone")) {
			phone = properties.get("phone").getValues().get(0);
		} else {
			phone = null;
		}
		if (properties != null && properties.containsKey("email")) {
			email = properties.get("email").getValues().get(0);
		} else {
			email = null;
		}
		
		// The contacts box follows the phone alone; the email view toggles on its own inside that
		// box.
		if (phone == null) {
			boxContacts.setVisibility(View.GONE);
			tvPhone.setVisibility(View.GONE);
		} else  {
			boxContacts.setVisibility(View.VISIBLE);
			tvPhone.setVisibility(View.VISIBLE);
			tvPhone.setTag(phone);
		}
		if(email != null) {
			tvEmail.setVisibility(View.VISIBLE);
			tvEmail.setText(email);
		} else {
			Log.d(TAG,"email null");
			tvEmail.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Box Poi
	 */
	protected void setBoxPoi() {
		// A non-empty shop id shows the name, the city and distance line, and starts loading the
		// shop; the map and address arrive later in shopsLoaded.
		if (content.getShop() != null && !content.getShop().equals("")) {
			boxPoi.setVisibility(View.VISIBLE);
			tvPoiName.setText(content.getShopName());
			tvPoiName.setTag(content.getShop());
			setPoiCityAndDistance();
			// Cerca il luogo associato
			loaderShop = initPoiByIdLoader(content.getShop());
			// Asynchronous: the result comes back through shopsLoaded.
			loaderShop.loadShops();
		} else {
			boxPoi.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the city and distance line, or hides it when the content has no shop city.
	 */
	private void setPoiCityAndDistance() {
		if (content.getShopCity() == null || content.getShopCity().isEmpty()) {
			tvPoiAndDistance.setVisibility(View.GONE);
		} else {
			tvPoiAndDistance.setVisibility(View.VISIBLE);
			boolean locationServiceEnabled = false;
			boolean distancePresent = false;
			Location currentLocation = FUtils.getCurrentLocation(this);
			// A location whose latitude and longitude are both 0 counts as no location, so no
			// distance is shown for it.
			if(currentLocation != null && (currentLocation.getLatitude() != 0 || currentLocation.getLongitude() != 0)) {
				locationServiceEnabled = true;
			}
			if (locationServiceEnabled) {			
				if (content.getDistance() != null && !content.getDistance().equals("")) {					
					distancePresent = true;
				}
			}
			// The real distance is used only when location is available and the content carries a
			// non-empty distance; otherwise a "not present" resource string takes its place.
			String distance = (distancePresent) ? content.getDistance() : getResources().getString(R.string.shop_distance_not_present);
			String strCity = String.format(getResources().getString(R.string.deal_poi_location_and_distance), content.getShopCity(), distance);
			CharSequence styledText = Html.fromHtml(strCity);
			tvPoiAndDistance.setText(styledText);
		}
	}
	
	/**
	 * Called only after shopsLoaded has set poi, so both steps can rely on it being non-null.
	 */
	private void poiLoaded() {
		showPoiMap(poi);
		tvPoiAddress.setText(poi.getFormatted_address());
		
	}
	
	/**
	 * Requests a 2000x500 road-map image at zoom 16 with a blue marker at the shop's coordinates;
	 * tapping the map opens the full map screen for this shop.
	 */
	private void showPoiMap(final Shop poi) {
		// Mostra l'immagine mappa
		String location = poi.getLat()+","+poi.getLon();
		// dimensioni dell'immagine
		int imgWidth = 2000; 
		int imgHeight = 500;
		// load map image
		String imgPoiMap = "http://maps.googleapis.com/maps/api/staticmap?zoom=16&size="+imgWidth+"x"+imgHeight+"&maptype=roadmap&markers=color:blue%7Clabel:%7C"+location;
		// Memory cache on, file cache off, with no target width or height passed to the image
		// load.
		AQuery aq = new AQuery(this);
		boolean memCache = true;
		boolean fileCache = false;
		aq.id(R.id.ivPoiMap).image(imgPoiMap, memCache, fileCache, 0, 0);
		
		// The listener captures the final parameter, so it opens the shop that was loaded, not
		// whatever poi holds later.
		ivPoiMap.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	final Intent intent = new Intent(getApplicationContext(), GoogleMapsActivity.class);
		    	intent.putExtra("Poi", poi);
		    	startActivity(intent);
		    }
		});
	}
	
	/**
	 * SHOW CONTENT CREATOR
	 */
	protected void setBoxCreator() {
		// The creator username is both the thumbnail's tag and the text; an unparsable creation
		// date leaves the elapsed-time text empty.
		ivContentCreatedBy.setTag(content.getCreatedBy());
		loadCreatorThumbnail();
		tvContentCreatedBy.setText(content.getCreatedBy());
		try {
			Date createdOn = FUtils.convertStringToDate(content.getCreatedOn(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			// The time since creation, formatted as text by FUtils.elapsedTime.
			String elapsedTimeStr = FUtils.elapsedTime(createdOn, 1000L);					
			tvContentCreatedOn.setText(elapsedTimeStr);
		} catch (Exception e) {
			tvContentCreatedOn.setText("");
		}		
	}
	
	/**
	 * Loads the creator's photo at the view's layout width with no memory or file caching, so each
	 * load fetches it again.
	 */
	protected void loadCreatorThumbnail() {
		AQuery aq = new AQuery(this);
		int imageWidth = ivContentCreatedBy.getLayoutParams().width;
		String imageCreatorUrl = FUtils.getPathUserPhoto(content.getCreatedBy(), this);
		
		aq.id(R.id.ivContentCreatedBy).image(imageCreatorUrl, false, false, imageWidth, 0, null, -1);
	}
	
	/**
	 * Opens the user profile screen for the given username.
	 */
	private void showUserDetail(String username) {
		final Intent intent = new Intent(this, UserInfoActivity.class);
    	intent.putExtra("username", username);
    	startActivity(intent);
	}
		
	/**
	 * Opens the shop info screen by its id.
	 */
	private void showPoiDetail(String poiId) {
		Intent intent = new Intent(this, ShopInfoActivity.class);
    	intent.putExtra("PoiId", poiId);
    	startActivity(intent);
	}
	
	/**
	 * Updates the count, likes list and button label at once, before the server call; the server
	 * result does not change them afterwards.
	 */
	private void likeProduct(String operation) {
		
		User userAsking = FUtils.getUserLogged(this);
		
		if (operation.equals("LIKE")) {
			Log.d("ContentDetailsActivity", "Like Click!");
			
			String strLikesCount = content.getLikesCount();
			// A null or empty count counts as 0, so "4" becomes "5" and an empty count becomes
			// "1".
			int num_likes_incremented = ((strLikesCount == null || strLikesCount.isEmpty()) ? 0 : Integer.parseInt(strLikesCount)) + 1;
			content.setLikesCount(String.valueOf(num_likes_incremented));
			content.getLikes().add(userAsking.getUsername());
			content.setUserLiked("YES");
			
			// like button & likes count
			setLabelButtonLike();
			setLikesCount();
			
			// Sends the like after the screen already shows it.
			like(userAsking);
		} else {
			Log.d("ContentDetailsActivity", "UnLike Click!");
			
			// Unlike parses the count directly, so "5" becomes "4".
			int num_likes_decremented = Integer.parseInt(content.getLikesCount()) - 1;
			content.setLikesCount(String.valueOf(num_likes_decremented));
			content.getLikes().remove(userAsking.getUsername());
			content.setUserLiked("NO");
			
			// like button & likes count
			setLabelButtonLike();
			setLikesCount();
			
			unlike(userAsking);
		}
	}
	
	/**
	 * Attaches the result listener, then sends the like for this content id as the given user.
	 */
	private void like(User userAsking) {
		
		initLikeLoader();
		
		// Operation LIKE
		loaderLike.like(content.getId(), userAsking);
	}
	
	private void unlike(User userAsking) {
		
		initLikeLoader();
		
		// Operation UNLIKE
		loaderLike.unlike(content.getId(), userAsking);
	}
	
	/**
	 * The delegate is attached again before every like or unlike; the loader itself is the one
	 * created with the activity.
	 */
	private void initLikeLoader() {
		Log.d(TAG, "==>> initLikeLoader");
		// inizializza il listener x il like
		loaderLike.setDelegate(productLike);
	}
	
	/**
	 * Opens the list of users who liked this content.
	 */
	private void showProductLikes(String productId) {
		Intent intent = new Intent(this, UsersLikesContentListActivity.class);
    	intent.putExtra("ContentId", productId);
    	startActivity(intent);
	}
	
	/*
	 * Carica il poi associato al content
	 */
	private ShopsSearchByIdLoader initPoiByIdLoader(String poiId) {
		// Asks for the first page with page size 1, since only one shop is expected for the id.
		Log.d(TAG, "==>> initPoiByIdLoader");
		
		ShopsSearchByIdLoader loader = new ShopsSearchByIdLoader(getApplicationContext());		
		loader.setStartPage(0);		// startPage
		loader.setPageSize(1);		// PageSize
		loader.setShopId(poiId);
		loader.getShopDAO().setDelegate(this);
		return loader;
	}
	
	/**
	 * An error is shown as a toast; otherwise the first shop becomes poi and fills the map and
	 * address, and an empty list is only logged.
	 */
	public void shopsLoaded(List<Shop> poiList, String error_message)
	{
		Log.d(TAG, "shopsLoaded");
		if( error_message != null )	{
			Log.d(TAG, error_message);
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
		} else {
			if (poiList.size() > 0) {
				poi = poiList.get(0);
				poiLoaded();
			} else {
				Log.d(TAG, "Luogo non trovato!");
			}
		}
	}
	
	/**
	 * Builds the add-to-cart URL from resource strings, the user's basic auth value and the
	 * product's fields, then opens it inside AddToCartActivity.
	 */
	private void addItemToCart() {
		
		String addToCartUrl = getResources().getString(R.string.add_to_cart_link);
		String basicAuth = FUtils.getUserLogged(this).getBasicAuth();
		String wordpressTenant = getResources().getString(R.string.wordpress_tenant);
		String wordpressDomain = getResources().getString(R.string.wordpress_domain);
		String itemId = content.getId();
		
		// Expects properties to be non-null; the buy box only shows when setBoxBuy found the
		// "available" property.
		Map<String, Property> properties = content.getProperties();
		Property availableP = properties.get("available");
		String available = availableP == null ? "" : availableP.getValues().get(0);

		Property codEurofoodP = properties.get("codEurofood");
		String codEurofood = codEurofoodP == null ? "" : codEurofoodP.getValues().get(0);
		
		Property orderableP = properties.get("orderable");
		String orderable = orderableP == null ? "" : orderableP.getValues().get(0);
		
		String price = content.getEndPrice();
		
		String title = content.getTitle();
		
		// Each value is URL-encoded on its own; a missing property becomes an empty parameter
		// rather than being left out.
		String url = String.format("%s?basicAuth=%s&tenant=%s&domain=%s&productId=%s&available=%s&personalCod=%s&orderable=%s&price=%s&title=%s", 
				addToCartUrl, Uri.encode(basicAuth), Uri.encode(wordpressTenant), Uri.encode(wordpressDomain), Uri.encode(itemId),
				Uri.encode(available), Uri.encode(codEurofood), Uri.encode(orderable), Uri.encode(price), Uri.encode(title));
		
		openWebPage(url);
	}
	
	protected void openWebPage(String url) {
		// the url carries the user's credentials, so it is not logged
		Log.d(TAG,"openWebPage");
		// The URL is handed to AddToCartActivity as the "Url" extra.
		final Intent intent = new Intent(this, AddToCartActivity.class);
    	intent.putExtra("Url", url);
    	startActivity(intent);
	}
	
	/**
	 * Called when user presses the home button to quit current Activity. 
	 */
	private void closeAndReturnBack() {
		// Returns VIEW_CONTENTS_COMPLETED to whichever screen started this one, then closes.
		setResult(FUtils.VIEW_CONTENTS_COMPLETED);
		finish();
	}
	
	/**
	 * Menu Manager
	 */
	public void onShareWithFacebookClick(MenuItem item) {
		Log.d(TAG, "onShareWithFacebookClick");
		// No token is needed when the share dialog can show a link share; otherwise the share
		// waits for login.
		performPublish(PendingAction.POST_CONTENT, canPresentShareDialog);
	}
    
	public void onCopyUrlClick(MenuItem item) {
		Log.d(TAG, "onCopyUrlClick");
		String productId = content.getId();		
		String link = getLinkProduct(productId);
				
		// Puts the product link on the system clipboard as plain text labelled "Copy URL".
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    ClipData clip = ClipData.newPlainText("Copy URL", link);
	    clipboard.setPrimaryClip(clip);
	}
	
	public void onDeleteClick(MenuItem item) {
		Log.d(TAG, "onDeleteClick");		
		
		// Deletion only runs after the user confirms in this dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_dialog_delete_item_title)
	           .setMessage(R.string.confirm_dialog_delete_item_messagge)
	           .setPositiveButton(R.string.delete_item_ok, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   deleteItemConfirmed();
	               }
	           })
	           .setNegativeButton(R.string.delete_item_cancel, new DialogInterface.OnClickListener() {
	               // Cancel needs no code; the dialog dismisses itself.
	               public void onClick(DialogInterface dialog, int id) {
	               }
	   });		
		builder.show();
	}
	
	public void onReportClick(MenuItem item) {
		Log.d(TAG, "onReportClick");
		
		// The report screen receives the type "Product" and the content id.
		String productId = content.getId();
		
		Intent intent = new Intent(this, ReportAbuseActivity.class);
		intent.putExtra("objectType", "Product");
		intent.putExtra("objectId", productId);
		startActivity(intent);

	}
	
	public void onParkingClick(MenuItem item) {
		Log.d(TAG, "onParkingClick");
		Intent intent = new Intent(this, ParkingAvailabilityActivity.class);
		intent.putExtra("Content", content);
		// Uses PARKING_AVAILABILITY_REQUEST so onActivityResult reloads the content when the
		// parking screen returns RESULT_OK.
		startActivityForResult(intent, FUtils.PARKING_AVAILABILITY_REQUEST);
	}
	
	/**
	 * Joins host, products path and id with a slash: host "H", path "/p" and id "42" give
	 * "H/p/42".
	 */
	private String getLinkProduct(String productId) {
		String service_host = ServiceUtil.serviceHost(this);
		String service_products = ServiceUtil.servicePartialUrl("service_products", this);
		String link = String.format("%s%s/%s", service_host, service_products, productId);
		Log.d(TAG, "getLinkProduct\t-\tlink: "+link);
		return link;
	}
	
	/**
	 * Same as getLinkProduct with "/image" appended, used as the image of a shared post.
	 */
	private String getLinkProductImage(String productId) {
		String service_host = ServiceUtil.serviceHost(this);
		String service_products = ServiceUtil.servicePartialUrl("service_products", this);
		String link = String.format("%s%s/%s/image", service_host, service_products, productId);
		Log.d(TAG, "getLinkProductImage\t-\tlink: "+link);
		return link;
	}
	
	public void deleteItemConfirmed() {
		Log.d(TAG, "delete confirmed of product.");
		
		String productId = content.getId();
		
		// The activity is both context and delegate, so the result comes back through
		// contentDeleted.
		ContentDeleteDAO loaderDelete = new ContentDeleteDAO(this, this);
		loaderDelete.delete(productId, FUtils.getUserLogged(this));
		
		
	}
	
	@Override
	public void contentDeleted(boolean result) {
		

		// On success the home tab is marked stale and the screen closes; on failure the user sees
		// an error toast and stays.
		if (result) {
			FUtils.setTabHomeUpdated(true, this);
			finish();
		} else {
			Log.d(TAG,"Errore nella cancellazioen del contenuto!");
			String errorMessage = getResources().getString(R.string.content_delete_error);
			FUtils.printMessage(this, errorMessage, Toast.LENGTH_SHORT);
		}
	}
	
	/* ******************* MENU MANAGER ************** */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		
		// Each menu item is kept in a field so initMenuContent can change its visibility later.
		getMenuInflater().inflate(R.menu.content_details_activity_menu, menu);
		
		menuItemShareWithFacebook = menu.findItem(R.id.actionbar_share_with_facebook);
		menuItemCopyUrl = menu.findItem(R.id.actionbar_copy_url);
		menuItemDelete = menu.findItem(R.id.actionbar_delete);
		menuItemReport = menu.findItem(R.id.actionbar_report);
		menuItemParking = menu.findItem(R.id.actionbar_parking);
		// Covers the case where the content arrived before the menu was built.
		initMenuContent();
		
		return true;
	}
	
    private void initMenuContent() {
    	// Runs fully only once both the menu and the content exist; it is called from both sides
    	// because either may come first.
    	if (menuItemDelete == null || content == null) return; // the menu is not made yet
    	boolean isUserLogged = false;
    	boolean isUserLoggedCreator = false;
    	boolean isTokenPresent = false;
    	
    	isUserLogged = FUtils.isUserLogged(this);
    	isTokenPresent = (AccessToken.getCurrentAccessToken() != null);
    	if (isUserLogged) {
    		// The logged user is the creator when their username matches the content's createdBy.
    		isUserLoggedCreator = FUtils.getUserLogged(this).getUsername().equals(content.getCreatedBy());
    	}
    	// This method only ever makes items visible: share needs a logged user with a Facebook
    	// token, delete needs the creator, and parking needs the creator and a parking category.
    	if (isUserLogged) {
    		if (isTokenPresent) {
    			// abilito il menu facebook share
    			menuItemShareWithFacebook.setVisible(true);
    		}
    		if (isUserLoggedCreator) {
    			// abilito il menu delete
    			menuItemDelete.setVisible(true);
    			
    			// abilito il parking menu (se appartiene alla categoria "Parcheggi")
    			if (isContentCategoryParking()) {
    				menuItemParking.setVisible(true);
    			}    			
    		}
       	}
    }
    
    private boolean isContentCategoryParking() {
    	boolean isContentCategoryParking = false;
    	// The category counts as parking only when it ends with "parcheggi".
    	if (content.getCategory().endsWith("parcheggi")) {
    		isContentCategoryParking = true;
    	}
    	return isContentCategoryParking;
    }
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other id goes to the superclass and returns what it
		// returns.
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				closeAndReturnBack();
			break;
			case R.id.actionbar_share_with_facebook:
				onShareWithFacebookClick(item);
			break;
			case R.id.actionbar_copy_url:
				onCopyUrlClick(item);
			break;
			case R.id.actionbar_delete:
				onDeleteClick(item);
			break;
			case R.id.actionbar_report:
				onReportClick(item);
			break;
			case R.id.actionbar_parking:
				onParkingClick(item);
			break;
			default:
				result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
}
