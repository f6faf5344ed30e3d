/*
 * Collects a new user's full name, username, email, password and profile picture, validates them,
 * and submits them through SignupDAO, which reports back through signedUp. When the launching
 * intent's requestCode marks a Facebook registration, the form is prefilled from intent extras,
 * the password fields are hidden and skipped by validation, and the picture comes from the
 * Facebook Graph picture URL. imageUri is the shared state: the picture dialog callbacks,
 * onActivityResult and the Facebook download all write it, and submitForm sends it. The picture
 * state survives activity recreation through the saved-instance bundle.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AccessToken;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.fragments.ChangeUserProfileImageDialogFragment;
import it.smart21.android.model.ChangeUserProfileImageDialogDelegate;
import it.smart21.android.model.SignupDAO;
import it.smart21.android.model.SignupLoaderDelegate;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.ImageUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.ServiceUtil;
import it.smart21.android.utils.ValidationInput;

import java.io.File;
import java.io.IOException;

/**
 * Acts as delegate for the signup loader (signedUp) and for the picture dialog (takePhoto,
 * choosePhoto, deletePhoto).
 */
public class RegistrationUserActivity extends FragmentActivity implements SignupLoaderDelegate, ChangeUserProfileImageDialogDelegate {

	private final static String TAG = RegistrationUserActivity.class.getName();

	/**
	 * Stays null until the first submit, and a new one is made on each submit; onStop calls
	 * cancelOperation on the current one when it exists.
	 */
	private SignupDAO loaderSignup = null;	
	private Button btn_access;

	// Variables
	private ImageView iv_user;
	/**
	 * Picture sent with the signup; null means the placeholder is shown and no picture is sent,
	 * and whether it is null is passed to the picture dialog.
	 */
	private Uri imageUri = null;
	/** File the camera writes to; it becomes imageUri only when the capture succeeds. */
	private Uri cameraImageUri = null;
	/** Set once the user takes, picks or deletes a picture, so the Facebook download no longer applies. */
	private boolean userPickedPhoto = false;
	
	// Elements of the form 
	// { [fullname], [username], [email], [password], [accept conditions] }
	private EditText etFullname;
	private EditText etUsername;
	private EditText etEmail;
	private TextView tv_password;
	private EditText et_password;
	private CheckBox checkboxConditions;
	private TextView tv_link_conditions;

	/**
	 * Copied from the launching intent; comparing it with USER_FACEBOOK_REGISTATION_REQUEST picks
	 * the Facebook or the plain flow in initViews and checkValidationInput.
	 */
	private int requestCode;
	/**
	 * Facebook extras; any of them may be null, and only the non-null ones prefill their field.
	 */
	private String userIdFB;
	private String usernameFB;
	private String fullnameFB;
	private String emailFB;

	private ProgressDialog progressDialog;

	@Override
	protected void onStart() {
		super.onStart();

		// Pairs with reportActivityStop in onStop so the analytics library sees the activity's
		// visible span.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		if (loaderSignup != null)
			loaderSignup.cancelOperation();
	}


	/**
	 * Sends one screen-view hit each time onCreate runs, and nothing when the application returns
	 * no tracker.
	 */
	protected void googleAnalyticsInit() {
		// Get tracker.
		MyApplication application = ((MyApplication) getApplication());
		Tracker t = application.getTracker(MyApplication.TrackerName.APP_TRACKER);

		if (t != null) {
			// Analytics - Screen
			String screenName = "AccessToApp - Registration";
			t.setScreenName(screenName);
			// Send a screen view.
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Analytics 
		googleAnalyticsInit();

		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.registration_user_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The order matters: initViews reads requestCode and the Facebook fields set by
		// getParameters, and listeners need the views found by registerViews.
		getParameters();

		registerViews();

		initViewListeners();

		initViews();

		// Restoring after initViews lets the saved picture state replace what initViews set, such
		// as the null from loadDefaultUserProfileImage.
		if (savedInstanceState != null) {
			// A null saved value leaves imageUri as initViews left it.
			if (savedInstanceState.getParcelable("imageUri") != null)
				imageUri = savedInstanceState.getParcelable("imageUri");
			cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
			userPickedPhoto = savedInstanceState.getBoolean("userPickedPhoto");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
		outState.putParcelable("cameraImageUri", cameraImageUri);
		outState.putBoolean("userPickedPhoto", userPickedPhoto);
	}

	private void loadingAnimation(boolean visible) {
		setProgressBarIndeterminateVisibility(visible);
	}

	private void getParameters() {
		// getInt returns 0 when the key is missing, which selects the plain registration flow.
		requestCode = getIntent().getExtras().getInt("requestCode");
		userIdFB = getIntent().getStringExtra("UserFacebookId");
		usernameFB = getIntent().getStringExtra("Username");
		fullnameFB = getIntent().getStringExtra("Fullname");
		emailFB = getIntent().getStringExtra("Email");
	}

	private void registerViews() {

		iv_user = (ImageView) findViewById(R.id.iv_user);

		etFullname = (EditText) findViewById(R.id.et_fullname);
		etUsername = (EditText) findViewById(R.id.et_username);
		etEmail = (EditText) findViewById(R.id.et_email);
		tv_password = (TextView) findViewById(R.id.tv_password);
		et_password = (EditText) findViewById(R.id.et_password);
		checkboxConditions = (CheckBox) findViewById(R.id.checkbox_conditions);
		tv_link_conditions = (TextView) findViewById(R.id.tv_link_conditions);

		btn_access = (Button) findViewById(R.id.btn_access);
		btn_access.setEnabled(true);

	}        

	private void initViewListeners() {

		// Imposta i listener per il click
		iv_user.setOnClickListener(myImageUser_Listener);
		tv_link_conditions.setOnClickListener(myLinkConditions_Listener);
		btn_access.setOnClickListener(myBtnAccess_Listener);

	}

	private void initViews() {

		// 11: registration started from a Facebook login
		if (requestCode == FUtils.USER_FACEBOOK_REGISTATION_REQUEST) {
			
			// Profile image
			loadUserProfileImageFromFacebook();
			
			// Fullname
			if (fullnameFB != null)
				etFullname.setText(fullnameFB);
			
			// Username
			if (usernameFB != null)
				etUsername.setText(usernameFB);
			
			// Email
			if (emailFB != null)
				etEmail.setText(emailFB);
			
			// Password
			tv_password.setVisibility(TextView.GONE);
			// submitForm still reads et_password, so a Facebook signup sends whatever text the
			// hidden field holds.
			et_password.setVisibility(TextView.GONE);
		}
		else
			loadDefaultUserProfileImage();		
	}

	/* ********* Methods - Photo *********** */

	@Override
	public void takePhoto() {
		Log.d(TAG, "takePhoto");

		// Two checks run in turn, camera hardware and then an app that handles
		// ACTION_IMAGE_CAPTURE; each failure shows its own short toast.
		if (FUtils.hasDeviceCamera(this)) {
			Log.d(TAG, "Questo dispositivo ha una fotocamera.");

			// Controlla che esista un'applicazione in grado di scattare foto
			if (FUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
				dispatchTakePictureIntent(FUtils.TAKE_PHOTO_REQUEST);			
			} else {			
				String message_no_camera_intent = getString(R.string.message_no_camera_intent);							
				Log.d(TAG, message_no_camera_intent);			
				FUtils.printMessage(this, message_no_camera_intent, Toast.LENGTH_SHORT);
			}		
		} else {
			String message_no_camera = getString(R.string.message_no_camera);
			Log.d(TAG, message_no_camera);
			FUtils.printMessage(this, message_no_camera, Toast.LENGTH_SHORT);
		}

	}

	@Override
	public void choosePhoto() {
		Log.d(TAG, "choosePhoto");

		// Create intent to Open Image applications like Gallery, Google 
		// Photos
		Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);                 
		// Start the Intent                                                                                     
		startActivityForResult(galleryIntent, FUtils.SELECT_PHOTO_REQUEST);
	}

	@Override
	public void deletePhoto() {
		Log.d(TAG, "deletePhoto");

		// Setting the flag stops a Facebook download that finishes later from putting its picture
		// back into imageUri.
		userPickedPhoto = true;
		loadDefaultUserProfileImage();
	}

	private void dispatchTakePictureIntent(int actionCode) {

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// If creating the file throws, the camera is not started and cameraImageUri keeps its
			// earlier value; the toast reuses the no-camera-app message.
			File photo = FUtils.createImageFile(this);
			// The camera writes into this file and returns no image data, so cameraImageUri has to
			// be stored before launching; case 5 of onActivityResult makes it imageUri when the
			// capture succeeds.
			cameraImageUri = Uri.fromFile(photo);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(takePictureIntent, actionCode);
		} catch (Exception e) {
			e.printStackTrace();
			String message_file_not_created = getString(R.string.message_no_camera_intent);
			FUtils.printMessage(this, message_file_not_created, Toast.LENGTH_SHORT);
		}        
	}

	private void loadUserProfileImageFromFacebook() {
		
		final String pictureUrl = "http://graph.facebook.com/" + userIdFB + "/picture?type=normal";
				
		AQuery aq = new AQuery(this);
		
		// If fileCache is false, the image will not uses the disk cache. 
		// In this case only the memory cache will have effect
		boolean memCache = true; 
		boolean fileCache = false;
		
		// -1: fade-in animation
		aq.id(R.id.iv_user).image(pictureUrl, memCache, fileCache, 100, 0, null, -1);
		
		// Callback for getting local cache file.
		File file = null;
		// The callback runs later, so it may arrive after the user has already chosen a picture;
		// that case is checked first.
		aq.download(pictureUrl, file, new AjaxCallback<File>() {
			@Override
			public void callback(String url, File file, AjaxStatus status) {
				if (userPickedPhoto)
					return;
				// A local file is preferred; without one, imageUri falls back to the remote
				// picture URL itself.
				if(file != null)
					imageUri = Uri.fromFile(file);
				else
					imageUri = Uri.parse(pictureUrl);					
			}		
		});
	}
	
	/**
	 * Shows the placeholder drawable and clears imageUri, so signUpWithPhoto later receives null
	 * for the picture.
	 */
	private void loadDefaultUserProfileImage() {
		
		AQuery aq = new AQuery(this);
		aq.id(R.id.iv_user).image(getResources().getDrawable(R.drawable.ic_user_image_null));
		imageUri = null;
	}

	private void loadUserProfileImage(Uri uri) {

		// If decoding throws an IOException, it is only logged, bmp stays null and the image view
		// keeps its previous picture, even though imageUri has already changed.
		Bitmap bmp = null;
		try {
			bmp = ImageUtils.getBitmapFromUri(uri, this);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (bmp != null) {
			AQuery aq = new AQuery(this);  
			aq.id(R.id.iv_user).image(bmp, 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case FUtils.TAKE_PHOTO_REQUEST: {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Foto scattata e salvata correttamente nella galleria!");
				// The camera returns no data here; the picture is in the file named by
				// cameraImageUri, which is saved in the bundle because the activity may be
				// recreated while the camera is open.
				imageUri = cameraImageUri;
				userPickedPhoto = true;
				// A failure to add the photo to the gallery is logged and does not stop the photo
				// from being used.
				try {
					FUtils.galleryAddPic(imageUri, this);
				} catch (Exception e) {
					e.printStackTrace();
				}				
				loadUserProfileImage(imageUri);
				photoTaken();
			}
			break;
		}
		case FUtils.SELECT_PHOTO_REQUEST: {
			if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "Selezione immagine dalla galleria andata a buon fine.");
				// The picker returns a content URI, which photoSelected then tries to turn into a
				// file URI.
				imageUri = data.getData();
				userPickedPhoto = true;
				photoSelected();
			}
			break;
		}
		}

		// FragmentActivity forwards results to its fragments; request codes not handled above
		// reach this call unchanged.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void photoTaken() {
		loadUserProfileImage(imageUri);
	}

	private void photoSelected() {

		// Replaces the picked content URI with a file URI built from the MediaStore DATA column
		// path, when that path is available.
		imageUri = ImageUtils.toFileUri(imageUri, this);

		loadUserProfileImage(imageUri);
	}

	/* ********* Private Methods - Form validation *********** */

	private boolean checkValidationInput() {

		// Every check runs even after one fails, so all fields are checked in a single pass, not
		// just up to the first invalid one.
		boolean ret = true;

		if (!ValidationInput.hasText(etFullname)) ret = false;
		if (!ValidationInput.isFullname(etFullname, true)) ret = false;

		if (!ValidationInput.hasText(etUsername)) ret = false;
		if (!ValidationInput.isUsername(etUsername, true)) ret = false;

		if (!ValidationInput.hasText(etEmail)) ret = false;
		if (!ValidationInput.isEmailAddress(etEmail, true)) ret = false;

		// Password is not required for a Facebook registration
		if (requestCode != FUtils.USER_FACEBOOK_REGISTATION_REQUEST) {
			if (!ValidationInput.hasText(et_password)) ret = false;
			if (!ValidationInput.isPassword(et_password, true)) ret = false;
		}

		if (!ValidationInput.isChecked(checkboxConditions)) ret = false;

		return ret;
	}


	/* ********* Private Methods - Submit on web *********** */

	private void submitForm() {

		Log.d(TAG, "Your form is valid: submitting form.");

		// Loading animation
		loadingAnimation(true);

		// Progress Dialog
		progressDialog = new ProgressDialog(this);
		// The dialog cannot be cancelled and the button is disabled, so the form cannot be sent
		// twice while a signup is pending; signedUp re-enables the button only on error.
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);

		String message = getResources().getString(R.string.message_progressdialog_on_registration_user) ;
		progressDialog.setMessage(message);
		progressDialog.show();

		btn_access.setEnabled(false);


		String fullname = etFullname.getText().toString();
		String username = etUsername.getText().toString();
		String email = etEmail.getText().toString();
		String password = et_password.getText().toString();
		// Stays null when there is no current Facebook session, as in the plain registration flow.
		String token = null;
		if (AccessToken.getCurrentAccessToken() != null) 
			token = AccessToken.getCurrentAccessToken().getToken();
		
		// The password is left out of the log line on purpose, while the other three fields are
		// logged.
		Log.d(TAG, 
			"Submitting user registration (" +
			"fullname='" + fullname + "'" +
			", username='" + username + "'" + 
			", email='" + email + "')"
		);
		
		// SIGNUP OPERATIONS
		loaderSignup = new SignupDAO(this);
		// The delegate is set before the signup starts so the result reaches signedUp.
		loaderSignup.setDelegate(this);
		loaderSignup.signUpWithPhoto(fullname, username, email, password, imageUri, token);		
	}


	@Override
	public void signedUp(User user, String error_message) {

		Log.d(TAG, "signedUp");

		// Three outcomes: an error message shows a toast and re-enables the button; a user is
		// stored and the activity finishes; when both are null, only the loading indicators are
		// cleared.
		loadingAnimation(false);				

		// Close progress dialog
		if (progressDialog.isShowing())
			progressDialog.dismiss();


		// Signup error
		if (error_message != null) {
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
			btn_access.setEnabled(true);
		}
		// Signup success
		else if (user != null) {

			Boolean result = FUtils.setLoggedUser(user, this);		

			// If the user log is saved successfully
			if (result) {
				
				// When setLoggedUser returns false, the activity still finishes but without
				// USER_REGISTRATION_OK, so the caller gets the default result.
				setResult(FUtils.USER_REGISTRATION_OK);

				// Register device
				FUtils.registerDevice(this);
			}

			finish();
		}	
	}


	/* ********* Listener *********** */

	// Listener on Image user
	public View.OnClickListener myImageUser_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "Image user - OnClick!!");

			// Tells the dialog whether a picture is currently set.
			ChangeUserProfileImageDialogFragment myDialog = ChangeUserProfileImageDialogFragment.newInstance(imageUri != null);
			myDialog.show(getSupportFragmentManager(), "Example");
		}
	};

	// Listener on ButtonAccess
	public View.OnClickListener myBtnAccess_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "BtnAccess - OnClick!!");

			// Validation input
			if (checkValidationInput()) {
				// Submit form on web
				submitForm();
			}	
		}
	};

	// Listener on TextView LinkConditions
	public View.OnClickListener myLinkConditions_Listener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "linkConditions_ButtonClick");

			String service_blog = ServiceUtil.serviceBlog(getApplicationContext());
			String wordpress_tenant = ServiceUtil.servicePartialUrl("wordpress_tenant", getApplicationContext());
			String page_conditions = ServiceUtil.servicePartialUrl("web_page_conditions", getApplicationContext());
			String url;										
			// With blog base B, tenant T, language L and page path P, the result is "B/T/LP"; the
			// page path is appended directly after the language, with no slash added.
			url = String.format("%s/%s/%s%s", service_blog, wordpress_tenant, FUtils.getLanguage(), page_conditions);

			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("Url", url);
			startActivity(intent);
		}
	};

	/* ********* Options Menu *********** */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {				
		case android.R.id.home:
			// The Up arrow behaves like Back, closing the screen without setting a result.
			onBackPressed(); 
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}		
	}


}
