/*
 * Drives the sign-up screen: it reads the launch extras, fills the form, chooses where the profile
 * picture comes from, lets the user take, pick or delete a photo through the profile image dialog,
 * then validates the fields and hands them with the picture to SignupDAO. With the Facebook
 * registration request code, the fields are prefilled from the extras, the password fields are
 * hidden, and the Facebook picture is shown and downloaded in the background. imageUri is the
 * shared state: the Facebook download, the camera and gallery results and deletePhoto all write
 * it, and submitForm reads it. SignupDAO answers through signedUp, which either re-enables the
 * button on error or stores the user, sets the result and finishes.
 */
package it.smart21.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.bumptech.glide.Glide;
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

import org.chat21.android.utils.image.CropCircleTransformation;

public class RegistrationUserActivityCompat extends AppCompatActivity implements SignupLoaderDelegate,
		ChangeUserProfileImageDialogDelegate {

	private static final String TAG = RegistrationUserActivityCompat.class.getName();
	private Toolbar toolbar;
	/**
	 * Copied from the launch extras; it decides both the prefilled Facebook layout in initViews
	 * and whether checkValidationInput checks the password.
	 */
	private int requestCode;
	private ImageView iv_user;
	private EditText etFullname;
	private EditText etUsername;
	private EditText etEmail;
	private EditText et_password;
	private TextView tv_password;
	private CheckBox checkboxConditions;
	private TextView tv_link_conditions;
	private Button btn_access;
	private ProgressDialog progressDialog;
	/**
	 * Profile data from the launch extras; each may be null, and initViews copies only the
	 * non-null ones into the form.
	 */
	private String userIdFB;
	private String usernameFB;
	private String fullnameFB;
	private String emailFB;
	/**
	 * Stays null until the first submit; it is kept so onStop can cancel a pending signup.
	 */
	private SignupDAO loaderSignup = null;
	/**
	 * Picture passed to the signup; null means no picture, which is what
	 * loadDefaultUserProfileImage restores.
	 */
	private Uri imageUri = null;
	/** File the camera writes to; it becomes imageUri only when the capture succeeds. */
	private Uri cameraImageUri = null;
	/** Set once the user takes, picks or deletes a picture, so the Facebook download no longer applies. */
	private boolean userPickedPhoto = false;

	public OnClickListener myImageUser_Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "Image user - OnClick!!");
			// The dialog is told whether a picture is set; the user's choice comes back through
			// takePhoto, choosePhoto or deletePhoto.
			ChangeUserProfileImageDialogFragment myDialog = ChangeUserProfileImageDialogFragment.newInstance(imageUri != null);
			myDialog.show(getSupportFragmentManager(), "Example");
		}
	};

	public OnClickListener myBtnAccess_Listener =new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "BtnAccess - OnClick!!");
			// The form is sent only when checkValidationInput returns true, i.e. when every check
			// passed.
			if (checkValidationInput()) {
				submitForm();
			}
		}
	};

	public OnClickListener myLinkConditions_Listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "linkConditions_ButtonClick");

			String service_blog = ServiceUtil.serviceBlog(getApplicationContext());
			String wordpress_tenant = ServiceUtil.servicePartialUrl("wordpress_tenant", getApplicationContext());
			String page_conditions = ServiceUtil.servicePartialUrl("web_page_conditions", getApplicationContext());
			// The address joins the blog service, the tenant path and the language code, with the
			// conditions page appended directly after the language; for example "B", "T", "it" and
			// "/cond" give "B/T/it/cond".
			String url = String.format("%s/%s/%s%s", service_blog, wordpress_tenant, FUtils.getLanguage(), page_conditions);

			Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
			intent.putExtra("Url", url);
			startActivity(intent);
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		// Null when the user never submitted, so there is nothing to cancel.
		if(loaderSignup!=null){
			loaderSignup.cancelOperation();
		}
	}

	protected void googleAnalyticsInit() {
		// Get tracker.
		Tracker t = ((MyApplication) getApplication()).getTracker(
				MyApplication.TrackerName.APP_TRACKER);
		if (t != null) {
			// Set screen name.
			t.setScreenName("AccessToApp - Registration");
			// Send a screen view.
			t.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		googleAnalyticsInit();

		// Must run before setContentView, since window features cannot be requested once content
		// is set; it enables the indicator that loadingAnimation toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_registration_user);

		// Order matters: the extras must be read and the views found before listeners are attached
		// and initViews fills the form.
		getParameters();
		registerViews();
		initViewListeners();
		initViews();

		// The camera may outlive this activity: the file it writes to is kept for case 5.
		if (savedInstanceState != null) {
			cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a camera result reaching a recreated activity still knows which file the
		// camera was asked to write.
		outState.putParcelable("cameraImageUri", cameraImageUri);
	}

	private void loadingAnimation(boolean show) {
		setProgressBarIndeterminateVisibility(show);
	}

	private void getParameters() {
		// The launch intent must carry extras, since getExtras() returns null without them; the
		// string extras may be absent and then come back null.
		requestCode = getIntent().getExtras().getInt("requestCode");
		userIdFB = getIntent().getStringExtra("UserFacebookId");
		usernameFB = getIntent().getStringExtra("Username");
		fullnameFB = getIntent().getStringExtra("Fullname");
		emailFB = getIntent().getStringExtra("Email");
	}

	private void registerViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		iv_user = (ImageView) this.findViewById(R.id.iv_user);
		etFullname = (EditText) this.findViewById(R.id.et_fullname);
		etUsername = (EditText) this.findViewById(R.id.et_username);
		etEmail = (EditText) this.findViewById(R.id.et_email);
		tv_password = (TextView) this.findViewById(R.id.tv_password);
		et_password = (EditText) this.findViewById(R.id.et_password);
		checkboxConditions = (CheckBox) this.findViewById(R.id.checkbox_conditions);
		tv_link_conditions = (TextView) this.findViewById(R.id.tv_link_conditions);
		btn_access = (Button) this.findViewById(R.id.btn_access);
		btn_access.setEnabled(true);
	}

	private void initViewListeners() {
		iv_user.setOnClickListener(myImageUser_Listener);
		tv_link_conditions.setOnClickListener(myLinkConditions_Listener);
		btn_access.setOnClickListener(myBtnAccess_Listener);
	}

	private void initViews() {

		initToolbar();

		// Registration from Facebook data
		if (requestCode == FUtils.USER_FACEBOOK_REGISTATION_REQUEST) {
			// The picture is loaded first, then the name, username and email are copied only when
			// present. The password fields are hidden because checkValidationInput skips the
			// password for this request code.
			loadUserProfileImageFromFacebook();
			if(fullnameFB != null)
				etFullname.setText(fullnameFB);
			if(usernameFB != null)
				etUsername.setText(usernameFB);
			if(emailFB != null)
				etEmail.setText(emailFB);

			tv_password.setVisibility(View.GONE);
			et_password.setVisibility(View.GONE);
		}
		else {
			loadDefaultUserProfileImage();
		}
	}

	private void initToolbar() {
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void takePhoto() {
		Log.d(TAG, "takePhoto");

		// The two checks give different messages: no camera hardware, or no app that handles the
		// capture intent.
		if (FUtils.hasDeviceCamera(this)) {
			Log.d(TAG, "Questo dispositivo ha una fotocamera.");
			if(FUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)){
				// 5: request code for taking a photo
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
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// 6: request code for selecting a photo from the gallery
		startActivityForResult(intent, FUtils.SELECT_PHOTO_REQUEST);
	}

	@Override
	public void deletePhoto() {
		Log.d(TAG, "deletePhoto");
		// Set before the reset so that a Facebook download still running cannot overwrite the
		// cleared imageUri in its callback.
		userPickedPhoto = true;
		loadDefaultUserProfileImage();
	}

	/**
	 * Intent per scattare una foto.
	 * Crea il file immagine in cui salvare la foto scattata.
	 */
	private void dispatchTakePictureIntent(int actionCode) {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			File photo = FUtils.createImageFile(this);
			// cameraImageUri is set before the camera starts, because the camera writes to this file and
			// onActivityResult reads it on return. imageUri takes it only when the capture succeeds.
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
		// The same address feeds Glide, which shows the picture at once, and AQuery, which fetches
		// a local file for the signup.
		final String pictureUrl = "http://graph.facebook.com/" + userIdFB + "/picture?type=normal";

		AQuery aq = new AQuery(this);

		Glide.with(MyApplication.getInstance()).load(pictureUrl)
		.placeholder(R.drawable.ic_user_image_null).bitmapTransform(new CropCircleTransformation(this)).into(iv_user);

		aq.download(pictureUrl, null, new AjaxCallback<File>() {
			@Override
			public void callback(String url, File file, AjaxStatus status) {
				// The user already took, picked or deleted a photo while the download ran, so its
				// result is dropped.
				if (userPickedPhoto) {
					return;
				}
				// Downloaded file available: use the local copy
				if(file!=null){
					imageUri = Uri.fromFile(file);
				}
				// Otherwise fall back to the remote picture url
				else {
					imageUri = Uri.parse(pictureUrl);
				}
			}
		});
	}

	private void loadDefaultUserProfileImage() {
		// Shows only the placeholder, cropped to a circle, and clears imageUri so the signup
		// receives null as the picture.
		Glide.with(MyApplication.getInstance()).load("")
				.placeholder(R.drawable.ic_user_image_null).bitmapTransform(new CropCircleTransformation(this)).into(iv_user);
		imageUri = null;
	}

	private void loadUserProfileImage(Uri resourceUri) {
		// Shared by the camera and gallery results; the placeholder stays visible until the uri
		// has loaded.
		Glide.with(MyApplication.getInstance()).load(resourceUri)
				.bitmapTransform(new CropCircleTransformation(MyApplication.getInstance()))
				.placeholder(R.drawable.ic_user_image_null).into(iv_user);
	}

	/**
	 * Gestisce la foto scattata (aggiungendola alla galleria) o selezionata dalla galleria.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes imageUri, so a cancelled capture or pick keeps the previous
		// picture. Both cases set userPickedPhoto so a late Facebook download callback is ignored.
		switch (requestCode) {
			case FUtils.TAKE_PHOTO_REQUEST:
				if (resultCode == RESULT_OK) {
					Log.d(TAG, "Foto scattata e salvata correttamente nella galleria!");
					imageUri = cameraImageUri;
					userPickedPhoto = true;

					try {
						// Adding to the gallery is best effort: a failure is only printed and the
						// photo is still used.
						FUtils.galleryAddPic(imageUri, this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					loadUserProfileImage(imageUri);
					photoTaken();
				}
				break;
			case FUtils.SELECT_PHOTO_REQUEST:
				if (resultCode == RESULT_OK) {
					Log.d(TAG, "Selezione immagine dalla galleria andata a buon fine.");
					// The gallery returns a content uri, which photoSelected then turns into a
					// file uri when it can.
					imageUri = data.getData();
					userPickedPhoto = true;
					photoSelected();
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void photoTaken() {
		loadUserProfileImage(imageUri);
	}

	/**
	 * Resolves the gallery uri to a file path through the MediaStore DATA column and stores it as
	 * a file uri in imageUri. When no path is available, the content uri is kept: the signup reads
	 * it through the ContentResolver as well.
	 */
	private void photoSelected() {
		imageUri = ImageUtils.toFileUri(imageUri, this);

		loadUserProfileImage(imageUri);
	}

    private boolean checkValidationInput() {

		// ret only ever goes from true to false, so every check runs and the result is true only
		// when all of them pass.
		boolean ret = true;

		if (!ValidationInput.hasText(etFullname))
			ret = false;

		if (!ValidationInput.isFullname(etFullname, true))
			ret = false;

		if (!ValidationInput.hasText(etUsername))
			ret = false;

		if (!ValidationInput.isUsername(etUsername, true))
			ret = false;

		if (!ValidationInput.hasText(etEmail))
			ret = false;

		if (!ValidationInput.isEmailAddress(etEmail, true))
			ret = false;

		// The password is checked only outside Facebook registration, matching the fields hidden
		// in initViews.
		if(requestCode!=FUtils.USER_FACEBOOK_REGISTATION_REQUEST) {
			if (!ValidationInput.hasText(et_password))
				ret = false;

			if (!ValidationInput.isPassword(et_password, true))
				ret = false;
		}

		if(!ValidationInput.isChecked(checkboxConditions))
			ret = false;

		return ret;
	}

	private void submitForm() {
		Log.d(TAG, "Your form is valid: submitting form.");

		// Progress is shown and the button disabled before the request, so a second tap cannot
		// start another signup; signedUp re-enables the button only on error.
		loadingAnimation(true);

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		String message = getResources().getString(R.string.message_progressdialog_on_registration_user);
		progressDialog.setMessage(message);
		progressDialog.show();

		btn_access.setEnabled(false);

		String fullname = etFullname.getText().toString();
		String username = etUsername.getText().toString();
		String email = etEmail.getText().toString();
		String password = et_password.getText().toString();
		String token;
		// The current Facebook access token is sent when one exists; otherwise the signup gets
		// null.
		if (AccessToken.getCurrentAccessToken() != null)
			token = AccessToken.getCurrentAccessToken().getToken();
		else
			token = null;

		Log.d(TAG, "Submitting user registration (fullname='" + fullname + "', username='" + username + "', email='" + email + "')");

		// A new SignupDAO is made for each submit; the field keeps it so onStop can cancel it.
		loaderSignup = new SignupDAO(this);
		loaderSignup.setDelegate(this);

		loaderSignup.signUpWithPhoto(fullname, username, email, password, imageUri, token);
	}

	@Override
	public void signedUp(User user, String error_message) {

		Log.d(TAG, "signedUp");

		// progressDialog is set here, because only submitForm starts a signup and it creates the
		// dialog first.
		loadingAnimation(false);
		if (progressDialog.isShowing())
			progressDialog.dismiss();

		// Registration error
		if (error_message != null) {
			FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
			btn_access.setEnabled(true);
		}
		// Registration ok
		else if (user != null) {
			// finish runs even when storing the user fails, but the registration result is set and
			// the device registered only on success.
			Boolean result = FUtils.setLoggedUser(user, this);
			if (result) {
				// 20: registration completed
				setResult(FUtils.USER_REGISTRATION_OK);

				FUtils.registerDevice(this);
			}

			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			// The toolbar up arrow behaves like the back key.
			case android.R.id.home:
				onBackPressed();
				ret = true;
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

}
