/*
 * Shows one content item in full. onCreate reads a serialized Content from the intent, sizes the
 * image area and reloads the item by id. The loader callbacks contentsLoaded, usersLoaded and
 * shopsLoaded then fill the image, likes, price, validity, links, contacts, creator and place
 * boxes. Static fields (content, rootView, instance, pendingAction, canPresentShareDialog) are
 * shared by the static Facebook share path, the share bottom sheet and the copy-URL action;
 * onStart puts back this instance's own copy of content. A Facebook share is queued as a pending
 * action, and the login and profile callbacks run it once the publish permission and profile are
 * available.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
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

import it.smart21.android.R;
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
import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;

/**
 * Acts as the delegate for four loaders: content search, shop search, content delete and user
 * search. Each loader calls back on this activity with either a list of results or an error
 * message.
 */
public class ContentDetailsActivityCompat extends AppCompatActivity implements ContentLoaderDelegate, ShopLoaderDelegate,
        ContentDeleteDelegate, UserLoaderDelegate {

	private final static String TAG = ContentDetailsActivityCompat.class.getName();

	/*
	 * ActionBar
	 */
	private Toolbar toolbar;
	/**
	 * Filled in onCreateOptionsMenu. initMenuContent only ever makes the share, delete and parking
	 * items visible; it never hides any of them.
	 */
	MenuItem menuItemCopyUrl;
	MenuItem menuItemParking;
	MenuItem menuItemDelete;
	MenuItem menuItemReport;
	MenuItem menuItemShareWithFacebook;

	/**
	 * Bundle key under which onSaveInstanceState stores the enum name of pendingAction; onCreate
	 * reads it back with PendingAction.valueOf.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "it.smart21.android.activities.contentdetails:PendingAction";
	/**
	 * Facebook permission name that hasPublishPermission checks on the current token and that
	 * performPublish requests through LoginManager when it is missing.
	 */
	private static final String PERMISSION = "publish_actions";

	/**
	 * POST_CONTENT marks a share waiting for a Facebook login, a permission or a profile; NONE
	 * means nothing is queued.
	 */
	private enum PendingAction {
		NONE,
		POST_CONTENT
	}

	private ProfileTracker profileTracker;
	private CallbackManager callbackManager;
	private ShareDialog shareDialog;

	/**
	 * Static because the static share entry points read it. onCreate sets it from
	 * ShareDialog.canShow for link content, and onShareWithFacebookClick passes it to
	 * performPublish as allowNoToken.
	 */
	private static boolean canPresentShareDialog;

	/**
	 * Points to the activity most recently created or started. performPublish hands it to
	 * LoginManager as the activity that hosts the permission request. onDestroy clears it only if
	 * it still refers to the instance being destroyed, so a newer instance keeps its reference.
	 */
	private static Activity instance;

	/**
	 * Static, so a queued share is seen by whichever instance receives the login or profile
	 * callback; it is also saved to and restored from the instance-state bundle.
	 */
	private static PendingAction pendingAction = PendingAction.NONE;

	/**
	 * Content view of the latest instance. Snackbars are anchored to its R.id.coordinator child.
	 * onDestroy sets it to null, which is why the share callbacks check it before showing
	 * anything.
	 */
	private static View rootView;

	/**
	 * FACEBOOK SHARE
	 */
	private static FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

		// shareCallback is static and uses only static state, because it is registered on the
		// ShareDialog and also passed directly to ShareApi.share from the static postContent. A
		// cancelled share is only logged.
		@Override
		public void onCancel() {
			Log.d(TAG, "shareCallback.Canceled");
		}

		@Override
		public void onError(FacebookException error) {
			Log.d(TAG, "shareCallback.onError");
			Log.d(TAG, String.format("Error: %s", error.toString()));
			// Any share error leads to the retry snackbar built by showResult.
			showResult();
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d(TAG, "shareCallback.onSuccess");
			// A success without a post id, or one that arrives when no activity view is attached,
			// shows nothing and plays no sound.
			if (result.getPostId() != null && rootView != null) {
				Snackbar.make(rootView.findViewById(R.id.coordinator),
						MyApplication.getInstance().getString(R.string.content_facebook_share_success), Snackbar.LENGTH_SHORT).show();
				String postId = result.getPostId();
				Log.d(TAG, "Post ID: " + postId);
				FUtils.playSoundNotification(MyApplication.getInstance());
			}
		}

		// Builds an indefinite snackbar whose action starts the whole share again through
		// onShareWithFacebookClick and then dismisses the snackbar itself; it does nothing when no
		// activity view is attached.
		private void showResult() {
			if (rootView == null) return;
			final Snackbar snackbar = Snackbar.make(rootView.findViewById(R.id.coordinator),
					MyApplication.getInstance().getString(R.string.content_facebook_share_fail), Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction(MyApplication.getInstance().getString(R.string.content_share_fail_try_again), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onShareWithFacebookClick(null);
					if (snackbar != null && snackbar.isShown()) snackbar.dismiss();
				}
			});
			snackbar.show();
		}

	};

	/*
	 * Bottom Sheet Fragment (Note: the parent class of the fragment must be AppCompatActivity)
	 */
	public static class BottomSheetShareFragment extends BottomSheetDialogFragment {

		/**
		 * Bottom sheet that offers sharing and copying the link. Its buttons call the outer
		 * activity's static methods, so they rely on the static content and rootView fields set by
		 * the visible activity.
		 */
		public static final String TAG = BottomSheetShareFragment.class.getName();

		// views
		private Button mBtnShareWithFacebook;
		private Button mBtnCopyUrl;

		/**
		 * Public no-argument constructor, which the framework needs to recreate the fragment after
		 * a configuration change or process restart.
		 */
		public BottomSheetShareFragment() { super(); }

		public static BottomSheetShareFragment newInstance() {
			Log.i(TAG, "newInstance");
			// Instantiate a new fragment
			return new BottomSheetShareFragment();
		}

		@Override
		public void onCreate(@Nullable Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		/**
		 * Inflates the sheet layout, finds its buttons and then wires them; initViews uses the
		 * fields that registerViews assigns, so the order matters.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// subscribe ui features
			View rootView = inflater.inflate(R.layout.fragment_bottom_sheet_share, container, false);
			registerViews(rootView);
			// inflate ui
			initViews();
			return rootView;
		}

		// ------------------------------------------------------------------------
		// UI setup
		// ------------------------------------------------------------------------

		private void registerViews(View rootView) {
			// Only the copy button is looked up here.
			Log.i(TAG, "registerViews");
			mBtnCopyUrl = (Button) rootView.findViewById(R.id.copy_url);
		}

		private void initViews() {
			Log.i(TAG, "initViews");
			// The Facebook button is made visible and wired only when a Facebook access token
			// exists; otherwise it keeps the visibility set in the layout.
			boolean userLoggedFacebook = AccessToken.getCurrentAccessToken() != null;
			// fill up views
			if (userLoggedFacebook) {
				mBtnShareWithFacebook.setVisibility(View.VISIBLE);
				mBtnShareWithFacebook.setOnClickListener(onBtnShareWithFacebookClickListener);
			}
			mBtnCopyUrl.setOnClickListener(onBtnCopyUrlClickListener);
		}

		// ------------------------------------------------------------------------
		// action buttons
		// ------------------------------------------------------------------------

		private View.OnClickListener onBtnShareWithFacebookClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.i(TAG, "onBtnShareWithFacebookClickListener");
				// isAdded and getActivity make sure the fragment is still attached before it calls
				// into the activity. The dialog is dismissed whether or not the share starts.
				if (getActivity() != null && isAdded()) {
					ContentDetailsActivityCompat.onShareWithFacebookClick(null);
				}
				getDialog().dismiss();
			}

		};

		private View.OnClickListener onBtnCopyUrlClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.i(TAG, "onBtnCopyUrlClickListener");
				// Copies the link only while the fragment is attached, then dismisses the sheet in
				// every case.
				if (getActivity() != null && isAdded()) {
					ContentDetailsActivityCompat.onCopyUrlClick(null);
				}
				getDialog().dismiss();
			}

		};

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.i(TAG, "onActivityResult");
		}

	}

	/**
	 * Cuts s to at most length characters and appends "..." only when something was removed. For
	 * example, ("abcdef", 4) gives "abcd..." and ("abc", 4) gives "abc", because min(4, 3) = 3 is
	 * not less than 3. A null s throws.
	 */
	public String subString(String s, int length) {
		length = Math.min(length, s.length());
		if (length < s.length()) {
			return s.substring(0, length) + "...";
		} else {
			return s.substring(0, length);
		}
	}

	// GoogleAnalytics
	protected void googleAnalyticsInit() {
		// Sends one screen view with a screen name of "ContentDetails: " plus the title, or the
		// description when the title is empty, cut to 150 characters. The name falls back to the
		// content id. The hit carries the content id as custom dimension 1 and, when a user is
		// logged in, the username as "&uid".
		MyApplication application = (MyApplication) getApplication();
		Tracker tracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);
		if (tracker != null && content != null) {
			int googleAnalyticsStringsLength = 150;
			String title = content.getId();
			String contentId = content.getId();
			// Exceptions are caught and logged, for example when only one of title and description
			// is null; the screen name then keeps the content id.
			try {
				if (content.getTitle() != null || content.getDescription() != null) {
					if (!content.getTitle().isEmpty() || !content.getDescription().isEmpty()) {
						if (content.getTitle().isEmpty()) {
							title = subString(content.getDescription(), googleAnalyticsStringsLength);
						} else {
							title = subString(content.getTitle(), googleAnalyticsStringsLength);
						}
					}
				}
			} catch (Exception e) { Log.e(TAG, "googleAnalyticsInit Error..."); }
			// user
			String userId = null;
			if (FUtils.getUserLogged(this) != null) {
				userId = FUtils.getUserLogged(this).getUsername();
			}
			String deal = "ContentDetails: " + title;
			tracker.setScreenName(deal);
			if (userId != null) {
				tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, contentId).set("&uid", userId).build());
			} else {
				tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, contentId).build());
			}
		}
	}

	/**
	 * Makes this instance the static owner again, because another instance of the activity may
	 * have replaced instance, rootView and content while this one was stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		instance = this;
		rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		// thisContent is this instance's own copy, so putting it back in the static content field
		// makes the share and copy actions work on the item this screen shows.
		if (thisContent != null) {
			content = thisContent;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Asks each loader that has been created to cancel its operation when the screen stops.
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

	/*
	 * User interface
	 */
	protected RelativeLayout boxPoi;
	/**
	 * The view fields below are assigned in registerViews after setContentView and then filled by
	 * the setBox methods.
	 */
	protected LinearLayout boxCreator;
	RelativeLayout boxComments;
	/** Share */
	private RelativeLayout boxShare;
	private TextView tvBtnShare;
	// Content
	RelativeLayout boxImage;
	ProgressBar pbContentImage;
	ImageView ivContent;
	RelativeLayout boxLike;
	TextView tvBtnLike;
	TextView tvLikesCount;
	TextView tvBtnComments;
	RelativeLayout boxParkingAvailability;
	TextView tvParkingAvailability;
	protected RelativeLayout boxBuy;
	protected Button btnBuy;
	TableLayout boxPrice;
	protected TextView tvDiscountLabel;
	TextView tvStartPrice;
	TextView tvDiscount;
	TextView tvEndPrice;
	RelativeLayout boxRemainingTime;
	TextView tvRemainingTimeLabel;
	TextView tvRemainingTime;
	RelativeLayout boxTitle;
	TextView tvTitle;
	RelativeLayout boxDescription;
	protected TextView tvDescription;
	RelativeLayout boxLinks;
	RelativeLayout boxValidity;
	TextView tvValidityLabel;
	TextView tvValidity;
	/** Contacts */
	RelativeLayout boxContacts;
	TextView tvPhone;
	TextView tvEmail;
	TextView tvChat;
	/** Poi */
	TextView tvPoiName;
	TextView tvPoiAndDistance;
	ImageView ivPoiMap;
	TextView tvPoiAddress;
	TextView tvCreatorLabel;
	ImageView ivContentCreatedBy;
	TextView tvContentCreatedOn;
	TextView tvContentCreatedBy;

	// other
	private User userCreator;

	// get contents
	ContentsSearchByIdLoader loaderContent = null;
	/**
	 * Created together with the activity and reused for every like and unlike; initLikeLoader sets
	 * its delegate again before each call.
	 */
	public LikeDAO loaderLike = new LikeDAO(this);

	// poi
	public ShopServiceLoader loaderShop = null;
	/**
	 * Set by shopsLoaded; the address click listener reads its formatted address, so it is null
	 * until the shop has loaded.
	 */
	Shop poi = null;

	// user
	private UserServiceLoader loaderUser = null;

	/** Set chat open and add click */
	private View.OnClickListener onChatClickListener = new View.OnClickListener() {

		// A logged-in user gets the chat with the creator. Anyone else is sent to
		// AccessAppActivity with request code 0, whose result onActivityResult passes on to the
		// Facebook callback manager.
		@Override
		public void onClick(View view) {
			if (FUtils.isUserLogged(getApplicationContext())) {
				startChat(userCreator);
			} else {
				Log.d(TAG, "Utente non loggato");
				Intent intent = new Intent(getApplicationContext(), AccessAppActivity.class);
				ContentDetailsActivityCompat.this.startActivityForResult(intent, 0);
			}
		}

	};

	/** CALLBACK PER LIKE;UNLIKE Prodotto */
	private LikeLoaderDelegate productLike = new LikeLoaderDelegate() {

		// The like was already shown on screen by likeProduct. Here, errors are only logged, and a
		// "success" status marks the home and notification tabs for refresh.
		@Override
		public void liked(String status, String error_message) {
			Log.d(TAG, "productLike  ==>  liked");
			if (error_message != null) {
				Log.d(TAG, error_message);
			} else {
				if (status.equals("success")) {
					Log.d(TAG, "LIKE prodotto eseguito!");
					// tabs update
					FUtils.setTabHomeUpdated(true, getApplicationContext());
					FUtils.setTabNotificationsUpdated(true, getApplicationContext());
				}
			}
		}

	};

	/*
	 * Classe locale per click sull'immagine dell'utente che ha creato il prodotto
	 */
	public View.OnClickListener onCreatedByClickListenet = new View.OnClickListener() {
			// Opens the profile of the content's creator, which the application chooses through
			// showUserDetail.
			@Override
			public void onClick(View v) {
				Log.d(TAG, "CreatedBy - OnClick!!");
				String username = content.getCreatedBy();
				showUserDetail(username);
			}
		};

	/*
	 * Classe locale per click sul telefono del contenuto
	 */
	public View.OnClickListener myPhone_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "Phone - OnClick!!");
			// The number comes from the view tag that setBoxContacts sets; the row is only visible
			// when a valid phone was found.
			String phone_number = v.getTag().toString();
			FUtils.callPhoneNumber(phone_number, getApplicationContext());
		}
	};

	/*
	 * Classe locale per click sull'email del contenuto
	 */
	public View.OnClickListener myEmail_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads the first value of the "email" property again instead of the view text; the
			// row is shown only when setBoxContacts found a valid email.
			String email = content.getProperties().get("email").getValues().get(0);
			Log.d(TAG, "Email "+email);
			FUtils.sendEmail(email, ContentDetailsActivityCompat.this);
		}
	};

	/*
	 * Classe locale per click sul nome del POI
	 */
	public View.OnClickListener myShopName_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "ShopName - OnClick!!");
			String poi_id = content.getShop();
			showPoiDetail(poi_id);
		}
	};

	/*
	 * Classe locale per click sull'indirizzo del POI
	 */
	public View.OnClickListener myShopAddress_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "ShopAddress - OnClick!!");
			// localizza su mappa
			String uri = "https://maps.google.com/maps?f=d&daddr=" + Uri.encode(poi.getFormatted_address());
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			startActivity(intent);
		}
	};

	/*
	 * Classe locale per click sul bottone LIKE
	 */
	public View.OnClickListener myBottonLike_listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "myBottonLike_listener ==> Click");
			if (FUtils.isUserLogged(getApplicationContext())) {
				Log.d(TAG, "Utente giÃ  loggato");
				/*
				 * Eseguo il LIKE/UNLIKE
				 */
				String label_button = ((TextView) v).getText().toString();
				String btn_like_text = getResources().getString(R.string.lbl_button_like);
				String operation;
				if (label_button.equals(btn_like_text)) {
					operation = "LIKE";
				} else {
					operation = "UNLIKE";
				}
				likeProduct(operation);
			} else {
				Log.d(TAG, "Utente non loggato");
				// login
				Intent intent = new Intent(getApplicationContext(), AccessAppActivity.class);
				ContentDetailsActivityCompat.this.startActivityForResult(intent, 0);
			}
		}
	};

	/*
	 * Classe locale per click sulla label del numero dei Like
	 */
	public View.OnClickListener myLikesCount_Listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "LikesCount - OnClick!!");
			int num_likes = getLikesCountValue();
			// A count of zero opens nothing; any other count opens the list of users who liked the
			// item.
			if (num_likes != 0) {
				showProductLikes(content.getId());
			}
		}
	};

	/*
	 * Classe locale per click sul bottone Comments
	 */
	public View.OnClickListener myBottonComments_listener = new View.OnClickListener() {

		// Comments need a logged-in user and receive the whole Content object. Otherwise the login
		// screen opens with request code 0.
		@Override
		public void onClick(View v) {
			Log.d(TAG, "myBottonComments_listener ==> Click");
			if (FUtils.isUserLogged(getApplicationContext())) {
				Intent intent = new Intent(getApplicationContext(), CommentsListActivity.class);
				intent.putExtra("Content", content);
				ContentDetailsActivityCompat.this.startActivityForResult(intent, 0);
			} else {
				Log.d(TAG, "Utente non loggato");
				// login
				Intent intent = new Intent(getApplicationContext(), AccessAppActivity.class);
				ContentDetailsActivityCompat.this.startActivityForResult(intent, 0);
			}
		}
	};

	/*
	 * Classe locale per click sul bottone Share
	 */
	public View.OnClickListener onShareClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "onShareClickListener ==> Click");
			// Every click shows a new bottom sheet instance.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			BottomSheetShareFragment dialog = new BottomSheetShareFragment();
			dialog.show(ft, BottomSheetShareFragment.class.getSimpleName());
		}
	};

	/*
	 * Classe locale per click sul bottone Acquista
	 */
	public View.OnClickListener myBtnBuy_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "myBtnBuy_listener ==> Click");
			// Only logged-in users reach the cart; others are sent to the login screen.
			if (FUtils.isUserLogged(getApplicationContext())) {
				addItemToCart();
			} else {
				Log.d(TAG, "Utente non loggato");
				// login
				Intent intent = new Intent(getApplicationContext(), AccessAppActivity.class);
				ContentDetailsActivityCompat.this.startActivityForResult(intent, 0);
			}
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved by enum name so that onCreate can restore it with valueOf.
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}

	/**
	 * Static so that the static share and copy methods can read it; each instance also keeps its
	 * own copy in thisContent, which onStart and contentsLoaded keep in step.
	 */
	protected static Content content = null;

	private Content thisContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		instance = this;
		// The intent extra "Content" may be missing; content then stays null and no reload is
		// started.
		content = (Content) getIntent().getSerializableExtra("Content");
		thisContent = content;
		if (content != null) {
			Log.d(TAG, "ContentId= " + content.getId());
		}
		// GoogleAnalytics
		googleAnalyticsInit();
		/*
		 * FACEBOOK
		 */
		callbackManager = CallbackManager.Factory.create();
		// Login results reach these callbacks through callbackManager, which onActivityResult
		// feeds; the share dialog callback is registered on the same manager.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// After a successful login, any share that was queued runs now.
				handlePendingAction();
			}

			@Override
			public void onCancel() {
				// A cancel or an authorization error alerts the user only when an action was
				// queued, and then clears it.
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
				new AlertDialog.Builder(ContentDetailsActivityCompat.this)
						.setTitle("Cancelled")
						.setMessage("Unable to perform selected action because permissions were not granted.")
						.setPositiveButton("OK", null)
						.show();
			}
		});
		// The saved name is always present because onSaveInstanceState always writes it.
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			pendingAction = PendingAction.valueOf(name);
		}
		// The profile can arrive after the login callback, so a profile change retries the queued
		// action as well; tracking stops in onDestroy.
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
				// It's possible that we were waiting for Profile to be populated in order to
				// post a status update.
				handlePendingAction();
			}
		};
		// Checked once per creation and kept in a static field for the static share path.
		canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
		// Create the ShareDialog initializing it with "this" activity context.
		// We will seek to share a link so let's initialize a "ShareDialog" with the ShareLinkContent capability.
		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackManager, shareCallback);
		// The layout must be set before rootView and the view fields are looked up.
		setContentView(R.layout.activity_compat_content_details);
		rootView = instance.getWindow().getDecorView().findViewById(android.R.id.content);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		registerViews();
		initViews();
		initViewListeners();
		// Sizes the image area from the intent's copy before the fresh content arrives;
		// loadContentImage sizes it again later.
		initImageHeight();
		// The displayed data comes only from this reload; showContent runs in contentsLoaded, not
		// here.
		if (content != null && content.getId() != null) {
			loadContent(content.getId());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 (login and comments) and any unmatched code go to the Facebook callback
		// manager. A RESULT_OK from the parking screen reloads the content so the new availability
		// shows.
		switch (requestCode) {
			case 0:
			default:
				callbackManager.onActivityResult(requestCode, resultCode, data);
				break;
			case FUtils.PARKING_AVAILABILITY_REQUEST: // requestCode from ParkingAvailabilityActivity
				switch (resultCode) {
					case RESULT_OK:
						loadContent(content.getId());
						break;
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		profileTracker.stopTracking();
		// Only the owning instance clears the shared references, so destroying an older instance
		// leaves a newer one working.
		if (instance == this) {
			instance = null;
			rootView = null;
		}
	}

	/**
	 * The queued action is cleared before it runs, so postContent can queue it again when it still
	 * cannot publish.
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
	 * REST Service Facebook Share
	 */
	private static void postContent() {
		// Builds link content from the static content's title and description, its product link
		// and its image link. It shares straight through ShareApi only when a profile is loaded
		// and the publish permission is granted; otherwise it leaves POST_CONTENT queued for the
		// login or profile callbacks. A null content throws.
		String id = content.getId();
		String title = content.getTitle();
		String description = content.getDescription();
		String link = getLinkProduct(id);
		String picture = getLinkProductImage(id);

		ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentTitle(title)
				.setContentDescription(description)
				.setContentUrl(Uri.parse(link))
			.setImageUrl(Uri.parse(picture))
			.build();

		Profile profile = Profile.getCurrentProfile();
		if (profile != null && hasPublishPermission()) {
			ShareApi.share(linkContent, shareCallback);
		} else {
			pendingAction = PendingAction.POST_CONTENT;
		}
	}

	/**
	 * True only when a current access token exists and its permissions include "publish_actions".
	 */
	private static boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && accessToken.getPermissions().contains(PERMISSION);
	}

	/**
	 * With a token, the action is queued and either runs at once or waits for a publish-permission
	 * request made from instance. Without a token, it runs only when allowNoToken is true;
	 * postContent then finds no permission and leaves it queued. When both are false, nothing
	 * happens.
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
				LoginManager.getInstance().logInWithPublishPermissions(instance, Arrays.asList(PERMISSION));
			}
		} else if (allowNoToken) {
			pendingAction = action;
			handlePendingAction();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps references to the items so that initMenuContent can change their visibility once
		// the content is loaded.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.content_details_activity_menu, menu);
		menuItemShareWithFacebook = menu.findItem(R.id.actionbar_share_with_facebook);
		menuItemCopyUrl = menu.findItem(R.id.actionbar_copy_url);
		menuItemDelete = menu.findItem(R.id.actionbar_delete);
		menuItemReport = menu.findItem(R.id.actionbar_report);
		menuItemParking = menu.findItem(R.id.actionbar_parking);
		initMenuContent();
		return true; //should display menu
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each known item has its own handler; anything else goes to the superclass.
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			closeAndReturnBack();
		} else if (itemId == R.id.actionbar_share_with_facebook) {
			onShareWithFacebookClick(item);
		} else if (itemId == R.id.actionbar_copy_url) {
			onCopyUrlClick(item);
		} else if (itemId == R.id.actionbar_delete) {
			onDeleteClick(item);
		} else if (itemId == R.id.actionbar_report)	{
			onReportClick(item);
		} else if (itemId == R.id.actionbar_parking) {
			onParkingClick(item);
		} else { //no one of the above items has been clicked and thus go back to activity
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void initMenuContent() {
		// Runs both after the menu is built and after content loads. It returns early until both
		// have happened, so whichever comes second sets the visibility.
		if (menuItemDelete == null || content == null) return; // the menu is not made yet
		boolean userLogged = FUtils.isUserLogged(this);
		boolean userLoggedFacebook = AccessToken.getCurrentAccessToken() != null;
		if (userLogged) {
			// The logged-in user owns the item when their username equals the content's createdBy;
			// only the owner sees delete, and parking only for parking items.
			boolean userLoggedCoincidesWithCreator = FUtils.getUserLogged(this).getUsername().equals(content.getCreatedBy());
			if (userLoggedFacebook) {
				menuItemShareWithFacebook.setVisible(true);
			}
			if (userLoggedCoincidesWithCreator) {
				menuItemDelete.setVisible(true);
			}
			if (userLoggedCoincidesWithCreator && isContentCategoryParking()) {
				menuItemParking.setVisible(true);
			}
		}
	}

	public static void onShareWithFacebookClick(MenuItem item) {
		Log.d(TAG, "onShareWithFacebookClick");
			// Static so that the bottom sheet and the retry snackbar can call it; the item
			// argument is not used.
			performPublish(PendingAction.POST_CONTENT, canPresentShareDialog);
	}

	public static void onCopyUrlClick(MenuItem item) {
		Log.d(TAG, "onCopyUrlClick");
		// Copies the product link built by getLinkProduct and confirms with a snackbar on the
		// current rootView.
		String contentId = content.getId();
		String message = getLinkProduct(contentId);
		ClipboardManager clipboard = (ClipboardManager) MyApplication.getInstance().getSystemService(CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copy URL", message);
		clipboard.setPrimaryClip(clip);
		Snackbar.make(rootView.findViewById(R.id.coordinator),
				MyApplication.getInstance().getString(R.string.content_copy_url_success),
				Snackbar.LENGTH_SHORT).show();
	}

	/**
	 * ACTION BAR DELETE Prodotto
	 */
	public void onDeleteClick(MenuItem item) {
		// Asks for confirmation first; only the positive button starts the delete.
		Log.d(TAG, "onDeleteClick");
		/*
		 * Conferma cancellazione Prodotto selezionato
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_dialog_delete_item_title)
		.setMessage(R.string.confirm_dialog_delete_item_messagge)
		.setPositiveButton(R.string.delete_item_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				/*
				 * Lancio il servizio di cancellazione
				 */
				deleteItemConfirmed();
			}
		})
		.setNegativeButton(R.string.delete_item_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// User cancelled the dialog
			}
		});
		builder.show();
	}

	/**
	 * ACTION BAR FSEGNALA ABUSO
	 * @param item
	 */
	public void onReportClick(MenuItem item) {
		Log.d(TAG, "onReportClick");
		// Opens the abuse report screen with objectType "Product" and the content id.
		String productId = content.getId();
		Intent intent = new Intent(this, ReportAbuseActivity.class);
		intent.putExtra("objectType", "Product");
		intent.putExtra("objectId", productId);
		startActivity(intent);
	}

	/**
	 * ACTION BAR PARKING
	 * @param item
	 */
	public void onParkingClick(MenuItem item) {
		Log.d(TAG, "onParkingClick");
		// Uses the parking request code so that onActivityResult can reload the content when the
		// parking screen returns RESULT_OK.
		Intent intent = new Intent(this, ParkingAvailabilityActivity.class);
		intent.putExtra("Content", content);
		startActivityForResult(intent, FUtils.PARKING_AVAILABILITY_REQUEST);
	}

	/**
	 * A content counts as parking when its category string ends with "parcheggi"; a null category
	 * throws.
	 */
	private boolean isContentCategoryParking() {
		boolean isContentCategoryParking = false;
		String category = content.getCategory();
		if (category.endsWith("parcheggi")) {
			isContentCategoryParking = true;
		}
		return isContentCategoryParking;
	}

	/**
	 * Joins the service host, the products path and the id as "%s%s/%s". For example, host "H",
	 * path "/p" and id "42" give "H/p/42". getLinkProductImage appends "/image" to the same link.
	 */
	private static String getLinkProduct(String id) {
		String service_host = ServiceUtil.serviceHost(MyApplication.getInstance());
		String service_products = ServiceUtil.servicePartialUrl("service_products", MyApplication.getInstance());
		String link = String.format("%s%s/%s", service_host, service_products, id);
		Log.d(TAG, "getLinkProduct\t-\tlink: "+link);
		return link;
	}

	private static String getLinkProductImage(String id) {
		String service_host = ServiceUtil.serviceHost(MyApplication.getInstance());
		String service_products = ServiceUtil.servicePartialUrl("service_products", MyApplication.getInstance());
		String link = String.format("%s%s/%s/image", service_host, service_products, id);
		Log.d(TAG, "getLinkProductImage\t-\tlink: "+link);
		return link;
	}

	/**
	 * Sends the delete for the current content id with the logged-in user; the outcome comes back
	 * in contentDeleted.
	 */
	public void deleteItemConfirmed() {
		Log.d(TAG, "delete confirmed of product.");
		String productId = content.getId();
		ContentDeleteDAO loaderDelete = new ContentDeleteDAO(this, this);
		loaderDelete.delete(productId, FUtils.getUserLogged(this));
	}

	@Override
	public void contentDeleted(boolean result) {
		if (result) {
			// tabs update
			FUtils.setTabHomeUpdated(true, this);
			finish();
		} else {
			Log.d(TAG, "Errore nella cancellazioen del contenuto!");
			String message = getResources().getString(R.string.content_delete_error);
			FUtils.printMessage(this, message, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Sets the image view to the full screen width and a height that keeps the aspect ratio. For
	 * example, an 800x600 image on a 1080 px screen gives 600*1080/800 = 810. Missing or
	 * unparsable sizes, or a width of zero (integer division), throw and leave the layout as it
	 * was.
	 */
	private void initImageHeight() {
		try {
			int originalImageHeightPx = (int) Float.parseFloat(content.getImageSizeHeight());
			int originalImageWidthPx = (int) Float.parseFloat(content.getImageSizeWidth());
			// scale image to fit screen
			double widthRatio = 1.0;
			int displayWidthPixel = getResources().getDisplayMetrics().widthPixels;
			int newImageWidthPx = (int) Math.round(displayWidthPixel * widthRatio);
			int newImageHeightPx = Math.round(originalImageHeightPx * newImageWidthPx / originalImageWidthPx);
			// resize layout
			ivContent.getLayoutParams().width = newImageWidthPx;
			ivContent.getLayoutParams().height = newImageHeightPx;
		} catch (Exception e) {
			Log.d(TAG, "initImageHeight NOT possible!");
		}
	}

	/**
	 * Searches by id from page 0 with the page size from resources, passing the logged-in user and
	 * the current location; results arrive in contentsLoaded.
	 */
	private void loadContent(String contentId) {
		User userLogged = FUtils.getUserLogged(this);
		Location currentLocation = FUtils.getCurrentLocation(this);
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
	 * An error is shown as a toast. Otherwise the first result replaces both content copies and
	 * fills the screen, and an empty list leaves it as it was.
	 */
	@Override
	public void contentsLoaded(List<Content> contents, String error_message) {
		Log.d(TAG, "contentsLoaded");
		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
		} else {
			if (contents.size() > 0) {
				content = contents.get(0);
				thisContent = content;

				showContent();
				//Load Creator info (user)
				loadAndShowUserInfo();
			}
		}
	}

	/**
	 * Load Creator info (user)
	 */
	private void loadAndShowUserInfo() {
		// Looks up the creator by username; the result comes back in usersLoaded.
		String username = content.getCreatedBy();
		initUserLoader(username);
		loaderUser.loadUsers();
	}

	/**
	 * One result per page is enough because the search is by username.
	 */
	private void initUserLoader(String username) {
		Log.d(TAG, "==>> initUserLoader");
		UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(this);
		loader.setUsername(username);
		loader.setStartPage(0);
		loader.setPageSize(1);
		loader.getUserDAO().setDelegate(this);
		loaderUser = loader;
	}

	/**
	 * The first user becomes the creator. Contacts are filled only after that, because the chat
	 * row they show needs userCreator.
	 */
	@Override
	public void usersLoaded(List<User> users, String error_message) {
		Log.d(TAG, "User info loaded!!!");
		if (error_message != null) {
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
		} else {
			if (users != null && !users.isEmpty()) {
				userCreator = users.get(0);
				setBoxCreator(userCreator);
				setBoxContacts();
			}
		}
	}

	/**
	 * Fills the boxes and the menu only when content is present; otherwise it shows a not-found
	 * message.
	 */
	private void showContent() {
		if (content != null) {
			showContentDetails();
			initMenuContent();
		} else {
			Log.d(TAG, "Contenuto non trovato.");
			FUtils.printMessage(this, getResources().getString(R.string.content_not_found), Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Every field here must be assigned before initViewListeners and the setBox methods use it.
	 */
	protected void registerViews() {
		boxImage = (RelativeLayout) findViewById(R.id.boxImage);
		pbContentImage = (ProgressBar) findViewById(R.id.pbContentImage);
		ivContent = (ImageView) findViewById(R.id.ivContent);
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
	}

	/**
	 * Tints the like, comment and share icons grey_700 and puts them on the button text views.
	 */
	private void initViews() {
		Drawable likeDrawable = ImageUtils.changeDrawableColor(this, R.color.grey_700,
				R.drawable.ic_favorite_white_18dp);
		ImageUtils.setDrawablePosition(tvBtnLike, likeDrawable, null);
		Drawable commentsDrawable = ImageUtils.changeDrawableColor(this, R.color.grey_700,
				R.drawable.ic_mode_comment_white_18dp);
		ImageUtils.setDrawablePosition(tvBtnComments, commentsDrawable, null);
		Drawable shareDrawable = ImageUtils.changeDrawableColor(this, R.color.grey_700,
				R.drawable.ic_share_white_18dp);
		ImageUtils.setDrawablePosition(tvBtnShare, shareDrawable, null);
	}

	/**
	 * The listeners read content and poi when clicked, not when they are attached.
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
	}

	/**
	 * setBoxPoi comes last because it also starts the shop load whose callback fills the address
	 * and the map.
	 */
	protected void showContentDetails() {
		setActivityTitle();
		setBoxContentImage();
		setBoxLike();
		setBoxComments();
		setBoxShare();
		setBoxParkingAvailability();
		setBoxBuy();
		setBoxPrice();
		setBoxRemainingTime();
		setBoxTitle();
		setBoxDescription();
		setBoxValidity();
		setBoxPoi();
	}

	/**
	 * An empty or null title falls back to the default details title.
	 */
	private void setActivityTitle() {
		String actionBarTitle;
		if (content.getTitle() != null && ! content.getTitle().isEmpty()) {
			actionBarTitle = content.getTitle();
		} else {
			actionBarTitle = getResources().getString(R.string.content_details_default_title);
		}
		setTitle(actionBarTitle);
	}

	/**
	 * The image URL is stored as the view tag before the image is loaded.
	 */
	private void setBoxContentImage() {
		ivContent.setTag(content.getImageURL());
		loadContentImage();
	}

	/**
	 * A null, empty or "search?url="-ending URL counts as having no image and shows the
	 * placeholder.
	 */
	private void loadContentImage() {
		AQuery aq = new AQuery(this);
		if (content.getImageURL() != null && !content.getImageURL().equals("") && !content.getImageURL().endsWith("search?url=")) {
			int originalImageHeightPx = (int) Float.parseFloat(content.getImageSizeHeight());
			int originalImageWidthPx = (int) Float.parseFloat(content.getImageSizeWidth());
			// scale image to fit screen
			double widthRatio = 1.0;
			// device screen width in pixels
			int displayWidthPixel = getResources().getDisplayMetrics().widthPixels;
			// Same width-fit scaling as initImageHeight, but here parsing errors are not caught.
			int newImageWidthPx = (int) Math.round(displayWidthPixel * widthRatio);
			int newImageHeightPx = Math.round(originalImageHeightPx * newImageWidthPx / originalImageWidthPx);
			// resize layout
			ivContent.getLayoutParams().width = newImageWidthPx;
			ivContent.getLayoutParams().height = newImageHeightPx;
			// PROPER IMAGE URL (used Image Resize API)
			String imageUrl = content.getImageURL() + "&h=" + newImageHeightPx + "&w=" + newImageWidthPx;
			// resize progress bar
			double height_progress_bar_ratio = 0.3;
			// The spinner is a square whose side is 30% of the screen width, for example 1080 px
			// gives 324 px.
			int content_image_progress_bar_height = (int) Math.round(displayWidthPixel * height_progress_bar_ratio);
			pbContentImage.getLayoutParams().width = content_image_progress_bar_height;
			pbContentImage.getLayoutParams().height = content_image_progress_bar_height;
			boolean memCache = true;
			boolean fileCache = false;
			// The request appends &h and &w of the scaled size to the URL and caches the image in
			// memory only, not on disk.
			aq.id(R.id.ivContent)
					.progress(R.id.pbContentImage)
					.image(imageUrl, memCache, fileCache, newImageWidthPx, 0, null, -1);
		} else {
			/*
			 * Il Content non ha l'immagine impostata
			 */
			int originalImageHeightPx = 720;
			// The placeholder uses a 1280x720 ratio. A 1080 px screen gives 720*1080/1280 = 607
			// after integer division.
			int originalImageWidthPx = 1280;
			// scale image to fit screen
			double widthRatio = 1.0;
			int displayWidthPixel = getResources().getDisplayMetrics().widthPixels;
			int newImageWidthPx = (int) Math.round(displayWidthPixel * widthRatio);
			int newImageHeightPx = Math.round(originalImageHeightPx * newImageWidthPx / originalImageWidthPx);
			// resize layout
			ivContent.getLayoutParams().width = newImageWidthPx;
			ivContent.getLayoutParams().height = newImageHeightPx;
			aq.id(ivContent).image(getResources().getDrawable(R.drawable.placeholder_no_image));
		}
	}

	private void setBoxLike() {
		setLabelButtonLike();
		setLikesCount();
	}

	/**
	 * Only the exact value "NO" shows the like label; any other value shows unlike. A null value
	 * throws.
	 */
	private void setLabelButtonLike() {
		if (content.getUserLiked().equals("NO")) {
			tvBtnLike.setText(R.string.lbl_button_like);
		} else {
			tvBtnLike.setText(R.string.lbl_button_unlike);
		}
	}

	/**
	 * A null or empty count shows as "0". Exactly "1" uses the singular string, and every other
	 * value, "0" included, uses the plural one.
	 */
	private void setLikesCount() {
		// 0 likes
		String likesCount;
		if (content.getLikesCount() != null && !content.getLikesCount().equals("")) {
			likesCount = content.getLikesCount();
		} else {
			likesCount = "0";
		}
		// format the text
		String strLikes;
		if (likesCount.equals("1")) {
			strLikes = String.format(getResources().getString(R.string.deal_likes_count_one), likesCount);
		} else {
			strLikes = String.format(getResources().getString(R.string.deal_likes_count_more), likesCount);
		}
		// show likes count
		tvLikesCount.setText(strLikes);
	}

	private void setBoxComments() {
		// Comments appear only when the resource flag is exactly "YES".
		if (getResources().getString(R.string.isCommentsEnabled).equals("YES")) {
			// show comments
			boxComments.setVisibility(View.VISIBLE);
		} else {
			boxComments.setVisibility(View.GONE);
		}
	}

	/**
	 * Sharing appears only when the resource flag is exactly "YES".
	 */
	private void setBoxShare() {
		if (getResources().getString(R.string.is_share_enabled).equals("YES")) {
			boxShare.setVisibility(View.VISIBLE);
		} else {
			boxShare.setVisibility(View.GONE);
		}
	}

	/**
	 * The box shows whenever the property exists, first with the no-availability text. That text
	 * is replaced with the count only when the first value parses to a positive integer; any parse
	 * error keeps the default.
	 */
	private void setBoxParkingAvailability() {
		Map<String, Property> properties = content.getProperties();
		if (properties != null && properties.containsKey("parking_availability")) {
			Property parkingAvailability = properties.get("parking_availability");
			boxParkingAvailability.setVisibility(View.VISIBLE);
			String message = getResources().getString(R.string.no_parking_availability_tv);
			tvParkingAvailability.setText(message);
			try {
				int availability = Integer.parseInt(parkingAvailability.getValues().get(0));
				if (availability > 0) {
					message = String.format(getResources().getString(R.string.parking_availability_tv), availability);
					tvParkingAvailability.setText(message);
				}
			} catch (Exception e) {
			}
		} else {
			boxParkingAvailability.setVisibility(View.GONE);
		}
	}

	protected void setBoxBuy() {
		try {
			/**
			 * Il tag indica se l'utente ha abilitato il tasto "acquista" nelle Impostazioni*/
			String isBuyEnabled = getResources().getString(R.string.isBuyEnabled);
			/**
			 * Il tag indica (se presente) il numero di Item presenti a magazzino*/
			Property available = content.getProperties().get("available");
			// An item can be bought when it has an "available" property, a non-empty end price and
			// a first available value above 0. For example, "3" shows the box and "0" or "-1"
			// hides it. Any exception hides it too.
			boolean purchasable = available != null && !content.getEndPrice().equals("") && !(Double.parseDouble(available.getValues().get(0)) <= 0);
			if (isBuyEnabled.equals("YES") && purchasable) {
				boxBuy.setVisibility(View.VISIBLE);
			} else {
				boxBuy.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			boxBuy.setVisibility(View.GONE);
		}
	}

	/**
	 * The price table hides only when start price, end price and discount are all missing.
	 */
	protected void setBoxPrice() {
		String strStartPrice = getStartPrice();
		String strEndPrice = getEndPrice();
		String strDiscount = getDiscount();
		if (strStartPrice == null && strEndPrice == null && strDiscount == null) {
			boxPrice.setVisibility(View.GONE);
		} else {
			boxPrice.setVisibility(View.VISIBLE);
			setDiscount(strDiscount);
			setInfoPrice(strStartPrice, strEndPrice);
		}
	}

	protected void setInfoPrice(String strStartPrice, String strEndPrice) {
		// start & end price
		if (strEndPrice == null) {
			// A lone start price is shown in the end-price view. Equal prices show once. Different
			// prices show the start struck through beside the end price.
			if (strStartPrice == null) {
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.GONE);
			} else {
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.VISIBLE);
				tvEndPrice.setText(strStartPrice);
			}
		} else {
			if (strStartPrice == null) {
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.VISIBLE);
				tvEndPrice.setText(strEndPrice);
			} else if (strStartPrice.equals(strEndPrice)) {
				tvStartPrice.setVisibility(View.GONE);
				tvEndPrice.setVisibility(View.VISIBLE);
				tvEndPrice.setText(strEndPrice);
			} else {
				tvStartPrice.setVisibility(View.VISIBLE);
				tvEndPrice.setVisibility(View.VISIBLE);
				tvStartPrice.setText(strStartPrice);
				tvStartPrice.setPaintFlags(tvStartPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				tvEndPrice.setText(strEndPrice);
			}
		}
	}

	/**
	 * Parsed as a double and formatted with grouping and two decimals after the pattern's literal
	 * prefix; separators follow the default locale. Because the integer part uses "#", 0.5 formats
	 * as ".50". A value that cannot be parsed returns null, so it counts as absent.
	 */
	private String getStartPrice() {
		String strStartPrice = null;
		if (content.getStartPrice() != null && !content.getStartPrice().isEmpty()) {
			try {
				double startPrice = Double.parseDouble(content.getStartPrice());
				DecimalFormat formatter = new DecimalFormat("\u00e2\u201a\u00ac #,###.00");
				strStartPrice = formatter.format(startPrice);
			} catch (Exception e) {

			}
		}
		return strStartPrice;
	}

	/**
	 * Same parsing and formatting as getStartPrice, applied to the end price.
	 */
	private String getEndPrice() {
		String strEndPrice = null;
		if (content.getEndPrice() != null && !content.getEndPrice().isEmpty()) {
			try {
				double endPrice = Double.parseDouble(content.getEndPrice());
				DecimalFormat formatter = new DecimalFormat("\u00e2\u201a\u00ac #,###.00");
				strEndPrice = formatter.format(endPrice);
			} catch (Exception e) {

			}
		}
		return strEndPrice;
	}

	/**
	 * The discount string is passed through as is; only null or empty count as absent.
	 */
	private String getDiscount() {
		String strDiscount = null;
		if (content.getDiscount() != null && ! content.getDiscount().isEmpty()) {
			try {
				strDiscount = content.getDiscount();
			} catch (Exception e) {

			}
		}
		return strDiscount;
	}

	/**
	 * A missing discount or exactly "0" hides both the label and the value; anything else is put
	 * into the discount string resource.
	 */
	protected void setDiscount(String strDiscount) {
		if (strDiscount == null || strDiscount.equals("0")) {
			tvDiscountLabel.setVisibility(View.GONE);
			tvDiscount.setVisibility(View.GONE);
		} else {
			tvDiscountLabel.setVisibility(View.VISIBLE);
			tvDiscount.setVisibility(View.VISIBLE);
			strDiscount = String.format(getResources().getString(R.string.discount), strDiscount);
			tvDiscount.setText(strDiscount);
		}
	}

	/**
	 * The box hides when there is no end date, when it cannot be parsed, or when it falls after
	 * the limit date built below; otherwise it shows the difference between now and the end date.
	 */
	private void setBoxRemainingTime() {
		if (content.getEndDate() == null || content.getEndDate().isEmpty()) {
			// endDate not present
			boxRemainingTime.setVisibility(View.GONE);
			tvRemainingTimeLabel.setVisibility(View.INVISIBLE);
			tvRemainingTime.setVisibility(View.INVISIBLE);
		} else {
			try {
				// End dates use the "EEE, dd MMM yyyy HH:mm:ss Z" format with US month and day
				// names, the same format used for the start and creation dates.
				Date endDate = FUtils.convertStringToDate(content.getEndDate(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
				// Only year, month and day are set, so the limit keeps the current time of day.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.YEAR, 2500);
				cal.set(Calendar.MONTH, 1);
				cal.set(Calendar.DATE, 1);
				Date dateMax = cal.getTime();
				if (endDate.after(dateMax)) {
					// endDate beyond year 2500 => hide remaining time label
					boxRemainingTime.setVisibility(View.GONE);
					tvRemainingTimeLabel.setVisibility(View.INVISIBLE);
					tvRemainingTime.setVisibility(View.INVISIBLE);
				} else {
					// endDate present and not a forever offer
					boxRemainingTime.setVisibility(View.VISIBLE);
					tvRemainingTimeLabel.setVisibility(View.VISIBLE);
					tvRemainingTime.setVisibility(View.VISIBLE);
					Date today = new Date();
					String remainingTime = FUtils.dateDifference(today, endDate, this);
					tvRemainingTime.setText(remainingTime);
				}
			} catch (Exception e) {
				boxRemainingTime.setVisibility(View.GONE);
				tvRemainingTimeLabel.setVisibility(View.INVISIBLE);
				tvRemainingTime.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void setBoxTitle() {
		if (content.getTitle() == null || content.getTitle().isEmpty()) {
			boxTitle.setVisibility(View.GONE);
			tvTitle.setVisibility(View.GONE);
		} else {
			boxTitle.setVisibility(View.VISIBLE);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(content.getTitle());
		}
	}

	protected void setBoxDescription() {
		if (content.getDescription() == null || content.getDescription().isEmpty()) {
			boxDescription.setVisibility(View.GONE);
			tvDescription.setVisibility(View.GONE);
		} else {
			boxDescription.setVisibility(View.VISIBLE);
			tvDescription.setVisibility(View.VISIBLE);
			// format description (pattern for hyperlinks)
			HashMap<String, String> links = new HashMap<String, String>();
			String regex;
			// The first pattern finds "[[", an http or https URL, any characters other than "]",
			// and then "]]".
			regex = "\\[\\[https?://[^\\]\\]]*\\]\\]";
			String workingText = content.getDescription();
			Pattern p = Pattern.compile(regex);
			boolean find_next_link = true;
			while (find_next_link) {
				Matcher m = p.matcher(workingText);
				if (m.find()) {
					Log.d(TAG, "match is:" + m.group());
					String regex2 = "\\[\\[(https?://[^\\]\\]|]*)[|]*([^\\]\\]|]*)\\]\\]";
					Pattern p2 = Pattern.compile(regex2);
					Matcher m2 = p2.matcher(m.group());
					if (m2.matches()) {
						String link_url = m2.group(1);
						String link_text = m2.group(2).isEmpty() ? link_url : m2.group(2);
						links.put(link_text, link_url);
					}
					// Removes the first token and searches again from the start, so the loop ends
					// once no token is left.
					workingText = m.replaceFirst("");
				} else {
					find_next_link = false;
				}
			}
			// make links (http URLs) clickable in this description
			enableLinksDescription();
			tvDescription.setText(workingText);
			setBoxLinks(links);
		}
	}

	/**
	 * make links (http URLs) clickable in this description
	 */
	protected void enableLinksDescription() {
		// Linkify turns plain URLs, emails and numbers still left in the text into links; token
		// links appear only in the links box.
		tvDescription.setAutoLinkMask(Linkify.ALL);
		tvDescription.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Old link views are removed first, so calling this again does not add them twice. An empty
	 * map hides the box.
	 */
	protected void setBoxLinks(Map<String, String> links) {
		boxLinks.removeAllViews();
		if (links.size() == 0) {
			boxLinks.setVisibility(View.GONE);
		} else {
			boxLinks.setVisibility(View.VISIBLE);
			// Views get ids 1, 2, 3 and so on. Each one after the first is placed below the
			// previous id, so the links stack in HashMap iteration order, which need not match
			// their order in the description.
			int anchor = 0; int i = 1;
			for (Map.Entry<String, String> link : links.entrySet()) {
				TextView mTextView = new TextView(this);
				mTextView.setId(i);
				mTextView.setText(link.getKey());
				mTextView.setTag(link.getValue());
				mTextView.setPadding(5, 5, 5, 5);
				mTextView.setTextAppearance(this, android.R.style.TextAppearance);
				mTextView.setTextColor(getResources().getColor(R.color.textColorLink));
				mTextView.setTypeface(null, Typeface.BOLD);
				mTextView.setClickable(true);
				// add Event
				View.OnClickListener myTextviewListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String url = ((TextView)v).getTag().toString();
						FUtils.openUrlInBrowser(url, getApplicationContext());
					}
				};
				mTextView.setOnClickListener(myTextviewListener);
				// The URL kept in each view's tag is what the click listener opens in the browser.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (i != 1) {
					params.addRule(RelativeLayout.BELOW, anchor);
				}
				boxLinks.addView(mTextView, params);
				i++;
				anchor = mTextView.getId();
			}
		}
	}

	/**
	 * Parses both dates and hides the box for infinite validity or any error. When both dates
	 * format to the same "dd MMM yyyy" day, the single-date string is used; otherwise the from-to
	 * string is used.
	 */
	private void setBoxValidity() {
		try {
			Date startDate = FUtils.convertStringToDate(content.getStartDate(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			Date endDate = FUtils.convertStringToDate(content.getEndDate(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
			if (dealHasInfiniteValidity(startDate, endDate)) {
				boxValidity.setVisibility(View.GONE);
			} else {
				boxValidity.setVisibility(View.VISIBLE);
				String strStart = FUtils.convertDateToString(startDate, "dd MMM yyyy", Locale.getDefault());
				String strEnd = FUtils.convertDateToString(endDate, "dd MMM yyyy", Locale.getDefault());
				if (strStart.equals(strEnd)) {
					String validity = String.format(getResources().getString(R.string.content_validity), strStart);
					Spanned styledText = Html.fromHtml(validity);
					tvValidity.setText(styledText);
				} else {
					String validity = String.format(getResources().getString(R.string.content_validity_from_to), strStart, strEnd);
					Spanned styledText = Html.fromHtml(validity);
					tvValidity.setText(styledText);
				}
			}
		} catch (Exception e) { boxValidity.setVisibility(View.GONE); }
	}

	/**
	 * True only when the start is exactly 0 ms since the epoch and the end is more than 9000 ms
	 * after it.
	 */
	private boolean dealHasInfiniteValidity(Date startDate, Date endDate) {
		long start_min = 0;
		long end_max = 9000;
		return (startDate.getTime() == start_min
				&& endDate.getTime() > end_max);
	}

	private void setBoxContacts() {
		// contact box
		/** Ottengo il Contatto telefono se presente */
		String phone;
		// The phone and the email are each the first value of their property, or null when the
		// property is missing; FUtils.isValidString decides whether each row shows.
		if (content.getProperties() != null && content.getProperties().containsKey("phone")) {
			phone = content.getProperties().get("phone").getValues().get(0);
		} else {
			phone = null;
		}
		/** Ottengo il Contatto email se presente */
		String email;
		if (content.getProperties() != null && content.getProperties().containsKey("email")) {
			email = content.getProperties().get("email").getValues().get(0);
		} else {
			email = null;
		}
		if (!FUtils.isValidString(phone)) {
			Log.w(TAG, "phone is not valid");
			tvPhone.setVisibility(View.GONE);
		} else {
			tvPhone.setVisibility(View.VISIBLE);
			tvPhone.setTag(phone);
		}
		if (!FUtils.isValidString(email)) {
			Log.w(TAG, "email is not valid");
			tvEmail.setVisibility(View.GONE);
		} else {
			tvEmail.setVisibility(View.VISIBLE);
			tvEmail.setText(email);
		}
		// The chat row is always shown, with a grey icon, whether or not a phone or email exists.
		Drawable chatDrawable = ImageUtils.changeDrawableColor(this, R.color.grey_400, R.drawable.ic_chat_white_36dp);
		tvChat.setCompoundDrawablesWithIntrinsicBounds (chatDrawable, null, null, null);
		tvChat.setVisibility(View.VISIBLE);
		tvChat.setOnClickListener(onChatClickListener);
		// show contact box
		boxContacts.setVisibility(View.VISIBLE);
	}

	/** Prepares the chat contact for the content creator, or closes when opened from another activity. */
	private void startChat(User userCreator) {
        //Get class of the parent Activity
        Class callingClass = (Class)getIntent().getExtras().get("INTENT_BUNDLE_CALLING_ACTIVITY");
        // When the intent names a calling activity class, this screen only finishes, returning to
        // that activity.
        if (callingClass != null) {
            String comingFromClass = callingClass.getName();
            Log.i(ContentDetailsActivityCompat.TAG, "parent class >: " + comingFromClass);
            finish();
        } else {
            Log.i(ContentDetailsActivityCompat.TAG, "callingClass is null");
			// Builds a one-entry contact list from the creator's username (used as chat id), full
			// name, photo and email.
			List<IChatUser> contacts = new ArrayList<>();
			IChatUser contact = new ChatUser();
			contact.setId(userCreator.getUsername());
			contact.setFullName(userCreator.getFullName());
			contact.setProfilePictureUrl(userCreator.getPhoto());
			contact.setEmail(userCreator.getEmail());
			contacts.add(contact);

			// Any exception while reading the chat configuration is logged and the method ends.
			try {
				ChatManager.Configuration.Builder builder = new ChatManager.Configuration.Builder(ChatManager.getInstance().getAppId());
			} catch (Exception e) {
				Log.e(TAG, "cannot start chat. ");
			}
        }
	}

	/**
	 * A null or empty shop id hides the place box. Otherwise it shows the name and the city line,
	 * and starts a shop load whose callback fills the address and the map.
	 */
	protected void setBoxPoi() {
		if (content.getShop() == null || content.getShop().equals("")) {
			boxPoi.setVisibility(View.GONE);
		} else {
			boxPoi.setVisibility(View.VISIBLE);
			tvPoiName.setText(content.getShopName());
			tvPoiName.setTag(content.getShop());
			// city and distance
			setPoiCityAndDistance();
			loaderShop = initPoiByIdLoader(content.getShop());
			loaderShop.loadShops();
		}
	}

	private void setPoiCityAndDistance() {
		// poi city and distance
		if (content.getShopCity() == null || content.getShopCity().isEmpty()) {
			tvPoiAndDistance.setVisibility(View.GONE);
		} else {
			tvPoiAndDistance.setVisibility(View.VISIBLE);
			// check user location present (because it is possible to see all "unprofiled" offers)
			Location currentLocation = FUtils.getCurrentLocation(this);
			// Location counts as available when it exists and is not exactly 0,0; without it, or
			// without a distance in the content, the "distance not present" string is shown
			// instead.
			boolean locationServiceEnabled = currentLocation != null && (currentLocation.getLatitude() != 0 || currentLocation.getLongitude() != 0);
			boolean distancePresent = (locationServiceEnabled && content.getDistance() != null && !content.getDistance().equals(""));
			String distanceText = distancePresent ? content.getDistance() : getResources().getString(R.string.shop_distance_not_present);
			String locationAndDistance = String.format(getResources().getString(R.string.deal_poi_location_and_distance), content.getShopCity(), distanceText);
			Spanned styledText = Html.fromHtml(locationAndDistance);
			tvPoiAndDistance.setText(styledText);
		}
	}

	/**
	 * Needs poi to be set; shopsLoaded calls this only after assigning it.
	 */
	private void poiLoaded() {
		showPoiMap(poi);
		tvPoiAddress.setText(poi.getFormatted_address());
	}

	private void showPoiMap(final Shop shop) {
		String location = shop.getLat()+","+shop.getLon();
		// Static map at zoom 16 with a blue marker at the shop's "lat,lon"; the image is cached in
		// memory only.
		String imgPoiMap = "http://maps.googleapis.com/maps/api/staticmap?"+"zoom=16&size=2000x500"+"&maptype=roadmap&markers=color:blue%7Clabel:%7C"+location;
		AQuery aq = new AQuery(this);
		boolean memCache = true;
		boolean fileCache = false;
		aq.id(R.id.ivPoiMap).image(imgPoiMap, memCache, fileCache, 0, 0);
		// Tapping the map opens GoogleMapsActivity with the whole shop object.
		ivPoiMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), GoogleMapsActivity.class);
				intent.putExtra("Poi", shop);
				startActivity(intent);
			}
		});
	}

	/**
	 * The username goes into the thumbnail tag before the thumbnail loads.
	 */
	protected void setBoxCreator(User userCreator) {
		ivContentCreatedBy.setTag(userCreator.getUsername());
		loadCreatorThumbnail();
		tvContentCreatedBy.setText(userCreator.getFullName());
		String elapsedTime;
		try {
			// The creation date is parsed in the same format as the other dates; a failure leaves
			// the elapsed-time text empty.
			elapsedTime = FUtils.elapsedTime(FUtils.convertStringToDate(content.getCreatedOn(), "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US), 1000);
			tvContentCreatedOn.setText(elapsedTime);
		} catch (Exception e) {
			tvContentCreatedOn.setText("");
		}
	}

	/**
	 * Builds the category icon URL from the host, the image repository path, the tenant and
	 * "/category" followed by the category id, then "/icon.png".
	 */
	protected void loadCategoryImage(Category category) {
		String imageCategory_url = getResources().getString(R.string.service_host)
				+ "/imagerepo/service/images/search?url=/"
				+ getResources().getString(R.string.tenant)
				+ "/category" + category.getId()
				+ "/icon.png" ;
		if ((imageCategory_url != null) && (! imageCategory_url.isEmpty())) {
			AQuery aq = new AQuery(this);
			boolean memCache = true;
			boolean fileCache = false;
			aq.id(R.id.iv_category).image(imageCategory_url, memCache, fileCache, 0, 0);
		} else {
			Log.e(TAG, "category image is not valid.");
			findViewById(R.id.iv_category).setVisibility(View.GONE);
		}
	}

	/**
	 * The creator photo is requested at the view's layout width, with both memory and file cache
	 * off.
	 */
	protected void loadCreatorThumbnail() {
		AQuery aq = new AQuery(this);
		int imageWidth = ivContentCreatedBy.getLayoutParams().width;
		String imageCreatorUrl = FUtils.getPathUserPhoto(content.getCreatedBy(), this);
		aq.id(R.id.ivContentCreatedBy).image(imageCreatorUrl, false, false, imageWidth, 0, null, -1);
	}

	/**
	 * The profile screen class comes from the application, so the application decides which
	 * activity shows it.
	 */
	private void showUserDetail(String username) {
		MyApplication myApplication = (MyApplication) getApplication();
		Class userInfoActivityClass = myApplication.getUserInfoActivityClass();
		Intent intent = new Intent(this, userInfoActivityClass);
		intent.putExtra("username", username);
		startActivity(intent);
	}
	
	/**
	 * The shop screen receives only the id under "PoiId".
	 */
	private void showPoiDetail(String poiId) {
		Intent intent = new Intent(this, ShopInfoActivity.class);
		intent.putExtra("PoiId", poiId);
		startActivity(intent);
	}

	/*
	 * Mi permette di eseguire il Like/UnLike del prodotto
	 */
	private void likeProduct(String operation) {
		// Changes the local content and labels at once, then sends the request. productLike only
		// logs errors, so the local change stays as it is.
		User userAsking = FUtils.getUserLogged(this);
		if (operation.equals("LIKE")) {
			Log.d(TAG, "Like Click!");
			// For example, a count of "4" becomes "5" and the username is added to the likes list.
			int num_likes_incremented = 1 + getLikesCountValue();
			content.setLikesCount(String.valueOf(num_likes_incremented));
			content.getLikes().add(userAsking.getUsername());
			// update "user_liked" field
			content.setUserLiked("YES");
			setLabelButtonLike();
			setLikesCount();
			like(userAsking);
		} else {
			Log.d(TAG, "UnLike Click!");
			// For example, a count of "1" becomes "0" and the username is removed from the likes
			// list.
			int num_likes_decremented = getLikesCountValue() - 1;
			content.setLikesCount(String.valueOf(num_likes_decremented));
			content.getLikes().remove(userAsking.getUsername());
			// update "user_liked" field
			content.setUserLiked("NO");
			setLabelButtonLike();
			setLikesCount();
			unlike(userAsking);
		}
	}

	/**
	 * A null or empty count reads as 0; a non-numeric count throws NumberFormatException.
	 */
	private int getLikesCountValue() {
		String likesCount = content.getLikesCount();
		if (likesCount == null || likesCount.isEmpty()) {
			return 0;
		}
		return Integer.parseInt(likesCount);
	}

	/**
	 * Sets the delegate and sends a like for the current content id.
	 */
	private void like(User userAsking) {
		initLikeLoader();
		loaderLike.like (content.getId(), userAsking);
	}

	/**
	 * Sets the delegate and sends an unlike for the current content id.
	 */
	private void unlike(User userAsking) {
		initLikeLoader();
		loaderLike.unlike (content.getId(), userAsking);
	}

	/*
	 * Inizializza il loader per l'esecuzione del Like/UnLike del Prodotto
	 */
	private void initLikeLoader() {
		// Runs before every like and unlike, so the shared LikeDAO always reports to productLike.
		Log.d(TAG, "==>> initLikeLoader");
		loaderLike.setDelegate(productLike);
	}

	/*
	 * Visualizza gli utenti cha hanno messo Like al Prodotto
	 */
	private void showProductLikes(String productId) {
		// Opens the list of users who liked the item, passing only the id under "ContentId".
		Intent intent = new Intent(this, UsersLikesContentListActivity.class);
		intent.putExtra("ContentId", productId);
		startActivity(intent);
	}

	/**
	 * The first shop becomes poi and fills the address and the map; an empty list is only logged.
	 */
	@Override
	public void shopsLoaded(List<Shop> shops, String error_message) {
		Log.d(TAG, "shopsLoaded");
		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
		} else {
			if (shops.size() > 0) {
				poi = shops.get(0);
				poiLoaded();
			} else {
				Log.d(TAG, "Luogo non trovato!");
			}
		}
	}

	/**
	 * Searches by shop id with one result per page, using the application context and this
	 * activity as delegate.
	 */
	private ShopsSearchByIdLoader initPoiByIdLoader (String poiId) {
		Log.d(TAG, "==>> initPoiByIdLoader");
		ShopsSearchByIdLoader loader = new ShopsSearchByIdLoader(getApplicationContext());
		loader.setStartPage(0);
		loader.setPageSize(1);
		loader.setShopId(poiId);
		loader.getShopDAO().setDelegate(this);
        return loader;
	}

	/**
	 * Builds the cart URL query from the user's basic auth, tenant, domain, product id,
	 * availability, personal code, orderable flag, end price and title, each URI-encoded. A
	 * missing property becomes an empty string, and the personalCod parameter is filled from its
	 * own product property.
	 */
	private void addItemToCart() {
		String addToCartUrl = getResources().getString(R.string.add_to_cart_link);
		String basicAuth = FUtils.getUserLogged(this).getBasicAuth();
		String wordpressTenant = getResources().getString(R.string.wordpress_tenant);
		String wordpressDomain = getResources().getString(R.string.wordpress_domain);
		String itemId = content.getId();
		Map<String, Property> properties = content.getProperties();
		Property availableP = properties.get("available");
		String available;
		if (availableP == null) {
			available = "";
		} else {
			available = availableP.getValues().get(0);
		}
		Property codEurofoodP = properties.get("codEurofood");
		String codEurofood;
		if (codEurofoodP == null) {
			codEurofood = "";
		} else {
			codEurofood = codEurofoodP.getValues().get(0);
		}
		Property orderableP = properties.get("orderable");
		String orderable;
		if (orderableP == null) {
			orderable = "";
		} else {
			orderable = orderableP.getValues().get(0);
		}
		String price = content.getEndPrice();
		String title = content.getTitle();
		String url = String.format("%s?basicAuth=%s&tenant=%s&domain=%s&productId=%s&available=%s&personalCod=%s&orderable=%s&price=%s&title=%s",
				addToCartUrl, Uri.encode(basicAuth), Uri.encode(wordpressTenant), Uri.encode(wordpressDomain), Uri.encode(itemId),
				Uri.encode(available), Uri.encode(codEurofood), Uri.encode(orderable), Uri.encode(price), Uri.encode(title));
		openWebPage(url);
	}

	protected void openWebPage(String url) {
		// the url carries the user's credentials, so it is not logged
		Log.d(TAG, "openWebPage");
		// The URL goes to AddToCartActivity under the "Url" extra.
		Intent intent = new Intent(this, AddToCartActivity.class);
		intent.putExtra("Url", url);
		startActivity(intent);
	}

	/**
	 * Returns VIEW_CONTENTS_COMPLETED to the caller before closing.
	 */
	private void closeAndReturnBack() {
		setResult(FUtils.VIEW_CONTENTS_COMPLETED);
		finish();
	}
}
