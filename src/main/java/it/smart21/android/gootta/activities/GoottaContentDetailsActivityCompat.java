/*
 * Shows one content item's detail screen: it starts from the content passed in the Intent under
 * "Content", reloads it by id from the server and refills the screen with the fresh copy. Control
 * runs onCreate → loadContent → contentsLoaded → showContentDetails, then a creator lookup ending
 * in usersLoaded fills the creator box, contacts and close-job button, while setBoxPoi starts a
 * shop lookup ending in shopsLoaded. Click listeners start the like, comment, chat, cart, report,
 * delete, parking and close-job flows, several through startActivityForResult and
 * onActivityResult. Facebook sharing and URL copying are static and work through static fields
 * (content, rootView, instance, pendingAction), which onStart points back at the visible instance.
 */
package it.smart21.android.gootta.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.AddToCartActivity;
import it.smart21.android.activities.CommentsListActivity;
import it.smart21.android.activities.GoogleMapsActivity;
import it.smart21.android.activities.ParkingAvailabilityActivity;
import it.smart21.android.activities.ReportAbuseActivity;
import it.smart21.android.activities.ShopInfoActivity;
import it.smart21.android.activities.UsersLikesContentListActivity;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.service.I_ServiceNotification;
import it.smart21.android.gootta.service_notification.service.OnHttpGETListener;
import it.smart21.android.gootta.tasks.ContentVisibilityChangeDAO;
import it.smart21.android.gootta.utils.Constants;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.model.Category;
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
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.model.UsersSearchByUsernameLoader;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.ImageUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.ServiceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.contacts.synchronizers.ContactsSynchronizer;
import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;
import org.chat21.android.ui.ChatUI;

/**
 * Implements the four loader delegates itself, so each loader started here reports back to this
 * instance through contentsLoaded, shopsLoaded, usersLoaded or contentDeleted.
 */
public class GoottaContentDetailsActivityCompat extends AppCompatActivity implements
		ContentLoaderDelegate, ShopLoaderDelegate, ContentDeleteDelegate, UserLoaderDelegate {

	private static final String TAG = GoottaContentDetailsActivityCompat.class.getName();
	/**
	 * Facebook permission that postContent needs before calling ShareApi; hasPublishPermission
	 * checks for it and performPublish asks for it.
	 */
	private static final String PERMISSION = "publish_actions";

	/**
	 * Bundle key under which onSaveInstanceState stores pendingAction by enum name; onCreate reads
	 * it back with PendingAction.valueOf, so the stored text must be one of the constant names.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "it.smart21.android.activities.contentdetails:PendingAction";

	/**
	 * Facebook action waiting for a login or a permission: NONE means nothing waits, and
	 * POST_CONTENT means postContent runs on the next handlePendingAction.
	 */
	private static enum PendingAction {
		NONE,
		POST_CONTENT
	}

	/**
	 * Static so that the static share and copy-URL methods can read it. onCreate sets it from the
	 * Intent, contentsLoaded replaces it with the reloaded copy, and onStart puts back this
	 * activity's own copy.
	 */
	protected static Content content = null;
	/**
	 * This instance's own copy of content, kept so onStart can put the static field back after
	 * another instance of this screen replaced it.
	 */
	private Content ownContent = null;
	/**
	 * Shop found by shopsLoaded; null until then, and read by poiLoaded and the address click
	 * listener.
	 */
	Shop poi;
	ImageView ivContent;
	ProgressBar pbContentImage;
	protected Button btnBuy;
	TextView tvLikesCount;
	TextView tvPoiAndDistance;
	TextView tvPoiAddress;
	protected TextView tvDescription;
	protected TextView tvDiscountLabel;
	TextView tvDiscount;
	TextView tvEndPrice;
	TextView tvRemainingTimeLabel;
	TextView tvRemainingTime;
	TextView tvValidityLabel;
	TextView tvValidity;
	TextView tvChat;
	TextView tvPhone;
	TextView tvEmail;
	TextView tvStartPrice;
	TextView tvPoiName;
	ImageView ivPoiMap;
	TextView tvCreatorLabel;
	ImageView ivContentCreatedBy;
	TextView tvContentCreatedOn;
	TextView tvContentCreatedBy;
	private ImageView mCertifiedUserIcon;

	TextView tvTitle;
	RelativeLayout boxLike;
	TextView tvBtnLike;
	RelativeLayout boxParkingAvailability;
	RelativeLayout boxDescription;
	RelativeLayout boxImage;
	RelativeLayout boxLinks;
	protected LinearLayout boxCreator;
	RelativeLayout boxValidity;
	RelativeLayout boxTitle;
	RelativeLayout boxContacts;
	protected RelativeLayout boxPoi;
	TableLayout boxPrice;
	protected RelativeLayout boxBuy;
	RelativeLayout boxComments;
	private RelativeLayout boxShare;
	TextView tvParkingAvailability;
	RelativeLayout boxRemainingTime;
	TextView tvBtnComments;
	private TextView tvBtnShare;

	/**
	 * Filled in onCreateOptionsMenu and null before it; initMenuContent checks menuItemDelete to
	 * tell whether the menu exists yet.
	 */
	MenuItem menuItemShareWithFacebook;
	MenuItem menuItemCopyUrl;
	MenuItem menuItemDelete;
	MenuItem menuItemReport;
	MenuItem menuItemParking;

	/**
	 * Replaced on every loadContent call; onStop cancels only the latest one.
	 */
	ContentsSearchByIdLoader loaderContent = null;
	/**
	 * Built with the field initializers, so it exists before onCreate; initLikeLoader sets its
	 * delegate before each like or unlike.
	 */
	public LikeDAO loaderLike = new LikeDAO(this);
	/**
	 * Set by setBoxPoi only when the content has a shop; onStop cancels it if present.
	 */
	public ShopServiceLoader loaderShop = null;

	private UserServiceLoader loaderUser = null;

	private Toolbar toolbar;
	/**
	 * Static anchor for the Snackbars shown by the static share callback and onCopyUrlClick. It is
	 * set in onCreate after setContentView and again in onStart, and cleared in onDestroy.
	 */
	private static View rootView;

	private ContactsSynchronizer contactsSynchronizer;

	/**
	 * Set in onCreate from ShareDialog.canShow and passed to performPublish as allowNoToken.
	 */
	private static boolean canPresentShareDialog;
	/**
	 * Shared by every instance and the static Facebook callbacks; it survives recreation through
	 * onSaveInstanceState.
	 */
	private static PendingAction pendingAction = PendingAction.NONE;

	private CallbackManager callbackManager;
	private ShareDialog shareDialog;
	private ProfileTracker profileTracker;

	/**
	 * Bottom sheet with the share options; each button calls a static method of the outer class
	 * with a null menu item and then dismisses the sheet.
	 */
	public static class BottomSheetShareFragment extends BottomSheetDialogFragment {

		public static final String TAG = BottomSheetShareFragment.class.getName();
		private Button mBtnShareWithFacebook;
		private Button mBtnCopyUrl;

		public BottomSheetShareFragment() {
		}

		public static BottomSheetShareFragment newInstance() {
			Log.i(TAG, "newInstance");
			return new BottomSheetShareFragment();
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_bottom_sheet_share, container, false);
			registerViews(rootView);
			initViews();
			return rootView;
		}

		private void registerViews(View rootView) {
			Log.i(TAG, "registerViews");
			mBtnShareWithFacebook = (Button) rootView.findViewById(R.id.share_with_facebook);
			mBtnCopyUrl = (Button) rootView.findViewById(R.id.copy_url);
		}

		private void initViews() {
			Log.i(TAG, "initViews");

			// The Facebook button gets a listener and is made visible only while an access token
			// exists; otherwise it keeps the visibility given by the layout.
			boolean isLoggedFacebook = AccessToken.getCurrentAccessToken()!= null;
			if (isLoggedFacebook) {
				mBtnShareWithFacebook.setVisibility(View.VISIBLE);
				mBtnShareWithFacebook.setOnClickListener(onBtnShareWithFacebookClickListener);
			}

			mBtnCopyUrl.setOnClickListener(onBtnCopyUrlClickListener);
		}

		private View.OnClickListener onBtnShareWithFacebookClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "onBtnShareWithFacebookClickListener");
				// The static handlers read the outer class's static content and rootView, so they
				// are called only while this fragment is attached to an activity.
				if (getActivity() != null && isAdded()) {
					onShareWithFacebookClick(null);
				}

				getDialog().dismiss();
			}
		};

		private View.OnClickListener onBtnCopyUrlClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.i(TAG, "onBtnCopyUrlClickListener");
				if (getActivity() != null && isAdded()) {
					onCopyUrlClick(null);
				}

				getDialog().dismiss();
			}
		};
	}

	/**
	 * Cuts str to at most limit characters and appends "..." only when something was cut:
	 * ("abcdef", 3) gives "abc...", while ("ab", 5) gives "ab" unchanged. A null str throws.
	 */
	public String subString(String str, int limit ) {
		int min = Math.min(limit, str.length());
		return min < str.length() ? str.substring(0, min) + "..." : str.substring(0, min);
	}

	/**
	 * Sends one screen-view hit for the current content, with a readable label in the screen name
	 * and the content id in custom dimension 1. Does nothing when the tracker or the content is
	 * null.
	 */
	protected void googleAnalyticsInit() {
		Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		if (t != null && content != null) {

			final int max_len = 150;
			String value_id = content.getId();
			String dimension_content_id = value_id;

			// The label is the title cut to 150 characters when the title is non-empty, else the
			// description cut the same way; when both are empty, or a null field makes a call
			// throw, the id set above stays.
			try{
				dimension_content_id = (content.getTitle() != null || content.getDescription() != null) && (!(content.getTitle().isEmpty()) || !(content.getDescription().isEmpty())) ? (content.getTitle().isEmpty() ? subString(content.getDescription(), max_len) : subString(content.getTitle(), max_len) ) : value_id;
			}catch (Exception ex){
				Log.e(TAG, "googleAnalyticsInit Error...");

			}
			// uid is the logged user's username, or null with nobody logged in; only in the first
			// case does the hit carry "&uid".
			String uid = (FUtils.getUserLogged(this) != null ? FUtils.getUserLogged(this).getUsername() : null);

			t.setScreenName("ContentDetails: " + dimension_content_id);

			if (uid != null){
				t.send(new HitBuilders.ScreenViewBuilder()
						.setCustomDimension(1, value_id)
						.set("&uid",uid)
						.build());
			} else {
				t.send(new HitBuilders.ScreenViewBuilder()
						.setCustomDimension(1, value_id)
						.build());
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		// The static fields may have been taken by another instance of this screen meanwhile.
		instance = this;
		rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		closeJobButton = (Button) findViewById(R.id.close_job);
		// When the Intent carried no content and no reload has arrived yet, ownContent is null and
		// the static field is left as it is.
		if (ownContent != null) {
			content = ownContent;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		// Cancels the like, shop and content loaders when the screen stops; each is null-checked
		// because the shop and content loaders are created only once the content has a shop or an
		// id.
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

	/**
	 * Activity that currently owns the static fields; performPublish hands it to LoginManager, and
	 * onDestroy clears it only if it still points at the instance being destroyed.
	 */
	private static Activity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		// Set before anything else so that the rootView lookup below and any static Facebook call
		// made during setup find this activity.
		instance = this;

		// Fetch the content from the Intent object
		content = (Content)getIntent().getSerializableExtra("Content");
		ownContent = content;

		if (content != null) {
			Log.d(TAG, "ContentId= " + content.getId());
		}

		// Runs before the server reload, so the hit describes the content that came in the Intent.
		googleAnalyticsInit();

		// One CallbackManager serves both the login callback and the share dialog;
		// onActivityResult forwards Facebook results to it.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// After a login, this resumes whatever action pendingAction still holds.
				handlePendingAction();
			}

			@Override
			public void onCancel() {
				// A cancelled login, or an authorization error below, drops the pending action and
				// shows the alert; any other error leaves the action pending.
				if (pendingAction != PendingAction.NONE) {
					showAlert();
					pendingAction = PendingAction.NONE;
				}
			}

			@Override
			public void onError(FacebookException exception) {
				if (pendingAction != PendingAction.NONE
						&& exception instanceof FacebookAuthorizationException) {
					showAlert();
					pendingAction = PendingAction.NONE;
				}
			}

			private void showAlert() {
				new AlertDialog.Builder(GoottaContentDetailsActivityCompat.this)
						.setTitle("Cancelled")
						.setMessage("Unable to perform selected action because permissions were not granted.")
						.setPositiveButton("OK", null)
						.show();
			}
		});

		// Restores the pending Facebook action after recreation; onSaveInstanceState writes this
		// key on every save.
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			pendingAction = PendingAction.valueOf(name);
		}

		// Runs the pending action whenever the current Facebook profile changes.
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				handlePendingAction();
			}
		};

		canPresentShareDialog = ShareDialog.canShow(
				ShareLinkContent.class);

		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, shareCallback);

		// The layout must be set before rootView and registerViews look up views, or every
		// findViewById returns null.
		setContentView(R.layout.activity_compat_content_details);

		rootView = instance.getWindow().getDecorView().findViewById(android.R.id.content);

		// Assign the Toolbar object to the view
		// and set this as the Toolbar for the activity
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Enable the Up button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Order matters: registerViews fills the view fields that initViews, initViewListeners and
		// initImageHeight then use.
		registerViews();
		initViews();
		initViewListeners();
		// Sizes the image view from the Intent's content, before the reload arrives, so the view
		// already has its height while the image loads.
		initImageHeight();

		// The reload by id replaces content with the server copy in contentsLoaded; without an id
		// none of the boxes are filled.
		if (content != null && content.getId() != null) {
			loadContent(content.getId());
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves only the pending Facebook action; the content comes back from the Intent when the
		// activity is recreated.
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request codes match the startActivityForResult calls in this class. Code 0 is also used
		// for AccessAppActivity and CommentsListActivity, so their results are passed to
		// callbackManager too, as are the codes not named here (the Facebook SDK's own).
		switch (requestCode) {
		case 0:
		default:
			// Facebook
			callbackManager.onActivityResult(requestCode, resultCode, data);
			break;
		case FUtils.PARKING_AVAILABILITY_REQUEST:
			// Parking
			if (resultCode == RESULT_OK) {
				// A change saved in ParkingAvailabilityActivity is shown by reloading the content
				// from the server.
				loadContent(content.getId());
			}
			break;
			case Constants.REQUEST_CLOSE_JOB:
				// Close job
				if (resultCode == RESULT_OK) {
					// Sets the content's visibility to "1" on the server, greys out the button,
					// and returns RESULT_OK to the screen that opened this one before closing.
					updateAndSaveContent(content);
					disableCloseJobButton();
					setResult(RESULT_OK);
					finish();
				}
				break;

			case Constants.REQUEST_CODE_PREPARE_CHAT:
				if (resultCode == RESULT_OK) {
					// The text written in PrepareChatActivity becomes the first chat message; the
					// chat row's listener is set only in usersLoaded, so userCreator is already
					// known here.
					if (data.getExtras() != null) {
						String message = data.getExtras().getString("EXTRA_PREPARE_ACTIVITY_MESSAGE");
						Log.i(TAG, "message == " + message);
						startChat(userCreator, message);
					}
				}

		}
	}

	/**
	 * Label and enabled state change together: enabled shows the "open" label and disabled the
	 * "close" label; both need closeJobButton found by registerViews or onStart.
	 */
	private void enableCloseJobButton() {
		closeJobButton.setText(getString(R.string.activity_content_details_button_close_job_label_open));
		closeJobButton.setEnabled(true);
	}

	private void disableCloseJobButton() {
		closeJobButton.setText(getString(R.string.activity_content_details_button_close_job_label_close));
		closeJobButton.setEnabled(false);
	}

	/**
	 * Starts ContentVisibilityChangeDAO to set visibility "1" for this content on behalf of the
	 * logged user, and does not wait for its result.
	 */
	private void updateAndSaveContent(Content content) {
		Log.i(TAG, "updateAndSaveContent");
		User userAsking = FUtils.getUserLogged(MyApp.getInstance());
		ContentVisibilityChangeDAO updateContent = new ContentVisibilityChangeDAO(content.getId(), "1", userAsking, MyApp.getInstance());
		updateContent.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		profileTracker.stopTracking();
		// Static references are cleared only if no newer instance has taken them, so closing an
		// older screen does not blank the one on display.
		if (instance == this) {
			instance = null;
			rootView = null;
			closeJobButton = null;
		}
	}

	/**
	 * Copies and clears pendingAction before acting; postContent sets it back to POST_CONTENT when
	 * the publish permission is still missing, so it can run again on the next login or profile
	 * change.
	 */
	private static void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		// These actions may re-set pendingAction if they are still pending, but we assume they
		// will succeed.
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
			case POST_CONTENT:
				postContent();
				break;
		}
	}

	/**
	 * Builds a link share from the static content: title, description, the product link from
	 * getLinkProduct and the image link from getLinkProductImage. It shares through ShareApi only
	 * with a current Facebook profile and the publish permission, otherwise it keeps POST_CONTENT
	 * pending. Results go to shareCallback.
	 */
	private static void postContent() {

		String contentId = content.getId();
		String contentTitle = content.getTitle();
		String contentDescription = content.getDescription();
		String contentUrl = getLinkProduct(contentId);
		String contentImageUrl = getLinkProductImage(contentId);

		Profile profile = Profile.getCurrentProfile();
		ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentTitle(contentTitle)
				.setContentDescription(contentDescription)
				.setContentUrl(Uri.parse(contentUrl))
				.setImageUrl(Uri.parse(contentImageUrl))
				.build();
		if (profile != null && hasPublishPermission()) {
			ShareApi.share(linkContent, shareCallback);
		} else {
			pendingAction = PendingAction.POST_CONTENT;
		}
	}

	/**
	 * True only with a current access token whose granted permissions include publish_actions.
	 */
	private static boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && accessToken.getPermissions().contains(PERMISSION);
	}

	/**
	 * With a token, arms the action and runs it at once if the permission is granted, or asks for
	 * the publish permission on instance and waits for the login callback. Without a token it runs
	 * the action only when allowNoToken is true, and postContent then finds no permission and
	 * leaves POST_CONTENT pending. Without a token and with allowNoToken false, nothing happens.
	 */
	private static void performPublish(PendingAction action, boolean allowNoToken) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			pendingAction = action;
			if (hasPublishPermission()) {
				// We can do the action right away.
				handlePendingAction();
			} else {
				// We need to get new permissions, then complete the action when we get called back.
				LoginManager.getInstance().logInWithPublishPermissions(
						instance,
						Arrays.asList(PERMISSION));
			}
		} else if (allowNoToken) {

			pendingAction = action;
			handlePendingAction();
		}
	}

	/**
	 * Gives the image view the full screen width and a height that keeps the content image's
	 * aspect. Example: a 1080 px screen and an image 1280 wide by 500 high gives 500*1080/1280 =
	 * 421 with integer division. Missing or non-numeric sizes, or a zero width, are caught and the
	 * layout size is left unchanged.
	 */
	private void initImageHeight() {

		try {
			int originalImageHeightPx = (int)Float.parseFloat(content.getImageSizeHeight());
			int originalImageWidthPx = (int)Float.parseFloat(content.getImageSizeWidth());

			double scale = 1;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int display_width_pixel = metrics.widthPixels;

			int newImageWidthPx = (int) Math.round(display_width_pixel * scale); // 1.0
			int newImageHeightPx = Math.round((originalImageHeightPx * newImageWidthPx)/ originalImageWidthPx);

			ivContent.getLayoutParams().width = newImageWidthPx;
			ivContent.getLayoutParams().height = newImageHeightPx;

		}catch (Exception e){
			Log.d(TAG,"initImageHeight NOT possible!");
		}

	}

	/**
	 * Asks the server for this single content id with the logged user and the current location,
	 * requesting the first page with the configured page size; the answer arrives in
	 * contentsLoaded.
	 */
	private void loadContent(String contentId) {

		User userLogged = FUtils.getUserLogged(this);
		Location currentLocation = FUtils.getCurrentLocation(this);

		// Init loader obj
		loaderContent = new ContentsSearchByIdLoader(this);
		loaderContent.setStartPage(0);
		loaderContent.setPageSize(getResources().getInteger(R.integer.contentsList_page_size));
		loaderContent.setContentId(contentId);
		loaderContent.setUserAsking(userLogged);
		loaderContent.setCurrentLocation(currentLocation);

		loaderContent.getContentDAO().setDelegate(this);
		loaderContent.loadContents();
	}

	/**
	 * On success the first item replaces both the static content and ownContent, the boxes are
	 * refilled and the creator lookup starts; an empty list with no error changes nothing.
	 */
	@Override
	public void contentsLoaded(List<Content> contents, String error_message) {

		Log.d(TAG, "contentsLoaded");

		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
		} else if (contents.size() > 0) {
			content = contents.get(0);
			ownContent = content;
			showContent();

			loadAndShowUserInfo();
		}
	}

	/**
	 * Looks up the creator by the content's createdBy username; usersLoaded continues the chain.
	 */
	private void loadAndShowUserInfo() {
		String creator = content.getCreatedBy();
		initUserLoader(creator);
		loaderUser.loadUsers();
	}

	/**
	 * One page holding one result, with this activity as delegate; loaderUser keeps the reference
	 * so loadAndShowUserInfo can start it.
	 */
	private void initUserLoader(String creator) {
		Log.d(TAG, "==>> initUserLoader");
		UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(this);
		loader.setUsername(creator);
		loader.setStartPage(0);
		loader.setPageSize(1);
		loader.getUserDAO().setDelegate(this);
		loaderUser = loader;
	}

	/**
	 * Creator of the content; null until usersLoaded, then read by the chat flow, the close-job
	 * flow and the PrepareChat result.
	 */
	private User userCreator;

	/**
	 * The creator box and the close-job button need the creator's user record, and the chat
	 * listener set in setBoxContacts reads userCreator, so all three are filled only here.
	 */
	@Override
	public void usersLoaded(List<User> users, String error_message) {

		Log.d(TAG, "User info loaded!!!");

		if (error_message != null) {
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
		} else if (users != null && !users.isEmpty()) {
			// Only the first user found is used
			userCreator = users.get(0);
			setBoxCreator(userCreator);
			setBoxContacts();
			setCloseJobButton();
		}
	}

	/**
	 * The image view's tag holds the username. Created-on is parsed with the pattern "EEE, dd MMM
	 * yyyy HH:mm:ss Z" in Locale.US and shown as elapsed time; a parse failure leaves the text
	 * empty.
	 */
	protected void setBoxCreator(User userCreator) {

		// Set photo
		ivContentCreatedBy.setTag(userCreator.getUsername());
		loadCreatorThumbnail();

		// Set user name
		tvContentCreatedBy.setText(userCreator.getUsername());

		// Set created on
		try {
			String elapsedTime = FUtils.elapsedTime(FUtils.convertStringToDate(content.getCreatedOn(),
					"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US), 1000);

			tvContentCreatedOn.setText(elapsedTime);
		}catch (Exception ex) {
			tvContentCreatedOn.setText("");
		}

		// set verified icon
		setCertifiedIcon(userCreator);
	}

	/**
	 * Shows the verified icon when Utils.isUserCertified accepts the user; otherwise the icon is
	 * removed from the layout with GONE.
	 */
	private void setCertifiedIcon(User userCreator) {
		if (Utils.isUserCertified(userCreator)) {

			Drawable verifiedDrawable = getDrawable(R.drawable.ic_verified_user);
			mCertifiedUserIcon.setBackgroundDrawable(verifiedDrawable);
			mCertifiedUserIcon.setVisibility(View.VISIBLE);
		} else {

			mCertifiedUserIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * A null content shows the not-found message instead; the menu items are updated too because
	 * the menu may already exist.
	 */
	private void showContent() {

		if (content != null) {
			showContentDetails();
			initMenuContent();
		} else {
			Log.d(TAG, "Contenuto non trovato.");
			FUtils.printMessage(
					this,
					getResources().getString(R.string.content_not_found),
					Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Must run after setContentView. closeJobButton is static, so this call also points it at this
	 * instance's button.
	 */
	protected void registerViews() {

		boxImage = (RelativeLayout) findViewById(R.id.boxImage);
		ivContent = (ImageView) findViewById(R.id.ivContent);
		pbContentImage = (ProgressBar) findViewById(R.id.pbContentImage);

		boxLike = (RelativeLayout) findViewById(R.id.boxLike);
		tvBtnLike = (TextView) findViewById(R.id.tvBtnLike);
		tvLikesCount = (TextView) findViewById(R.id.tvLikesCount);
		boxComments = (RelativeLayout) findViewById(R.id.boxComments);
		tvBtnComments = (TextView) findViewById(R.id.tvBtnComments);
		boxShare = (RelativeLayout) findViewById(R.id.boxShare);
		tvBtnShare = (TextView) findViewById(R.id.tvBtnShare);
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
		tvChat = (TextView) findViewById(R.id.tvChat);
		boxPoi = (RelativeLayout) findViewById(R.id.boxPoi);
		tvPoiName = (TextView) findViewById(R.id.tvPoiName);
		tvPoiAndDistance = (TextView) findViewById(R.id.tvPoiAndDistance);
		ivPoiMap = (ImageView) findViewById(R.id.ivPoiMap);
		tvPoiAddress = (TextView) findViewById(R.id.tvPoiAddress);
		boxCreator = (LinearLayout) findViewById(R.id.boxCreator);
		tvCreatorLabel = (TextView) findViewById(R.id.tvCreatorLabel);
		ivContentCreatedBy = (ImageView) findViewById(R.id.ivContentCreatedBy);
		tvContentCreatedOn = (TextView) findViewById(R.id.tvContentCreatedOn);
		tvContentCreatedBy = (TextView) findViewById(R.id.tvContentCreatedBy);
		mCertifiedUserIcon = (ImageView) findViewById(R.id.certified_user_icon);
		closeJobButton = (Button) findViewById(R.id.close_job);
	}

	/**
	 * Tints the like, comments and share icons with grey_700 before placing them on their buttons.
	 */
	private void initViews() {

		// Like button drawable left
		Drawable dLike = ImageUtils.changeDrawableColor(this,
				R.color.grey_700,
				R.drawable.ic_favorite_white_18dp);

		ImageUtils.setDrawablePosition(tvBtnLike, dLike, null);

		// Comments button drawable left
		Drawable dComments = ImageUtils.changeDrawableColor(this,
				R.color.grey_700,
				R.drawable.ic_mode_comment_white_18dp);

		ImageUtils.setDrawablePosition(tvBtnComments, dComments, null);

		// Share button drawable left
		Drawable dShare = ImageUtils.changeDrawableColor(this,
				R.color.grey_700,
				R.drawable.ic_share_white_18dp);

		ImageUtils.setDrawablePosition(tvBtnShare, dShare, null);
	}

	/**
	 * Needs registerViews first, since every view used here is taken from the fields it fills.
	 */
	private void initViewListeners() {
		boxCreator.setOnClickListener(onCreatedByClickListenet);
		tvPhone.setOnClickListener(myPhone_Listener);
		tvEmail.setOnClickListener(myEmail_Listener);
		tvPoiName.setOnClickListener(myShopName_Listener);
		tvPoiAddress.setOnClickListener(myShopAddress_Listener);
		tvBtnLike.setOnClickListener(myBottonLike_listener);
		tvLikesCount.setOnClickListener(myLikesCount_Listener);
		tvBtnComments.setOnClickListener(myBottonComments_listener);
		tvBtnShare.setOnClickListener(onShareClickListener);
		btnBuy.setOnClickListener(myBtnBuy_listener);
		closeJobButton.setOnClickListener(onCloseJobClickListener);
	}

	/**
	 * Static so one button reference is shared across instances. registerViews reassigns it on
	 * every onCreate, and onStart on every start.
	 */
	private static Button closeJobButton;

	/**
	 * Shows the close-job button only to the logged user who created the content; it is enabled
	 * when the content status is "10" and disabled with the closed label for any other status.
	 */
	private void setCloseJobButton() {
		if (FUtils.isUserLogged(MyApp.getInstance())) {
			if (userCreator.getUsername().equals(MyApp.getInstance().getUserLogged().getUsername())) {
				closeJobButton.setVisibility(View.VISIBLE);
				if (content.getStatus().equals("10")) {
					enableCloseJobButton();
				} else {
					disableCloseJobButton();
				}
			} else {
				closeJobButton.setVisibility(View.GONE);
			}
		} else {
			closeJobButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the boxes that need only the content; the creator box and contacts wait for
	 * usersLoaded, and the shop address and map wait for shopsLoaded.
	 */
	protected void showContentDetails() {

		setActivityTitle();

		// Image
		setBoxContentImage();

		// Like
		setBoxLike();

		// Comments
		setBoxComments();

		// Share
		setBoxShare();

		// Parking availability
		setBoxParkingAvailability();

		// Buy
		setBoxBuy();

		// Price
		setBoxPrice();

		// Remaining time
		setBoxRemainingTime();

		// Title
		setBoxTitle();

		// Description
		setBoxDescription();

		// Validity
		setBoxValidity();

		// Poi
		setBoxPoi();

	}

	private void setActivityTitle() {
        // A null or empty title falls back to the default screen title.
        setTitle((content.getTitle() != null && !(content.getTitle().isEmpty()) ? content.getTitle() : getResources().getString(R.string.content_details_default_title)));
	}

	private void setBoxContentImage() {

		ivContent.setTag(content.getImageURL());
		loadContentImage();
	}

	/**
	 * Sizes and fills the image view. With no usable image (null, empty, or a URL ending in
	 * "search?url=") it shows a placeholder at a 1280 by 720 ratio, so a 1080 px screen gets
	 * 720*1080/1280 = 607. Otherwise the view takes the content's aspect and the image is
	 * requested at that size.
	 */
	private void loadContentImage() {
		AQuery aq = new AQuery(this);

		if (content.getImageURL() == null || content.getImageURL().equals("") || content.getImageURL().endsWith("search?url=")) {

			int originalImageHeightPx = 720;
			int originalImageWidthPx = 1280;

			double scale = 1;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int display_width_pixel = metrics.widthPixels;

			int newImageWidthPx = (int) Math.round(display_width_pixel * scale); // 1.0
			int newImageHeightPx = Math.round((originalImageHeightPx * newImageWidthPx)/originalImageWidthPx);

			ivContent.getLayoutParams().width = newImageWidthPx;
			ivContent.getLayoutParams().height = newImageHeightPx;

			Drawable myDrawable = getResources().getDrawable(R.drawable.placeholder_no_image);

			aq.id(ivContent).image(myDrawable);
		} else {
			int originalImageHeightPx = (int)Float.parseFloat(content.getImageSizeHeight());
			int originalImageWidthPx = (int)Float.parseFloat(content.getImageSizeWidth());

			double scale = 1;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int display_width_pixel = metrics.widthPixels;

			int newImageWidthPx = (int) Math.round(display_width_pixel * scale); // 1.0
			int newImageHeightPx = Math.round((originalImageHeightPx * newImageWidthPx)/ originalImageWidthPx);

			ivContent.getLayoutParams().width = newImageWidthPx;
			ivContent.getLayoutParams().height = newImageHeightPx;

			// The target size is appended as query parameters joined with "&", giving for example
			// "...&h=421&w=1080"; the stored URL already carries a query part for this to form a
			// valid query.
			String url = content.getImageURL() + "&h=" + newImageHeightPx + "&w=" + newImageWidthPx;

            /* Loading product progress bar */
			double scale_thumbnail = 0.3;
			DisplayMetrics metrics_thumbnail = getResources().getDisplayMetrics();
			int display_width_pixel_thumbnail = metrics_thumbnail.widthPixels;

			// The progress bar is a square 0.3 of the screen width wide: 324 px on a 1080 px
			// screen.
			int thumbnailPB_WidthPx = (int) Math.round(display_width_pixel_thumbnail * scale_thumbnail); // 0.3
			int thumbnailPB_HeightPx = thumbnailPB_WidthPx;

			pbContentImage.getLayoutParams().width = thumbnailPB_WidthPx;
			pbContentImage.getLayoutParams().height = thumbnailPB_HeightPx;

			// Loads with the memory cache on and the file cache off, scaled to the screen width,
			// fading in, with the progress bar shown during the load.
			aq.id(R.id.ivContent)
					.progress(R.id.pbContentImage)
					.image(url, true, false, newImageWidthPx, 0, null, AQuery.FADE_IN);
		}
	}

	/**
	 * Builds "<service_host>/imagerepo/service/images/search?url=/<tenant>/category<id>/icon.png"
	 * from resources and the category id, and loads it into iv_category.
	 */
	protected void loadCategoryImage(Category category) {

		String imageCategory_url = getResources().getString(R.string.service_host) +
				"/imagerepo/service/images/search?url=/" +
				getResources().getString(R.string.tenant) +
				"/category" + category.getId() + "/icon.png";

		if (imageCategory_url == null || imageCategory_url.isEmpty()) {
			Log.e(TAG, "category image is not valid.");
			findViewById(R.id.iv_category).setVisibility(View.GONE);
		} else {

			AQuery aq = new AQuery(this);

			aq.id(R.id.iv_category).image(imageCategory_url, true, false, 0, 0);
		}
	}

	private void setBoxLike() {

		// label like
		setLabelButtonLike();

		// likes count
		setLikesCount();
	}

	/**
	 * Any value other than exactly "NO" shows the Unlike label; the like click listener chooses
	 * like or unlike by comparing the button text against this label.
	 */
	private void setLabelButtonLike() {

		if (content.getUserLiked().equals("NO")) {
			// set label "Like"
			tvBtnLike.setText(R.string.lbl_button_like);
		} else {
			// set label "Unlike"
			tvBtnLike.setText(R.string.lbl_button_unlike);
		}
	}

	/**
	 * A null or empty count shows as "0". Only "1" uses the singular string, so "0" and "12" both
	 * use the plural one.
	 */
	private void setLikesCount() {

		String likesCount;

		if (content.getLikesCount() == null || content.getLikesCount().equals("")) {
			likesCount = "0";
		} else {
			likesCount = content.getLikesCount();
		}

		String label_likes;
		if (likesCount.equals("1")) {
			label_likes = String.format(getResources().getString(R.string.deal_likes_count_one), likesCount);
		} else {
			label_likes = String.format(getResources().getString(R.string.deal_likes_count_more), likesCount);
		}

		tvLikesCount.setText(label_likes);
	}

	/**
	 * Shown only when the isCommentsEnabled resource is exactly "YES".
	 */
	private void setBoxComments() {
		if (getResources().getString(R.string.isCommentsEnabled).equals("YES")) {
			boxComments.setVisibility(View.VISIBLE);
		} else {
			boxComments.setVisibility(View.GONE);
		}
	}

	/**
	 * Shown only when the is_share_enabled resource is exactly "YES".
	 */
	private void setBoxShare() {
		if (getResources().getString(R.string.is_share_enabled).equals("YES")) {
			boxShare.setVisibility(View.VISIBLE);
		} else {
			boxShare.setVisibility(View.GONE);
		}
	}

	/**
	 * Visible whenever the "parking_availability" property exists. Its first value is parsed as an
	 * int, and only a count above zero replaces the no-availability label: "3" gives
	 * parking_availability_tv formatted with 3, while "0", "-1" or text keep the default.
	 */
	private void setBoxParkingAvailability() {

		Map<String, Property> productProps = content.getProperties();
		/* Switch UI components */
		if (productProps != null && productProps.containsKey("parking_availability")) {

			Property parkingAvailability = productProps.get("parking_availability");

			/* Show parking availability box UI component */
			boxParkingAvailability.setVisibility(View.VISIBLE);

			/* Initialization UI component if data are corrupted */
			String label_parking_availability = getResources().getString(R.string.no_parking_availability_tv);
			tvParkingAvailability.setText(label_parking_availability);

			try {
				int n_parking = Integer.parseInt(parkingAvailability.getValues().get(0));
				if (n_parking > 0) {
					label_parking_availability = String.format(getResources().getString(R.string.parking_availability_tv), n_parking);
					tvParkingAvailability.setText(label_parking_availability);
				}
			} catch (Exception ex) {
				/* Keep the "no availability" label if data are corrupted */
			}

		} else {

            /* Parking availability number is hidden */
			boxParkingAvailability.setVisibility(View.GONE);

		}

	}

	/**
	 * The buy box appears only when isBuyEnabled is "YES", the "available" property exists, the
	 * end price is non-empty and the first available value parses above zero ("0.5" counts). Any
	 * exception, such as null properties, a null end price or a non-numeric value, hides it.
	 */
	protected void setBoxBuy() {
		try {
			String isBuyEnabled = getResources().getString(R.string.isBuyEnabled);
			Property available = content.getProperties().get("available");

			boolean availabilityGreaterThanZero = false;

			if (available != null && !(content.getEndPrice().equals(""))) {
				double availability = Double.parseDouble(available.getValues().get(0));
				if (availability > 0) {
					availabilityGreaterThanZero = true;
				}
			}

			if (isBuyEnabled.equals("YES") && availabilityGreaterThanZero) {
				boxBuy.setVisibility(View.VISIBLE);
			} else {
				boxBuy.setVisibility(View.GONE);
			}

		}catch (Exception ex) {
			boxBuy.setVisibility(View.GONE);
		}

	}

	/**
	 * Hidden only when start price, end price and discount are all missing or unparsable;
	 * otherwise discount and prices are set separately.
	 */
	protected void setBoxPrice() {

		String startPrice = getStartPrice();
		String endPrice = getEndPrice();
		String discount = getDiscount();

		if (startPrice == null && endPrice == null && discount == null) {
			boxPrice.setVisibility(View.GONE);
		} else {
			boxPrice.setVisibility(View.VISIBLE);

			setDiscount(discount);

			setInfoPrice(startPrice, endPrice);
		}
	}

	/**
	 * When two different prices exist, the start price is shown struck through beside the end
	 * price. With only one price, or two equal ones, that price goes into tvEndPrice and
	 * tvStartPrice is hidden.
	 */
	protected void setInfoPrice(String startPrice, String endPrice) {

		if (endPrice == null) {
			if (startPrice == null) {
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.GONE);
			} else {
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.VISIBLE);
				tvEndPrice.setText(startPrice);
			}
		} else {
			if (startPrice == null) {
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.VISIBLE);
				tvEndPrice.setText(endPrice);
			} else {
				if (startPrice.equals(endPrice)) {
					tvStartPrice.setVisibility(View.GONE);
					tvEndPrice.setVisibility(View.VISIBLE);
					tvEndPrice.setText(endPrice);
				} else {
					tvStartPrice.setVisibility(View.VISIBLE);
					tvEndPrice.setVisibility(View.VISIBLE);

					tvStartPrice.setText(startPrice);
					// ORs the strike-through flag into the current paint flags, keeping the
					// others.
					tvStartPrice.setPaintFlags(tvStartPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

					tvEndPrice.setText(endPrice);
				}
			}
		}
	}

	/**
	 * Returns the start price in euros with two decimals, or null when it is null, empty or not a
	 * number. Example: "1234.5" gives "€ 1,234.50" where the default locale groups with commas.
	 */
	private String getStartPrice() {

		String startPrice = null;

		if (content.getStartPrice() == null || (content.getStartPrice().isEmpty())) {
			startPrice = null;
		} else {
			try {
				double dStartPrice = Double.parseDouble(content.getStartPrice());
				DecimalFormat formatter = new DecimalFormat("\u20AC #,###.00");

				startPrice = formatter.format(dStartPrice);
			} catch (Exception ex) {
				startPrice = null;
			}
		}

		return startPrice;
	}

	/**
	 * Same rules and format as getStartPrice, applied to the end price.
	 */
	private String getEndPrice() {

		String endPrice = null;

		if (content.getEndPrice() == null || (content.getEndPrice().isEmpty())) {
			endPrice = null;
		} else {
			try {
				double dEndPrice = Double.parseDouble(content.getEndPrice());

				DecimalFormat formatter = new DecimalFormat("\u20AC #,###.00");
				endPrice = formatter.format(dEndPrice);
			} catch (Exception ex) {
				endPrice = null;
			}
		}

		return endPrice;
	}

	/**
	 * Returns the discount text unchanged, or null when it is null or empty; it is neither parsed
	 * nor formatted.
	 */
	private String getDiscount() {

		String discount = null;

		if (content.getDiscount() == null || (content.getDiscount().isEmpty())) {
			discount = null;
		} else {
			try {

				discount = content.getDiscount();
			} catch (Exception ex) {
				discount = null;
			}
		}

		return discount;
	}

	/**
	 * Hidden for null or exactly "0"; any other text, even "0.0", is shown through the discount
	 * format string.
	 */
	protected void setDiscount(String discount) {
		if (discount == null || discount.equals("0")) {
			tvDiscountLabel.setVisibility(View.GONE);
			tvDiscount.setVisibility(View.GONE);
		} else {
			tvDiscountLabel.setVisibility(View.VISIBLE);
			tvDiscount.setVisibility(View.VISIBLE);

			String str = String.format(getResources().getString(R.string.discount), discount);
			tvDiscount.setText(str);
		}
	}

	/**
	 * Shows the time left until the end date, parsed with the same pattern as the created-on date.
	 * End dates after 1 February 2500 hide the box, as do empty or unparsable dates. The box
	 * becomes GONE while its two texts are only INVISIBLE.
	 */
	private void setBoxRemainingTime() {
		if (content.getEndDate() == null || content.getEndDate().isEmpty()) {
			boxRemainingTime.setVisibility(View.GONE);
			tvRemainingTimeLabel.setVisibility(View.INVISIBLE);
			tvRemainingTime.setVisibility(View.INVISIBLE);
		} else {
			try {
				Date dateEnd = FUtils.convertStringToDate(
						content.getEndDate(),
						"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

				// The cap keeps the current time of day; only year, month and day are set.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, 2500);
				cal.set(Calendar.MONTH, Calendar.FEBRUARY);
				cal.set(Calendar.DAY_OF_MONTH, 01);
				Date dateMax = cal.getTime();

				if (dateEnd.after(dateMax)) {
					boxRemainingTime.setVisibility(View.GONE);
					tvRemainingTimeLabel.setVisibility(View.INVISIBLE);
					tvRemainingTime.setVisibility(View.INVISIBLE);
				} else {
					boxRemainingTime.setVisibility(View.VISIBLE);
					tvRemainingTimeLabel.setVisibility(View.VISIBLE);
					tvRemainingTime.setVisibility(View.VISIBLE);

					// Difference from now to the end date, as text built by FUtils.dateDifference.
					String remainingTime = FUtils.dateDifference(new Date(), dateEnd, this);

					tvRemainingTime.setText(remainingTime);
				}

			} catch (Exception ex) {
				boxRemainingTime.setVisibility(View.GONE);
				tvRemainingTimeLabel.setVisibility(View.INVISIBLE);
				tvRemainingTime.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setBoxTitle() {
		if (content.getTitle() == null || (content.getTitle().isEmpty())) {
			boxTitle.setVisibility(View.GONE);
			tvTitle.setVisibility(View.GONE);
		} else {
			boxTitle.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);

			tvTitle.setText(content.getTitle());
		}
	}

	/**
	 * Pulls link markers of the form [[url|label]] or [[url]] out of the description, shows the
	 * remaining text with auto-linking, and lists the extracted links in boxLinks.
	 */
	protected void setBoxDescription() {
		if (content.getDescription() == null || (content.getDescription().isEmpty())) {
			boxDescription.setVisibility(View.GONE);
			tvDescription.setVisibility(View.GONE);
		} else {
			boxDescription.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);

			// Collection of label/url pairs
			HashMap<String, String> links = new HashMap<String, String>();

			// Pattern content
			String Match_1 = "\\[\\[https?://[^\\]\\]]*\\]\\]";

			// Working content
			String workingText = content.getDescription();

			// Finished with extracting link info?
			boolean complete = false;

			Pattern pattern = null;
			pattern = Pattern.compile(Match_1);

			// Loop to process & remove individual links
			while (!complete) {
				// Search for next link
				Matcher matcher = pattern.matcher(workingText);
				boolean result = matcher.find();

				// If match was found, process it & remove it from working text
				if (result == true) {

					Log.d(TAG, "match is:" + matcher.group());

					// Match string thru appropriate pattern
					String regEx = "\\[\\[(https?://[^\\]\\]|]*)[|]*([^\\]\\]|]*)\\]\\]";
					Pattern pattern_tmp = Pattern.compile(regEx);

					Matcher matcher_tmp = pattern_tmp.matcher(matcher.group());

					boolean matched = matcher_tmp.matches();

					// If matched, process pattern match groups
					if (matched == true) {

						// Extract the URL
						String url = matcher_tmp.group(1);

						// Extract the label, if present
						String label = matcher_tmp.group(2);

						if (label.isEmpty()) {
							label = url;
						}

						// Keyed by label, so two markers with the same label keep only the later
						// URL.
						links.put(label, url);
					}

					// Remove the match content from working text
					workingText = matcher.replaceFirst("");

                } else {
                    // No match: we're finished
                    complete = true;
                }
            }

			// The auto-link mask is set before setText because TextView applies it when text is
			// set; URLs, emails, phone numbers and addresses left in the text become tappable.
			enableLinksDescription();
            tvDescription.setText(workingText);

			setBoxLinks(links);
		}
	}

	protected void enableLinksDescription() {
		tvDescription.setAutoLinkMask(Linkify.ALL);
		tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * An empty map hides the box. Views left in boxLinks from an earlier call are removed first.
	 */
	protected void setBoxLinks(Map<String, String> links) {
		boxLinks.removeAllViews();
		if (links.size() == 0) {
			boxLinks.setVisibility(View.GONE);
		} else {
			boxLinks.setVisibility(View.VISIBLE);

			// Add the new URLs and their labels
			int count = 0;
			int prev_id = 0;
			// HashMap iteration order is not insertion order, so the links appear in no fixed
			// order.
			for (Map.Entry<String, String> lk : links.entrySet()) {

				TextView myTextView = new TextView(this);
				// Ids run 1, 2, 3 and so on, so each view after the first can be placed BELOW the
				// previous id.
				myTextView.setId(++count);
				myTextView.setText(lk.getKey());
				myTextView.setTag(lk.getValue());

				myTextView.setPadding(5, 5, 5, 5);
				myTextView.setTextAppearance(this, android.R.style.TextAppearance);
				myTextView.setTextColor(getResources().getColor(R.color.textColorLink));
				myTextView.setTypeface(null, Typeface.BOLD);
				myTextView.setClickable(true);

				View.OnClickListener myTextviewListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The URL is read back from the tag set above.
						String url = ((TextView) v).getTag().toString();
						FUtils.openUrlInBrowser(url, getApplicationContext());
					}
				};

				myTextView.setOnClickListener(myTextviewListener);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				if (count != 1) {
					params.addRule(RelativeLayout.BELOW, prev_id);
				}

				boxLinks.addView(myTextView, params);

				prev_id = myTextView.getId();

			}

		}
	}

	/**
	 * Shows the validity period unless it counts as infinite. When start and end are equal once
	 * formatted as "dd MMM yyyy" in the default locale, the single-date string is used, otherwise
	 * the from-to string. Any failure, such as a null or unparsable date, hides the box.
	 */
	private void setBoxValidity() {
		try {
			Date dateStart = FUtils.convertStringToDate(
					content.getStartDate(),
					"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

			Date dateEnd = FUtils.convertStringToDate(
					content.getEndDate(),
					"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

			if (dealHasInfiniteValidity(dateStart, dateEnd)) {
				boxValidity.setVisibility(View.GONE);
			} else {
				boxValidity.setVisibility(View.VISIBLE);

				String start = FUtils.convertDateToString(
						dateStart, "dd MMM yyyy", Locale.getDefault());

				String end = FUtils.convertDateToString(
						dateEnd, "dd MMM yyyy", Locale.getDefault());

				if (start.equals(end)) {
					String labelValidity = String.format(getResources().getString(R.string.content_validity), start);
					Spanned htmlValidity = Html.fromHtml(labelValidity);
					tvValidity.setText(htmlValidity);
				} else {
					String labelValidity = String.format(getResources().getString(R.string.content_validity_from_to), start, end);
					Spanned htmlValidity = Html.fromHtml(labelValidity);
					tvValidity.setText(htmlValidity);
				}

			}
		} catch (Exception ex) {
			boxValidity.setVisibility(View.GONE);
		}
	}

	/**
	 * Infinite means the start is exactly the epoch (0 ms) and the end is more than 9000 ms after
	 * it. Example: start 0 with an end date years later returns true and hides the validity box.
	 */
	private boolean dealHasInfiniteValidity(Date dateStart, Date dateEnd) {
		boolean res = false;

		long start_min = 0;
		long end_max = 9000;

		if (dateStart.getTime() == start_min && dateEnd.getTime() > end_max) {
			res = true;
		}

		return res;
	}

	/**
	 * Phone and email come from the first value of the "phone" and "email" properties, and each
	 * row is hidden when FUtils.isValidString rejects it. The phone goes only into the tag, read
	 * by myPhone_Listener, while the email becomes the row text.
	 */
	private void setBoxContacts() {

		String phone;
		String email;

		if (content.getProperties() == null || !(content.getProperties().containsKey("phone"))) {
			phone = null;
		} else {
			phone = content.getProperties().get("phone").getValues().get(0);
		}


		if (content.getProperties() == null || !(content.getProperties().containsKey("email"))) {
			email = null;
		} else {
			email = content.getProperties().get("email").getValues().get(0);
		}

		if (!(FUtils.isValidString(phone))) {
			Log.w(TAG, "phone is not valid");
			tvPhone.setVisibility(View.GONE);
		} else {
			tvPhone.setVisibility(View.VISIBLE);
			tvPhone.setTag(phone);
		}

		if (!(FUtils.isValidString(email))) {
			Log.w(TAG, "email is not valid");
			tvEmail.setVisibility(View.GONE);
		} else {
			tvEmail.setVisibility(View.VISIBLE);
			tvEmail.setText(email);
		}

		/* chat21 */
		Drawable dChat = ImageUtils.changeDrawableColor(this,
				R.color.grey_700,
				R.drawable.ic_chat_bubble_white_18dp);

		// The chat row is shown whether or not a phone or email exists.
		ImageUtils.setDrawablePosition(tvChat, dChat, null);
		tvChat.setVisibility(View.VISIBLE);
		tvChat.setOnClickListener(onChatClickListener);

	}

	/**
	 * Chat needs a logged user with email or phone verified; with neither verified it shows the
	 * not-verified dialog, and without a login it opens AccessAppActivity with request code 0.
	 */
	private View.OnClickListener onChatClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (FUtils.isUserLogged(getApplicationContext())) {
				// User logged case
				boolean emailConfirmed = Utils.readEmailVerificationFromStorage(MyApp.getInstance());
				boolean phoneNumberConfirmed = Utils.readSMSVerificationFromStorage(MyApp.getInstance());
				if (!emailConfirmed && !phoneNumberConfirmed) {
					getEmailNotConfirmedDialog();
				} else {
					// The first message is written in PrepareChatActivity; its result (257) starts the chat.
					Intent intent = new Intent(getApplicationContext(), PrepareChatActivity.class);
					intent.putExtra("EXTRA_PREPARE_ACTIVITY_CONTACT", userCreator);
					intent.putExtra("EXTRA_PREPARE_ACTIVITY_CONTENT", content);
					startActivityForResult(intent, Constants.REQUEST_CODE_PREPARE_CHAT);
				}

			} else {
				// User not logged case
				Log.d(TAG, "Utente non loggato");

				Intent intent = new Intent(getApplicationContext(), AccessAppActivity.class);
				startActivityForResult(intent, 0);
			}
		}
	};

	/**
	 * Opens a conversation with the first synchronized contact whose email equals the creator's,
	 * using that contact's chat id and the creator's name and photo; with no match nothing opens.
	 */
	private void startChat21WithUser(User userCreator) {

		contactsSynchronizer = ChatManager.getInstance().getContactsSynchronizer();
		List<IChatUser> users = contactsSynchronizer.getContacts();
		for (IChatUser user : users) {
			if (user.getEmail().equals(userCreator.getEmail())) {
				IChatUser contact = new ChatUser();
				contact.setId(user.getId());
				contact.setEmail(userCreator.getEmail());
				contact.setFullName(userCreator.getFullName());
				contact.setProfilePictureUrl(userCreator.getPhoto());
				Log.d(TAG, "Open chat with contact: " + contact.toString());
				ChatUI.getInstance().openConversationMessagesActivity(contact);
				break;
			}
		}
	}

	/**
	 * Shows the not-verified dialog and returns it; its only button dismisses it.
	 */
	private AlertDialog getEmailNotConfirmedDialog() {
		String title = getString(R.string.email_not_verified_dialog_title);
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(getString(R.string.email_not_verified_dialog_message))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
		return alertDialog;
	}

	/**
	 * When the Intent names a calling activity, this screen just finishes and returns there.
	 * Otherwise it builds a chat contact whose id is the creator's username, sends the message
	 * with the content under "Content" (and the text under EXTRA_PREPARE_ACTIVITY_MESSAGE when
	 * valid), and opens the conversation; any failure is only logged.
	 */
	private void startChat(User userCreator, String extraMessage) {

		Class callingClass = (Class) getIntent().getExtras().get("INTENT_BUNDLE_CALLING_ACTIVITY");
		if (callingClass != null) {

			String comingFromClass = callingClass.getName();
			Log.i(TAG, "parent class >: " + comingFromClass);
			finish();

		} else {

			Log.i(TAG, "callingClass is null");
			List<IChatUser> contacts = new ArrayList<>();
			IChatUser contact = new ChatUser();
			contact.setId(userCreator.getUsername());
			contact.setFullName(userCreator.getFullName());
			contact.setProfilePictureUrl(userCreator.getPhoto());
			contact.setEmail(userCreator.getEmail());
			contacts.add(contact);
			Map<String, Object> extras = new HashMap<>();
			extras.put("Content", content);
			if (FUtils.isValidString(extraMessage)) {
				extras.put("EXTRA_PREPARE_ACTIVITY_MESSAGE", extraMessage);
			}
			try {

				IChatUser loggedUser = FUtils.getCurrentChatUser(getApplicationContext());
				FUtils.sendChatMessage(MyApp.getInstance(), loggedUser, contacts, extraMessage, extras);
				ChatUI.getInstance().openConversationMessagesActivity(contact);

			} catch (Exception e) {
				Log.e(TAG, "cannot start chat. ");
			}
		}
	}

	/**
	 * Shown when the content has a shop id; name and city are filled at once, and the address and
	 * map only after the shop lookup reaches shopsLoaded.
	 */
	protected void setBoxPoi() {
		if (content.getShop() == null || content.getShop().equals("")) {
			boxPoi.setVisibility(View.GONE);
		} else {
			boxPoi.setVisibility(View.VISIBLE);

			tvPoiName.setText(content.getShopName());

			tvPoiName.setTag(content.getShop());

			setPoiCityAndDistance();

			loaderShop = initPoiByIdLoader(content.getShop());

			loaderShop.loadShops();
		}
	}

	/**
	 * Hidden without a city. A location at exactly 0.0, 0.0 counts as no location. The city line
	 * shows content.getDistance() when a location and a non-empty distance both exist, else the
	 * not-present text.
	 */
	private void setPoiCityAndDistance() {
		if (content.getShopCity() == null || content.getShopCity().isEmpty()) {
			tvPoiAndDistance.setVisibility(View.GONE);
		} else {
			tvPoiAndDistance.setVisibility(View.VISIBLE);

			Location location = FUtils.getCurrentLocation(this);
			boolean location_service = (location != null && (location.getLatitude() != 0.0 || location.getLongitude() != 0.0));
			boolean location_deal = (location_service && content.getDistance() != null && !(content.getDistance().equals("")));

            /* Debug */
			Log.d(TAG, "location" + String.valueOf(location_service) + String.valueOf(location_deal));

			// distanceBetween writes meters into results[0]; the km text built from it, for
			// example 2500 m as "2.5 km", goes only to the log.
			float[] results = new float[5];
			if (location_service) {
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), Double.valueOf(content.getShopLat()), Double.valueOf(content.getShopLon()), results);
			}

			String distanceText;
			distanceText = location_deal ? String.valueOf((results[0]/1000))+" km" : getResources().getString(R.string.shop_distance_not_present);

			Log.d(TAG, "distance --------------------------------------->>>>>>>>>>>>>>>>>>>>>>>>>> " + distanceText);

			String check_location = location_deal ? content.getDistance() : getResources().getString(R.string.shop_distance_not_present);
			String str = String.format(getResources().getString(R.string.deal_poi_location_and_distance), content.getShopCity(), check_location);
			Spanned htmlWrittenBy = Html.fromHtml(str);
			tvPoiAndDistance.setText(htmlWrittenBy);
		}
	}

	/**
	 * Needs poi set by shopsLoaded; shows its map and formatted address.
	 */
	private void poiLoaded() {

		showPoiMap(poi);
		tvPoiAddress.setText(poi.getFormatted_address());

	}

	/**
	 * Requests a Google static map centred on "lat,lon" with a blue marker at zoom 16 and size
	 * 2000x500, keyed by the resource API key; a tap opens GoogleMapsActivity with the shop.
	 */
	private void showPoiMap(final Shop poi) {
		String location = poi.getLat() + "," + poi.getLon();
		String imgPoiMap = "http://maps.googleapis.com/maps/api/staticmap?zoom=16&size=2000x500&maptype=roadmap&markers=color:blue%7Clabel:%7C" + location + "&key=" + getString(R.string.google_maps_api_key);

		AQuery aq = new AQuery(this);
		aq.id(R.id.ivPoiMap).image(imgPoiMap, true, false, 0, 0);

		ivPoiMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), GoogleMapsActivity.class);
				intent.putExtra("Poi", poi);
				startActivity(intent);
			}
		});
	}

	/**
	 * Loads the creator's photo from the path given by FUtils.getPathUserPhoto, scaled to the
	 * image view's layout width, with the memory cache off.
	 */
	protected void loadCreatorThumbnail() {

		AQuery aq = new AQuery(this);

		int iv_created_by_width = ivContentCreatedBy.getLayoutParams().width;

		String img_creator_url = FUtils.getPathUserPhoto(content.getCreatedBy(), this);

		aq.id(R.id.ivContentCreatedBy).image(img_creator_url, false, false, iv_created_by_width, 0, null, AQuery.FADE_IN);
	}

	/**
	 * The user screen class comes from MyApplication, so the application decides which activity
	 * shows the user.
	 */
	private void showUserDetail(String username) {
		MyApplication application = (MyApplication) getApplication();
		Class userInfoActivity = application.getUserInfoActivityClass();
		Intent intent = new Intent(this, userInfoActivity);
		intent.putExtra("username", username);
		startActivity(intent);
	}

	private void showPoiDetail(String idPoi) {
		Intent intent = new Intent(this, ShopInfoActivity.class);
		intent.putExtra("PoiId", idPoi);
		startActivity(intent);
	}

	/**
	 * The UI is updated before the server call, without waiting for the result. Like treats a null
	 * or empty count as zero, as setLikesCount does; unlike needs getLikesCount to be a numeric
	 * string. Both need a logged-in user.
	 */
	private void likeProduct(String type) {

		User userAsking = FUtils.getUserLogged(this);

		if (type.equals("LIKE")) {
			Log.d(TAG, "Like Click!");

			// Example: a count of "4" becomes "5", and a null or empty count becomes "1".
			int num_likes_incremented = ((content.getLikesCount() == null || content.getLikesCount().isEmpty()) ? 0 : Integer.parseInt(content.getLikesCount())) + 1;
			content.setLikesCount(String.valueOf(num_likes_incremented));
			content.getLikes().add(userAsking.getUsername());
			content.setUserLiked("YES");
			// update the ui components
			setLabelButtonLike();
			setLikesCount();

			like(userAsking);

		} else {
			Log.d(TAG, "UnLike Click!");

			// Example: a count of "5" becomes "4".
			int num_likes_decremented = (Integer.parseInt(content.getLikesCount()) - 1);
			content.setLikesCount(String.valueOf(num_likes_decremented));
			content.getLikes().remove(userAsking.getUsername());
			content.setUserLiked("NO");
			// update the ui components
			setLabelButtonLike();
			setLikesCount();

			unlike(userAsking);
		}
	}

	private void like(User userAsking) {
		initLikeLoader();

		loaderLike.like(content.getId(), userAsking);

	}

	private void unlike(User userAsking) {
		initLikeLoader();
		loaderLike.unlike(content.getId(), userAsking);
	}

	/**
	 * Points loaderLike at productLike before each like or unlike.
	 */
	private void initLikeLoader() {
		Log.d(TAG, "==>> initLikeLoader");
		loaderLike.setDelegate(productLike);
	}

	private void showProductLikes(String productId) {
		Intent intent = new Intent(this, UsersLikesContentListActivity.class);
		intent.putExtra("ContentId", productId);
		startActivity(intent);
	}

	/**
	 * One-page, one-result lookup by shop id, built on the application context and reporting to
	 * this activity's shopsLoaded.
	 */
	private ShopsSearchByIdLoader initPoiByIdLoader(String idPoi) {
		Log.d(TAG, "==>> initPoiByIdLoader");
		ShopsSearchByIdLoader loader = new ShopsSearchByIdLoader(getApplicationContext());
		loader.setStartPage(0);
		loader.setPageSize(1);
		loader.setShopId(idPoi);
		loader.getShopDAO().setDelegate(this);
		return loader;
	}

	/**
	 * Result of a like or unlike: errors are only logged and the earlier UI change stays;
	 * "success" marks the home and notifications tabs for refresh.
	 */
	private LikeLoaderDelegate productLike = new LikeLoaderDelegate() {
		@Override
		public void liked(String type, String error_message) {
			Log.d(TAG, "productLike  ==>  liked");

			if (error_message != null) {

				Log.d(TAG, error_message);

			} else if (type.equals("success")) {

				Log.d(TAG, "LIKE prodotto eseguito!");

				FUtils.setTabHomeUpdated(true, getApplicationContext());
				FUtils.setTabNotificationsUpdated(true, getApplicationContext());
			}
		}
	};

	/**
	 * Takes the first shop and shows it; an empty list is only logged.
	 */
	@Override
	public void shopsLoaded(List<Shop> shops, String error_message) {

		Log.d(TAG, "shopsLoaded");

		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
		} else if (shops.size() > 0) {
			poi = shops.get(0);

			poiLoaded();
		} else {
			Log.d(TAG, "Luogo non trovato!");
		}

	}

	/**
	 * Opens the user screen for the content's createdBy username.
	 */
	public View.OnClickListener onCreatedByClickListenet = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Log.d(TAG, "CreatedBy - OnClick!!");

			String username = content.getCreatedBy();

			showUserDetail(username);
		}
	};

	public View.OnClickListener myPhone_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			Log.d(TAG, "Phone - OnClick!!");

			// The number comes from the tag set in setBoxContacts, not from the row text.
			String phone = v.getTag().toString();

			FUtils.callPhoneNumber(phone, getApplicationContext());
		}
	};

	public View.OnClickListener myEmail_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Reads the email again from the properties rather than from the row text.
			String email = content.getProperties().get("email").getValues().get(0);

			Log.d(TAG, "Email " + email);

			FUtils.sendEmail(email, GoottaContentDetailsActivityCompat.this);
		}
	};

	public View.OnClickListener myShopName_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "ShopName - OnClick!!");

			String poiId = content.getShop();

			showPoiDetail(poiId);
		}
	};

	/**
	 * Opens a Google Maps directions URL to the loaded shop's URI-encoded address; needs poi from
	 * shopsLoaded.
	 */
	public View.OnClickListener myShopAddress_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "ShopAddress - OnClick!!");

			String uri = "https://maps.google.com/maps?f=d&daddr=" + Uri.encode(poi.getFormatted_address());
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}
	};

	/**
	 * Logged users like or unlike depending on the button's current label (see
	 * setLabelButtonLike); others go to AccessAppActivity with request code 0.
	 */
	public View.OnClickListener myBottonLike_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "myBottonLike_listener ==> Click");

			if (FUtils.isUserLogged(getApplicationContext())) {
				// User logged case
				Log.d(TAG, "Utente gi\u00c3  loggato");

				String label_button = ((TextView) v).getText().toString();
				String btn_like_text = getResources().getString(R.string.lbl_button_like);
				String type;

				// set type
				if (label_button.equals(btn_like_text)) {
					// Like
					type = "LIKE";
				} else {
					// Unlike
					type = "UNLIKE";
				}

				likeProduct(type);

			} else {
				// User not logged case
				Log.d(TAG, "Utente non loggato");

				Intent intent = new Intent(getApplicationContext(), AccessAppActivity.class);
				startActivityForResult(intent, 0);
			}
		}
	};

	public View.OnClickListener myLikesCount_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "LikesCount - OnClick!!");

			// A count of zero, null or empty does not open the list of users.
			int likesCount = (content.getLikesCount() == null || content.getLikesCount().isEmpty()) ? 0 : Integer.parseInt(content.getLikesCount());

			if (likesCount != 0) {
				String productId = content.getId();
				showProductLikes(productId);
			}
		}
	};

	/**
	 * Logged users open the comments with the content, others the login screen; both use request
	 * code 0, whose result goes to callbackManager.
	 */
	public View.OnClickListener myBottonComments_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "myBottonComments_listener ==> Click");

			if (FUtils.isUserLogged(getApplicationContext())) {
				// User logged case

				// Call Comments activity
				Intent intent = new Intent(getApplicationContext(), CommentsListActivity.class);
				intent.putExtra("Content", content);
				startActivityForResult(intent, 0);

			} else {
				// User not logged case
				Log.d(TAG, "Utente non loggato");

				Intent intent = new Intent(getApplicationContext(), AccessAppActivity.class);
				startActivityForResult(intent, 0);
			}
		}
	};

	/**
	 * Shows BottomSheetShareFragment through a new fragment transaction.
	 */
	public View.OnClickListener onShareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "onShareClickListener ==> Click");

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			BottomSheetShareFragment dialog = new BottomSheetShareFragment();
			dialog.show(ft, BottomSheetShareFragment.class.getSimpleName());
		}
	};

	/**
	 * Logged users go to the cart page; others go to AccessAppActivity.
	 */
	public View.OnClickListener myBtnBuy_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "myBtnBuy_listener ==> Click");

			if (FUtils.isUserLogged(getApplicationContext())) {
				// User logged case

				addItemToCart();

			} else {
				// User not logged case
				Log.d(TAG, "Utente non loggato");

				Intent intent = new Intent(getApplicationContext(), AccessAppActivity.class);
				startActivityForResult(intent, 0);
			}
		}
	};

	/**
	 * Asks for confirmation first; only the positive button starts ClosedJobActivity, whose
	 * RESULT_OK is handled in onActivityResult.
	 */
	private View.OnClickListener onCloseJobClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			AlertDialog.Builder builder = new AlertDialog.Builder(GoottaContentDetailsActivityCompat.this);
			builder.setTitle(R.string.dialog_close_job_title)
					.setMessage(R.string.dialog_close_job_message)
					.setPositiveButton(R.string.dialog_close_job_message_positive_button_label,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							startClosedJobActivity();
						}
					})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			builder.show();
		}
	};

	/**
	 * Passes the content id and the creator's user record; the request code routes the result back
	 * to onActivityResult.
	 */
	private void startClosedJobActivity() {
		Intent intent = new Intent(MyApp.getInstance(), ClosedJobActivity.class);
		intent.putExtra("EXTRA_CLOSE_JOB_ID", content.getId());
		intent.putExtra("EXTRA_CLOSE_JOB_USER_ASK", userCreator);
		startActivityForResult(intent, Constants.REQUEST_CLOSE_JOB);
	}

	/**
	 * Builds the cart URL from the add_to_cart_link resource plus the logged user's basic auth,
	 * tenant, domain, content id, three property values, end price and title. Missing properties
	 * become "". Each value is URL-encoded by encodeParam.
	 */
	private void addItemToCart() {

		String url = getResources().getString(R.string.add_to_cart_link);

		String basicAuth = FUtils.getUserLogged(this).getBasicAuth();

		String tenant = getResources().getString(R.string.wordpress_tenant);
		String domain = getResources().getString(R.string.wordpress_domain);
		String productId = content.getId();

		Map<String, Property> productProps = content.getProperties();

		Property availableP = productProps.get("available");
		String available = (availableP == null) ? "" : availableP.getValues().get(0);

		Property personalCodP = productProps.get("codEurofood");
		String personalCod = (personalCodP == null) ? "" : personalCodP.getValues().get(0);

		Property orderableP = productProps.get("orderable");
		String orderable = (orderableP == null) ? "" : orderableP.getValues().get(0);

		String price = content.getEndPrice();
		String title = content.getTitle();

		url = String.format("%s?basicAuth=%s&tenant=%s&domain=%s&productId=%s&available=%s&personalCod=%s&orderable=%s&price=%s&title=%s",
				url, encodeParam(basicAuth), encodeParam(tenant), encodeParam(domain), encodeParam(productId),
				encodeParam(available), encodeParam(personalCod), encodeParam(orderable), encodeParam(price),
				encodeParam(title));

		openWebPage(url);
	}

	// Encodes a query parameter value so it cannot alter the other parameters
	private static String encodeParam(String value) {
		// A null value becomes the text "null" through String.valueOf before encoding; for example
		// "a b&c" becomes "a+b%26c". UTF-8 is a standard Java charset, so the catch branch returns
		// the raw text only in theory.
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	protected void openWebPage(String url) {
		// The url carries the user's credentials, so it is not logged
		Log.d(TAG, "openWebPage");
		Intent intent = new Intent(this, AddToCartActivity.class);
		intent.putExtra("Url", url);
		startActivity(intent);
	}

	/**
	 * Reports VIEW_CONTENTS_COMPLETED to the caller when the Up button is pressed.
	 */
	private void closeAndReturnBack() {

		setResult(FUtils.VIEW_CONTENTS_COMPLETED);
		finish();
	}

	/**
	 * Static so the static postContent can hand it to ShareApi; it reaches the screen only through
	 * the static rootView.
	 */
	private static FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onCancel() {
			Log.d(TAG, "shareCallback.Canceled");
		}

		@Override
		public void onError(FacebookException error) {

			Log.d(TAG, "shareCallback.onError");

			Log.d(TAG, String.format("Error: %s", error.toString()));
			showResult();
		}

		@Override
		public void onSuccess(Sharer.Result result) {

			Log.d(TAG, "shareCallback.onSuccess");

			// Shows the Snackbar and plays the sound only when there is a post id and rootView is
			// still set.
			if (result.getPostId() != null && rootView != null) {
				Snackbar.make(
						rootView.findViewById(R.id.coordinator),
						MyApplication.getInstance().getString(R.string.content_facebook_share_success),
						Snackbar.LENGTH_LONG)
						.show();
				String id = result.getPostId();
				Log.d(TAG, "Post ID: " + id);
				FUtils.playSoundNotification(MyApplication.getInstance());
			}
		}

		// The failure Snackbar stays until dismissed; its retry action starts the share again and
		// closes the bar. Nothing is shown once rootView has been cleared.
		private void showResult() {
			if (rootView == null) return;
			final Snackbar snackbar = Snackbar.make(rootView.findViewById(R.id.coordinator),
					MyApplication.getInstance().getString(R.string.content_facebook_share_fail),
					Snackbar.LENGTH_INDEFINITE);

			snackbar.setAction(MyApplication.getInstance().getString(R.string.content_share_fail_try_again), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShareWithFacebookClick(null);
					if (snackbar != null && snackbar.isShown()) {
						snackbar.dismiss();
					}
				}
			});
			snackbar.show();
		}
	};

	/**
	 * Entry point for the menu and the bottom sheet; the MenuItem is not read, so null is
	 * accepted.
	 */
	public static void onShareWithFacebookClick(MenuItem item) {

		Log.d(TAG, "onShareWithFacebookClick");

		performPublish(PendingAction.POST_CONTENT, canPresentShareDialog);
	}

	/**
	 * Copies the product link of the static content to the clipboard and confirms with a Snackbar
	 * on the coordinator view under rootView.
	 */
	public static void onCopyUrlClick(MenuItem item) {

		Log.d(TAG, "onCopyUrlClick");

		String contentId = content.getId();
		String contentUrl = getLinkProduct(contentId);

		ClipboardManager clipboard = (ClipboardManager) MyApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copy URL", contentUrl);
		clipboard.setPrimaryClip(clip);
		Snackbar.make(
				rootView.findViewById(R.id.coordinator),
				MyApplication.getInstance().getString(R.string.content_copy_url_success),
				Snackbar.LENGTH_LONG)
				.show();
	}

	/**
	 * Deletion runs only after the positive button; the negative button does nothing.
	 */
	public void onDeleteClick(MenuItem item) {

		Log.d(TAG, "onDeleteClick");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_dialog_delete_item_title)
				.setMessage(R.string.confirm_dialog_delete_item_messagge)
				.setPositiveButton(R.string.delete_item_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						deleteItemConfirmed();
					}
				})
				.setNegativeButton(R.string.delete_item_cancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});
		builder.show();
	}

	/**
	 * Opens the report screen with object type "Product" and the content id.
	 */
	public void onReportClick(MenuItem item) {

		Log.d(TAG, "onReportClick");

		String productId = content.getId();

		// Call Report activity
		Intent intent = new Intent(this, ReportAbuseActivity.class);
		intent.putExtra("objectType", "Product");
		intent.putExtra("objectId", productId);

		startActivity(intent);
	}

	/**
	 * RESULT_OK from the parking screen triggers a reload in onActivityResult.
	 */
	public void onParkingClick(MenuItem item) {
		Log.d(TAG, "onParkingClick");
		Intent intent = new Intent(this, ParkingAvailabilityActivity.class);
		intent.putExtra("Content", content);
		startActivityForResult(intent, FUtils.PARKING_AVAILABILITY_REQUEST);
	}

	/**
	 * The link is host, then the products partial path, then "/" and the id, as formatted by
	 * "%s%s/%s".
	 */
	private static String getLinkProduct(String productId) {

		String service_host = ServiceUtil.serviceHost(MyApplication.getInstance());

		String service_products = ServiceUtil.servicePartialUrl("service_products", MyApplication.getInstance());

		String link = String.format("%s%s/%s",
				service_host,
				service_products,
				productId);

		Log.d(TAG, "getLinkProduct\t-\tlink: " + link);

		return link;
	}

	/**
	 * Same as getLinkProduct with "/image" appended.
	 */
	private static String getLinkProductImage(String productId) {

		String service_host = ServiceUtil.serviceHost(MyApplication.getInstance());

		String service_products = ServiceUtil.servicePartialUrl("service_products", MyApplication.getInstance());

		String link = String.format("%s%s/%s/image",
				service_host,
				service_products,
				productId);

		Log.d(TAG, "getLinkProductImage\t-\tlink: " + link);

		return link;
	}

	/**
	 * Removes the notification subscription and then asks the server to delete the content;
	 * contentDeleted handles the answer.
	 */
	public void deleteItemConfirmed() {

		Log.d(TAG, "delete confirmed of product.");

		String productId = content.getId();
		deleteSubscriptionToContent(content, productId);

		ContentDeleteDAO loaderDelete = new ContentDeleteDAO(this, this);
		loaderDelete.delete(productId, FUtils.getUserLogged(this));
	}

	/**
	 * On success the home tab is marked for refresh and the screen closes; on failure a message is
	 * shown and the screen stays.
	 */
	@Override
	public void contentDeleted(boolean result) {
		if (result) {
			FUtils.setTabHomeUpdated(true, this);
			finish();
		} else {
			Log.d(TAG, "Errore nella cancellazioen del contenuto!");
			String str = getResources().getString(R.string.content_delete_error);
			FUtils.printMessage(this, str, Toast.LENGTH_SHORT);
		}
	}

	private void deleteSubscriptionToContent(Content content, String productId) {
		String appId = getString(R.string.app_name);
		String subscriber = "subscriptors://" + getString(R.string.tenant) + "/users/" + MyApp.getInstance().getUserLogged().getUsername();
		String channel = content.getCategory() + "/" + productId;
		Log.i(TAG, "appId = " + appId);
		Log.i(TAG, "subscriber = " + subscriber);
		Log.i(TAG, "channel = " + channel);
		MyApp.getInstance().getServiceNotification().delete(onSubscriptionDeletedCallback,
				appId, subscriber, channel);
	}

	/**
	 * Only DELETE_CODE answers are checked, and only by whether the response text contains "200";
	 * the outcome is only logged.
	 */
	private OnHttpGETListener onSubscriptionDeletedCallback = new OnHttpGETListener() {
		@Override
		public void onHttpGETDone(String response, int requestCode) {
			if (requestCode == I_ServiceNotification.DELETE_CODE) { // delete subscription
				Log.i(TAG, response.contains("200") ? "delete subscription success" : "delete subscription error");
			}
		}
	};

	/**
	 * Keeps the menu items in fields and runs initMenuContent, since the content may already be
	 * loaded when the menu is made.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.content_details_activity_menu, menu);

		menuItemShareWithFacebook = menu.findItem(R.id.actionbar_share_with_facebook);
		menuItemCopyUrl = menu.findItem(R.id.actionbar_copy_url);
		menuItemDelete = menu.findItem(R.id.actionbar_delete);
		menuItemReport = menu.findItem(R.id.actionbar_report);
		menuItemParking = menu.findItem(R.id.actionbar_parking);
		initMenuContent();

		return true;
	}

	/**
	 * Items are only ever made visible, never hidden. Runs when the content is shown and when the
	 * menu is made; before the menu is made it does nothing.
	 */
	private void initMenuContent() {

		// Returns early until both the menu and the content exist, so either caller may come
		// first.
		if (menuItemDelete == null || content == null) return;
		boolean isUserLogged = FUtils.isUserLogged(this);
		boolean isUserLoggedFacebook = (AccessToken.getCurrentAccessToken() != null);

		if (isUserLogged) {

			// Delete menu item
			boolean isUserLoggedCoincidesWithCreator = FUtils.getUserLogged(this).getUsername().equals(content.getCreatedBy());
			// Delete and parking items show only for the creator; parking also needs the parking
			// category.
			if (isUserLoggedCoincidesWithCreator) {
				menuItemDelete.setVisible(true);
			}

			// Parking availability menu item
			if (isUserLoggedCoincidesWithCreator && isContentCategoryParking()) {
				menuItemParking.setVisible(true);
			}
		}
	}

	/**
	 * True when the category ends with "parcheggi".
	 */
	private boolean isContentCategoryParking() {
		boolean isContentCategoryParking = false;
		if (content.getCategory().endsWith("parcheggi")) {
			isContentCategoryParking = true;
		}
		return isContentCategoryParking;
	}

	/**
	 * Routes each menu id to its handler; unknown ids go to the superclass and its answer is
	 * returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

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
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

}
