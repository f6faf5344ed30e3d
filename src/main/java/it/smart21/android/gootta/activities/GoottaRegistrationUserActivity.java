/*
 * Runs the account sign-up screen. It reads the launching intent; when the request code marks a
 * Facebook sign-in, it prefills name, username and email, hides the password and fetches the
 * Facebook profile picture. Otherwise it shows the placeholder picture. A dialog lets the user
 * take, pick or clear a picture, and each path sets the shared imageUri. A valid form goes to
 * SignupDAO, which answers through signedUp. That stores the logged user, starts a Firebase
 * Authentication account and calls the SMS verification service. A response containing "200" opens
 * the user-properties screen, its return opens subscription selection, and that result closes this
 * activity.
 */
package it.smart21.android.gootta.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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
import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import it.smart21.android.activities.WebViewActivity;
import it.smart21.android.fragments.ChangeUserProfileImageDialogFragment;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.activities.SelectSubscriptionsActivity;
import it.smart21.android.gootta.service_sms_verification.service.OnHttpGETListener;
import it.smart21.android.gootta.service_user_properties.activities.UserPropertiesActivity;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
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
import java.util.Map;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.authentication.ChatAuthentication;
import org.chat21.android.utils.StringUtils;
import org.chat21.android.utils.image.CropCircleTransformation;

public class GoottaRegistrationUserActivity extends AppCompatActivity
    implements SignupLoaderDelegate, ChangeUserProfileImageDialogDelegate {

  private static final String TAG = GoottaRegistrationUserActivity.class.getName();
  /**
   * Request code for UserPropertiesActivity. onActivityResult starts subscription selection when
   * it comes back, whatever the result code.
   */
  private static final int USER_EXTRA_FIELDS = 52;

  private android.support.v7.widget.Toolbar toolbar; private ImageView iv_user; private EditText etFullname; private EditText etUsername; private EditText etEmail; private TextView tv_password; private EditText et_password; private CheckBox checkboxConditions; private TextView tv_link_conditions; private TextView tv_link_privacy; private Button btn_access; private SignupDAO loaderSignup = null;
  /**
   * requestCode picks Facebook mode or plain mode. The four Facebook strings come from intent
   * extras and may be null, so initViews sets each field only when its value is present.
   */
  private int requestCode; private String userIdFB; private String usernameFB; private String emailFB; private String fullnameFB;
  private ProgressDialog progressDialog;
  /**
   * URI of the picture handed to signUpWithPhoto. It is null when there is no picture, and the
   * image dialog is told whether one exists from this value.
   */
  private Uri imageUri = null;
  private Uri cameraImageUri = null; // the file the camera writes to; it becomes imageUri only when the capture succeeds
  private boolean userPickedPhoto = false; // once the user takes, picks or deletes a picture, the Facebook one no longer applies
  private EditText etType;

  /**
   * Written only by the Firebase Authentication callbacks in createFireBaseUser, on success or on
   * error.
   */
  private Boolean isUserCreated = false;

  @Override
  protected void onStart() {
    super.onStart();
    GoogleAnalytics.getInstance(this).reportActivityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    GoogleAnalytics.getInstance(this).reportActivityStop(this);

    // loaderSignup stays null until the first submit, so the check keeps a stop before any signup
    // from calling into a missing DAO.
    if (loaderSignup != null) {
      loaderSignup.cancelOperation();
    }
  }

  protected void googleAnalyticsInit() {
    // Obtain the shared Tracker instance.
    MyApplication application = (MyApplication) getApplication();
    Tracker mTracker = application.getTracker(MyApplication.TrackerName.APP_TRACKER);

    if (mTracker != null) {
      String screenName = "AccessToApp - Registration";
      mTracker.setScreenName(screenName);

      mTracker.send(new HitBuilders.ScreenViewBuilder()
          .build());
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before content is added, so this comes before
    // setContentView and the rest of setup.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // set progress bar
    super.onCreate(savedInstanceState);

    // Google Analytics Init
    googleAnalyticsInit();

    setContentView(R.layout.activity_registration_user);

    // getParameters must run before initViews, which reads requestCode and the Facebook strings.
    // registerViews must run before initViewListeners, which attaches listeners to the found
    // views.
    getParameters();
    registerViews();
    initViewListeners();
    initViews();

    // If the activity is recreated while the camera app is open, the restored path lets the
    // capture result at TAKE_PHOTO_REQUEST find the file that was written.
    if (savedInstanceState != null) { // the camera may outlive this activity
      cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("cameraImageUri", cameraImageUri);
  }

  private void loadingAnimation(boolean show) {
    setProgressBarIndeterminateVisibility(show);
  }

  /**
   * Reads data from prev view.
   */
  private void getParameters() {
    // The launching intent must carry extras, or getExtras() returns null here. A missing
    // "requestCode" key reads as 0, which selects plain mode.
    requestCode = getIntent().getExtras().getInt("requestCode");
    userIdFB = getIntent().getStringExtra("UserFacebookId");
    usernameFB = getIntent().getStringExtra("Username");
    fullnameFB = getIntent().getStringExtra("Fullname");
    emailFB = getIntent().getStringExtra("Email");
  }

  /**
   * Register views caught from layout xml file.
   */
  private void registerViews() {
    toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
    iv_user = (ImageView) findViewById(R.id.iv_user);
    etFullname = (EditText) findViewById(R.id.et_fullname);
    etUsername = (EditText) findViewById(R.id.et_username);
    etEmail = (EditText) findViewById(R.id.et_email);
    tv_password = (TextView) findViewById(R.id.tv_password);
    et_password = (EditText) findViewById(R.id.et_password);
    checkboxConditions = (CheckBox) findViewById(R.id.checkbox_conditions);
    tv_link_conditions = (TextView) findViewById(R.id.tv_link_conditions);
    tv_link_privacy = (TextView) findViewById(R.id.tv_link_privacy);
    btn_access = (Button) findViewById(R.id.btn_access);
    // The button starts enabled. submitForm disables it and signedUp re-enables it only on an
    // error message.
    btn_access.setEnabled(true);
  }

  /**
   * Listeners initialization.
   */
  private void initViewListeners() {
    iv_user.setOnClickListener(myImageUser_Listener);
    tv_link_conditions.setOnClickListener(myLinkConditions_Listener);
    tv_link_privacy.setOnClickListener(onPrivacyLinkClickListener);
    btn_access.setOnClickListener(myBtnAccess_Listener);
  }

  private void initViews() {
    initToolbar();
    // Facebook mode: picture from the Graph URL, prefilled fields, no password.
    // checkValidationInput skips the password checks for the same request code.
    if (requestCode == FUtils.USER_FACEBOOK_REGISTATION_REQUEST) { // Facebook sign in
      loadUserProfileImageFromFacebook(); // userIdFB

      if (fullnameFB != null) {
        etFullname.setText(fullnameFB);
      }
      if (usernameFB != null) {
        etUsername.setText(usernameFB);
      }
      if (emailFB != null) {
        etEmail.setText(emailFB);
      }

      tv_password.setVisibility(View.GONE);
      et_password.setVisibility(View.GONE);
    } else {
      loadDefaultUserProfileImage();
    }
  }

  private void initToolbar() {
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  //==================================================================================================================================================================================================//
  // LISTENERS
  //==================================================================================================================================================================================================//

  /**
   * Handle image user.
   */
  public View.OnClickListener myImageUser_Listener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Log.d(TAG, "Image user - OnClick!!");

      // The flag tells the dialog whether a current picture exists, for example false after
      // deletePhoto set imageUri to null.
      ChangeUserProfileImageDialogFragment myDialog = ChangeUserProfileImageDialogFragment.newInstance(imageUri != null);
      myDialog.show(getSupportFragmentManager(), "Example");
    }
  };

  /**
   * Check validity of all fields and sign up user.
   */
  public View.OnClickListener myBtnAccess_Listener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Log.d(TAG, "BtnAccess - OnClick!!");

      // Submission happens only when every field check passes, including the terms checkbox.
      if (checkValidationInput()) {
        submitForm();
      }
    }
  };

  /**
   * Opens the terms of use page.
   */
  public View.OnClickListener myLinkConditions_Listener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Log.d(TAG, "linkConditions_ButtonClick");

      String url = getString(R.string.web_page_term_of_use);
      Intent mIntent = new Intent(getApplicationContext(), WebViewActivity.class);
      mIntent.putExtra("Url", url);
      startActivity(mIntent);
    }
  };

  /**
   * Opens the privacy page.
   */
  public View.OnClickListener onPrivacyLinkClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      Log.d(TAG, "onPrivacyLinkClickListener");

      String url = getString(R.string.web_page_privacy);
      Intent mIntent = new Intent(getApplicationContext(), WebViewActivity.class);
      mIntent.putExtra("Url", url);
      startActivity(mIntent);
    }
  };


  //==================================================================================================================================================================================================//
  // DIALOG
  //==================================================================================================================================================================================================//

  @Override
  public void takePhoto() {
    Log.d(TAG, "takePhoto");

    // Two checks come in order: the device must have a camera, then some app must handle
    // ACTION_IMAGE_CAPTURE. Each failure shows its own toast and no activity starts.
    if (FUtils.hasDeviceCamera(GoottaRegistrationUserActivity.this)) {
      Log.d(TAG, "Questo dispositivo ha una fotocamera.");
      if (FUtils.isIntentAvailable(GoottaRegistrationUserActivity.this, MediaStore.ACTION_IMAGE_CAPTURE)) {
        int actionCode = FUtils.TAKE_PHOTO_REQUEST;
        dispatchTakePictureIntent(actionCode);
      } else {
        String message_no_camera_intent = getString(R.string.message_no_camera_intent);
        Log.d(TAG, message_no_camera_intent);
        FUtils.printMessage(GoottaRegistrationUserActivity.this, message_no_camera_intent, Toast.LENGTH_SHORT);
      }
    } else {
      String message_no_camera = getString(R.string.message_no_camera);
      Log.d(TAG, message_no_camera);
      FUtils.printMessage(GoottaRegistrationUserActivity.this, message_no_camera, Toast.LENGTH_SHORT);
    }
  }

  @Override
  public void choosePhoto() {
    Log.d(TAG, "choosePhoto");

    Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(i, FUtils.SELECT_PHOTO_REQUEST);
  }

  @Override
  public void deletePhoto() {
    Log.d(TAG, "deletePhoto");

    // The flag is set before resetting, so a Facebook download that finishes later returns early
    // instead of putting its picture back into imageUri.
    userPickedPhoto = true;
    loadDefaultUserProfileImage();
  }

  private void dispatchTakePictureIntent(int actionCode) {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    try {
      // The target file is created before launching the camera. If creation throws, the catch
      // shows a toast and startActivityForResult is never reached, so cameraImageUri keeps
      // whatever value it held before.
      File photo = FUtils.createImageFile(GoottaRegistrationUserActivity.this);
      // the camera writes the picture to this file
      cameraImageUri = Uri.fromFile(photo);
      takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
      startActivityForResult(takePictureIntent, actionCode);
    } catch (Exception e) {
      e.printStackTrace();
      String message_file_not_created = getString(R.string.message_no_camera_intent);
      FUtils.printMessage(GoottaRegistrationUserActivity.this, message_file_not_created, Toast.LENGTH_SHORT);
    }
  }

  private void loadUserProfileImageFromFacebook() { // userIdFB
    // The Graph picture URL is built from userIdFB. The same URL feeds both the on-screen Glide
    // load and the file download below.
    String pictureUrl = "http://graph.facebook.com/" + userIdFB + "/picture?type=normal";

    AQuery aq = new AQuery(GoottaRegistrationUserActivity.this);
    // Glide only displays the circular picture. The AQuery download below is what produces a local
    // file for imageUri.
    Glide
        .with(MyApplication.getInstance())
        .load(pictureUrl)
        .placeholder(R.drawable.ic_user_image_null)
        .bitmapTransform(new CropCircleTransformation(GoottaRegistrationUserActivity.this))
        .into(iv_user);

    File file = null;
    aq.download(pictureUrl, file, new AjaxCallback<File>() {
      @Override
      public void callback(String url, File object, AjaxStatus status) {
        // The user may have taken, picked or deleted a picture before this download completed. In
        // that case their choice wins and imageUri is left alone.
        if (userPickedPhoto) {
          return;
        }
        // On success imageUri points at the downloaded file. On failure it falls back to the
        // remote picture URL, so imageUri is still non-null in Facebook mode.
        if (object != null) {
          imageUri = Uri.fromFile(object);
        } else {
          // download failure
          imageUri = Uri.parse(pictureUrl);
        }
      }
    });
  }

  private void loadDefaultUserProfileImage() {
    // Shows only the placeholder circle. Clearing imageUri afterwards is what marks "no picture"
    // for the dialog and for submitForm.
    Glide
        .with(MyApplication.getInstance())
        .load("")
        .bitmapTransform(new CropCircleTransformation(MyApplication.getInstance()))
        .placeholder(R.drawable.ic_user_image_null)
        .into(iv_user);

    imageUri = null;
  }

  /**
   * The parameter shadows the imageUri field. Callers pass the field itself after updating it.
   */
  private void loadUserProfileImage(Uri imageUri) {
    Glide
        .with(MyApplication.getInstance())
        .load(imageUri)
        .bitmapTransform(new CropCircleTransformation(MyApplication.getInstance()))
        .placeholder(R.drawable.ic_user_image_null)
        .into(iv_user);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // This handles two photo results plus the two steps of the post-signup chain. Unknown request
    // codes fall through to super only.
    switch (requestCode) {
      case FUtils.TAKE_PHOTO_REQUEST:
        if (resultCode == RESULT_OK) {
          Log.d(TAG, "Foto scattata e salvata correttamente nella galleria!");
          // cameraImageUri is promoted to imageUri only on RESULT_OK. A cancelled capture leaves
          // the previous picture in place.
          imageUri = cameraImageUri;
          userPickedPhoto = true;

          // A failure to add the picture to the gallery is only printed. The picture is still used
          // as the profile image.
          try {
            // Add the picture in Gallery
            FUtils.galleryAddPic(imageUri, GoottaRegistrationUserActivity.this);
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

          // The gallery returns a content URI. photoSelected replaces it with the result of
          // ImageUtils.toFileUri before showing it.
          imageUri = data.getData();
          userPickedPhoto = true;

          photoSelected();
        }
        break;
      // The chain continues after the user-properties screen returns, with any result code,
      // including back.
      case USER_EXTRA_FIELDS:
        startSelectSubscriptionActivity();
        break;
      // Subscription selection finishing, with any result code, closes this registration screen.
      case SelectSubscriptionsActivity.INTENT_SELECT_SUBSCRIPTION:
        finish();
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  //==================================================================================================================================================================================================//
  // SELECT SUBSCRIPTIONS
  //==================================================================================================================================================================================================//

  private void startSelectSubscriptionActivity() {
    Log.i(TAG, "startSelectSubscriptionActivity");

    Intent intent = new Intent(GoottaRegistrationUserActivity.this, SelectSubscriptionsActivity.class);
        intent.putExtra("EXTRA_SELECT_SUBSCRIPTION_FROM_REGISTRATION", true);
    startActivityForResult(intent, SelectSubscriptionsActivity.INTENT_SELECT_SUBSCRIPTION); // this page is closed when the result comes back
  }

  //==================================================================================================================================================================================================//
  // PHOTO
  //==================================================================================================================================================================================================//

  private void photoTaken() {
    loadUserProfileImage(imageUri);
  }

  private void photoSelected() {
    imageUri = ImageUtils.toFileUri(imageUri, this);

    loadUserProfileImage(imageUri);
  }

  //==================================================================================================================================================================================================//
  // VALIDATION INPUT
  //==================================================================================================================================================================================================//

  private boolean checkValidationInput() {

    // Checks are not short-circuited: every field is validated even after one fails, and ret is
    // false if any check failed.
    boolean ret = true;

    if (!ValidationInput.hasText(etFullname)) ret = false;
    if (!ValidationInput.isFullname(etFullname, true)) ret = false;
    if (!ValidationInput.hasText(etUsername)) ret = false;
    if (!ValidationInput.isUsername(etUsername, true)) ret = false;
    if (!ValidationInput.hasText(etEmail)) ret = false;
    if (!ValidationInput.isEmailAddress(etEmail, true)) ret = false;

    // A Facebook registration has no visible password field, so its password checks are skipped.
    // submitForm still reads et_password, which then holds an empty string.
    if (requestCode != FUtils.USER_FACEBOOK_REGISTATION_REQUEST) { // not from Facebook sign in
      if (!ValidationInput.hasText(et_password)) ret = false;
      if (!ValidationInput.isPassword(et_password, true)) ret = false;
    }

    // Terms acceptance is required in both modes.
    if (!ValidationInput.isChecked(checkboxConditions)) ret = false;

    return ret;
  }

  //==================================================================================================================================================================================================//
  // SUBMIT
  //==================================================================================================================================================================================================//

  private void submitForm() {
    Log.d(TAG, "Your form is valid: submitting form.");

    // The title-bar spinner, a non-cancellable dialog and a disabled button all block further
    // input while the request runs. signedUp hides the spinner and dismisses the dialog.
    loadingAnimation(true);
    progressDialog = new ProgressDialog(GoottaRegistrationUserActivity.this);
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
    String defaultPhotoUrl = ServiceUtil.serviceHost(GoottaRegistrationUserActivity.this) + getResources().getString(R.string.default_user_profile_photo);
    String token = null;

    // The token is non-null only while a Facebook session exists. Otherwise signup receives a null
    // token.
    if (AccessToken.getCurrentAccessToken() != null) { // Facebook sign
      token = AccessToken.getCurrentAccessToken().getToken();
    }

    Log.d(TAG, "Submitting user registration (fullname='" + fullname + "', username='" + username + "', email='" + email + "')");

    // A new DAO is made for each submit and kept in the field, so onStop can cancel the latest
    // operation.
    loaderSignup = new SignupDAO(GoottaRegistrationUserActivity.this);
    loaderSignup.setDelegate(this);

    // Passes imageUri as it stands: the camera file, the gallery file URI, the Facebook file or
    // URL, or null after a delete.
    loaderSignup.signUpWithPhoto(fullname, username, email, password, imageUri, token); // with Image
  }// submitForm


//==================================================================================================================================================================================================//
// USER FIREBASE USER ON CHAT
//==================================================================================================================================================================================================//

  private void createUserOnFirebaseAuthentication(String email, String password, final OnUserCreatedOnFirebaseCallback onUserCreatedOnFirebaseCallback) {
    // Creates an email/password account. Because the listener is registered with this activity,
    // the Task API removes it when the activity stops.
    FirebaseAuth firebaseAuth = ChatAuthentication.getInstance().getFirebaseAuth();
    firebaseAuth.createUserWithEmailAndPassword(email, password)
      .addOnCompleteListener(GoottaRegistrationUserActivity.this, new OnCompleteListener<AuthResult>() {
        @Override
        public void onComplete(@NonNull Task<AuthResult> task) {
          if (!task.isSuccessful()) {
            onUserCreatedOnFirebaseCallback.onUserCreatedError(task.getException());
          } else {
            // After a successful creation the auth instance has the new account as its current
            // user, so its UID is passed on.
            FirebaseUser firebaseUser = ChatAuthentication.getInstance().getFirebaseAuth().getCurrentUser();
            onUserCreatedOnFirebaseCallback.onUserCreatedSuccess(firebaseUser.getUid());
          }
        }
      });
  }

  /**
   * Carries the outcome of account creation out of the Task listener: a UID on success, the task
   * exception on failure.
   */
  private interface OnUserCreatedOnFirebaseCallback {
    void onUserCreatedSuccess(String userId);
    void onUserCreatedError(Exception exception);
  }

  /**
   * Writes the user map at /apps/<appId>/contacts/<userID>. It uses the configured database URL
   * when that string is valid, and the default database otherwise. The listener reports the
   * write's outcome.
   */
  private void createUserOnContacts(String userID, Map<String, Object> user, final OnUserCreatedOnContactsCallback onUserCreatedOnContactsCallback) {
    DatabaseReference contactsNode;
    if (StringUtils.isValid(ChatManager.Configuration.firebaseUrl)) {
      contactsNode = FirebaseDatabase.getInstance().getReferenceFromUrl(ChatManager.Configuration.firebaseUrl).child("/apps/" + ChatManager.Configuration.appId + "/contacts");
    } else {
      contactsNode = FirebaseDatabase.getInstance().getReference().child("/apps/" + ChatManager.Configuration.appId + "/contacts");
    }
    contactsNode
      .child(userID)
      .setValue(user, new DatabaseReference.CompletionListener() { // the callback notification
        @Override
        public void onComplete(DatabaseError error, DatabaseReference ref) {
          // A null DatabaseError means the write was committed. Otherwise the error is converted
          // to an exception for the callback.
          if (error == null) { // no error --> SUCCESS
            onUserCreatedOnContactsCallback.onUserFirebaseCreatedSuccess();
          } else {
            onUserCreatedOnContactsCallback.onUserFirebaseCreatedError(error.toException());
          }
        }
      });
  }

  private interface OnUserCreatedOnContactsCallback {
    void onUserFirebaseCreatedSuccess();
    void onUserFirebaseCreatedError(Exception exception);
  }

  /**
   * Starts account creation with the given email and returns isUserCreated as it stands when this
   * method returns. The callbacks update the field later, when the task completes.
   */
  private boolean createFireBaseUser(String email) {

    createUserOnFirebaseAuthentication(email, "12345678", new OnUserCreatedOnFirebaseCallback() {
       @Override
       public void onUserCreatedSuccess(String userUID) { // userUID is the user UID
          Log.d(TAG, "User added correctly:" + userUID);
         isUserCreated = true;
        }

        @Override
        public void onUserCreatedError(Exception exception) {
          Log.d(TAG, "ERROR adding user on FIrebase:" + exception.getMessage());
          isUserCreated=false;
        }
      });
    return isUserCreated;
  }

  //==================================================================================================================================================================================================//
  // SIGN UP
  //==================================================================================================================================================================================================//

  @Override
  /**
   * Called by SignupDAO when the sign up completes.
   */
  public void signedUp(User user, String error_message) {
    Log.d(TAG, "signedUp");
    loadingAnimation(false);
    // progressDialog was created by submitForm before the DAO was started, so it is non-null when
    // the DAO calls back.
    if (progressDialog.isShowing()) progressDialog.dismiss();

    // A non-null error message means failure: the message is shown as a toast and the button is
    // re-enabled so the user can correct and retry.
    if (error_message != null) { // registration not ok
      FUtils.printMessage(GoottaRegistrationUserActivity.this, error_message, Toast.LENGTH_SHORT);
      btn_access.setEnabled(true);
    } else { // registration ok
      if (user != null) {
        Log.d(TAG, "USER registered " + user.getEmail());
         // Its result decides whether RESULT USER_REGISTRATION_OK is set and the device
         // registered. The SMS step below runs either way.
         Boolean result = FUtils.setLoggedUser(user, GoottaRegistrationUserActivity.this);
         // The returned flag only selects which log line is written. Nothing else reads it here.
         Boolean usercreated = createFireBaseUser(user.getEmail());

        if (usercreated) {
          Log.d(TAG, "can continue");
        } else {
          Log.d(TAG, "can NOT continue");
        }

        if (result) {
          setResult(FUtils.USER_REGISTRATION_OK);

          FUtils.registerDevice(GoottaRegistrationUserActivity.this);
        }

        // Set sms verification
        String userId = MyApp.getInstance().getUserLogged().getUsername();
        // The SMS service is called with the logged user's username and the app_name string as the
        // app id. The verified flag is sent as false.
        String appId = getString(R.string.app_name);
        OnHttpGETListener callback = new OnHttpGETListener() {
          @Override
          public void onHttpGETDone(String response, int requestCode) {
            // The whole response is searched for the substring "200". Any response containing it
            // counts as success and moves the flow to the extra-fields screen.
            if (response.contains("200")) {

              // The local SMS-verification flag is stored as false, matching the value just sent
              // to the service.
              Utils.saveSMSVerificationOnStorage(GoottaRegistrationUserActivity.this, false);

              startUserExtraFieldActivity();
            }
            else {
              // Only logged. The button stays disabled and the screen remains open with no further
              // step.
              Log.e(TAG, "cannot save sms verification now. ");
            }
          }
        };
        // runs the call.
        MyApp.getInstance().getSMSVerificationService().setVerified(callback, userId, appId, false);
      } // if user != null
    } // if error_message != null
  }

//==================================================================================================================================================================================================//
// GOOTTA PROPERTIES
//==================================================================================================================================================================================================//

  private void startUserExtraFieldActivity() {
    Log.i(TAG, "startUserExtraFieldActivity");

    // Started for result so that its return, handled under USER_EXTRA_FIELDS, moves on to
    // subscription selection.
    Intent intentUserExtraFields = new Intent(getApplicationContext(), UserPropertiesActivity.class);
    startActivityForResult(intentUserExtraFields, USER_EXTRA_FIELDS);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar up arrow behaves exactly like the back key.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
