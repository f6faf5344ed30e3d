/*
 * Shows one user's profile and its related content. onCreate looks the user up by the username
 * from the launching intent, and onStart fills two grids with contents that user liked and
 * created. Once the user is loaded, the header photo, title, certified badge, chat entry and
 * paradise point count are filled in; the review box is set up separately, from a resource
 * setting. On one's own profile, tapping the photo lets the user take, pick or delete a picture
 * and upload it. The user field starts as a placeholder holding only the username until the lookup
 * answers, and imageUri carries a pending photo across the camera or gallery round trip.
 */
package it.smart21.android.gootta.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;

import it.smart21.android.activities.ContentsListActivity;
import it.smart21.android.activities.UserInfoActivity;
import it.smart21.android.adapters.ContentsGridAdapter;
import it.smart21.android.fragments.ChangeUserProfileImageDialogFragment;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_paradise_point.models.ParadisePoint;
import it.smart21.android.gootta.service_paradise_point.service.OnHttpGETListener;
import it.smart21.android.gootta.service_paradise_point.tasks.ParadisePointJSONParserTask;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.loaders.ContentsCreatedByLoaderParams;
import it.smart21.android.loaders.ContentsLikedToLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.ChangeUserProfileImageDialogDelegate;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.ContentsSearchCreatedByLoader;
import it.smart21.android.model.ContentsSearchLikedToLoader;
import it.smart21.android.model.User;
import it.smart21.android.model.UserDAO;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.model.UsersSearchByUsernameLoader;
import it.smart21.android.sdk.reviews.activities.AddReviewActivity;
import it.smart21.android.sdk.reviews.activities.ListReviewsActivity;
import it.smart21.android.sdk.reviews.models.ReviewAverage;
import it.smart21.android.sdk.reviews.models.ReviewUser;
import it.smart21.android.sdk.reviews.service.I_ReviewsService;
import it.smart21.android.sdk.reviews.service.ReviewServiceImpl;
import it.smart21.android.sdk.reviews.tasks.OnJSONParsedCallback;
import it.smart21.android.sdk.reviews.tasks.ReviewAverageJSONParserTask;
import it.smart21.android.sdk.reviews.utils.StringUtils;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.ImageUtils;
import it.smart21.android.utils.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;
import org.chat21.android.ui.ChatUI;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements UserLoaderDelegate so the user lookup answers in usersLoaded, and
 * ChangeUserProfileImageDialogDelegate so the photo dialog calls takePhoto, choosePhoto or
 * deletePhoto; the two content grids use separate anonymous delegates instead.
 */
public class GoottaUserInfoActivity extends UserInfoActivity implements UserLoaderDelegate, ChangeUserProfileImageDialogDelegate{

    private static final String TAG = GoottaUserInfoActivity.class.getName();
    /**
     * Replaced by a new instance on each upload; only the upload path uses it.
     */
    private UserDAO userDAO = null;
    /**
     * Built by initUserLoader from onCreate; onStop cancels it if set.
     */
    private UserServiceLoader loaderUser = null;
    /**
     * Rebuilt on every onStart by loadProductsLiked; the liked delegate reads its page size to
     * decide on the load-more item.
     */
    public ContentServiceLoader loaderLiked = null;
    public ContentServiceLoader loaderCreated = null;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Username from the launching intent. It keys the user lookup, the paradise point and review
     * average requests, and the own-profile checks, and it stays fixed even after usersLoaded
     * replaces user.
     */
    private String username = null;
    /**
     * Starts as a placeholder holding only the username, with empty fields, so loaders and click
     * handlers have a user before the lookup answers; usersLoaded swaps in the first result.
     */
    protected User user = null;
    /**
     * Logged-in user, read once in onCreate and given to both content loaders as the asking user.
     */
    private User userAsking = null;
    private GridView mGridViewLiked = null;
    private TextView mTextViewEmptyListLiked;
    private ProgressBar mProgressBarLoadingMoreLiked;
    private GridView mGridViewCreated = null;
    private TextView mTextViewEmptyListCreated;
    private ProgressBar mProgressBarLoadingMoreCreated;
    /**
     * Pending photo: the camera output file set before capture starts, or the gallery pick.
     * onCreate restores it from saved state.
     */
    private Uri imageUri = null;
    private CardView boxContacts;
    private TextView tvChat;
    private CardView mBoxCertified;
    private ImageView mCertifiedUserIcon;
    private TextView mParadisePoint;
    private Toolbar toolbar;
    private CardView mBoxReview;
    private TextView getReviewBtn;
    private TextView sendReviewBtn;

    /**
     * Order matters here. imageUri is restored first, views are bound before the review box and
     * the user lookup use them, and user gets its placeholder before onStart, which runs after
     * onCreate, builds the grid loaders from it. On the first start the grids therefore query with
     * the placeholder, whose only filled field is the username.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
        setContentView(R.layout.activity_user_info);

        username = getIntent().getStringExtra("username");
        user = new User(username, "", "", "", "", new HashMap<String, String>());
        userAsking = FUtils.getUserLogged(this);
        registerViews();
        initBoxReviews();
        loadAndShowUserInfo();


    }

    /**
     * Reloads both grids each time the activity becomes visible, replacing the loaders that onStop
     * cancelled; the loads start before super.onStart runs.
     */
    @Override
    protected void onStart() {
        loadProductsLiked();
        loadProductsCreated();
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this activity: case 5 reads the file it writes to from imageUri.
        outState.putParcelable("imageUri", imageUri);
    }

    private void registerViews() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Its title later shows the username, set in showUserInfo.
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        mGridViewLiked = (GridView) findViewById(R.id.gridviewLiked);
        mTextViewEmptyListLiked = (TextView) findViewById(R.id.tv_empty_list_liked);
        mProgressBarLoadingMoreLiked = (ProgressBar) findViewById(R.id.pb_loading_more_liked);

        mGridViewCreated = (GridView) findViewById(R.id.gridviewCreated);
        mTextViewEmptyListCreated = (TextView) findViewById(R.id.tv_empty_list_created);
        mProgressBarLoadingMoreCreated = (ProgressBar) findViewById(R.id.pb_loading_more_created);

        boxContacts = (CardView) findViewById(R.id.boxContacts);
        tvChat = (TextView) findViewById(R.id.tvChat);

        mBoxCertified = (CardView) findViewById(R.id.box_certified);
        mCertifiedUserIcon = (ImageView)findViewById(R.id.certified_user_icon);

        mParadisePoint = (TextView) findViewById(R.id.paradise_point);
    }

    /**
     * Marks a lookup as pending in the inherited userLoadPending flag before starting it;
     * usersLoaded clears the flag whatever the answer holds.
     */
    private void loadAndShowUserInfo() {

        initUserLoader(username);
        userLoadPending = true;
        loaderUser.loadUsers();
    }

    /**
     * Asks for the first page with a page size of one, so at most one user is requested. Setting
     * this activity as the DAO's delegate makes usersLoaded the callback.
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
     * An error message takes precedence over any list: it is shown as a toast and user keeps its
     * placeholder. A null or empty list also keeps the placeholder and skips showUserInfo and
     * setParadisePoint. Otherwise only index 0 is used; for example, a result of two users shows
     * the first.
     */
    @Override
    public void usersLoaded(List<User> users, String error_message) {

        // UI changes on user loaded
        Log.d(TAG, "User info loaded!!!");
        userLoadPending = false;

        if (error_message!=null) {
            FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
        } else if (users!=null && !users.isEmpty()) {

            User user = users.get(0);
            this.user = user;
            showUserInfo();
            setParadisePoint();

        }


    }


    /************************************************************
     * REVIEWS
     ************************************************************/

    private void setCreateReviewButtonVisibility() {

        boolean isUserReviewsEnabled = isUserReviewsEnabled();
        if (true == isUserReviewsEnabled && FUtils.getUserLogged(MyApp.getInstance()).getUsername().compareTo(username) != 0) {
            sendReviewBtn.setVisibility(View.VISIBLE);


        } else {
            sendReviewBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the paradise point count for username and the app name. The label shows "0" when
     * the response fails FUtils.isValidString or lacks "200", and otherwise shows the parsed
     * count.
     */
    private void setParadisePoint() {


        OnHttpGETListener onHttpGETListener = new OnHttpGETListener() {
            @Override
            public void onHttpGETDone(String response, int requestCode) {
                Log.i(TAG, "response == " + response);

                if (FUtils.isValidString(response)) {
                    // This is a substring test on the whole body, so a "200" anywhere in the text
                    // sends the body to the parser.
                    if (response.contains("200")) {

                        it.smart21.android.gootta.service_paradise_point.tasks.OnJSONParsedCallback<ParadisePoint> onJSONParsedCallback = new it.smart21.android.gootta.service_paradise_point.tasks.OnJSONParsedCallback<ParadisePoint>() {
                            @Override
                            public void onJSONParsed(ParadisePoint data) {
                                // A null parse result shows "0", the same as a failed request.
                                if (data != null) {
                                    mParadisePoint.setText(getString(R.string.paradise_point_label, data.getParadisePointCount()));
                                } else {
                                    mParadisePoint.setText(getString(R.string.paradise_point_label, "0"));
                                }
                            }
                        };

                        // Parsing runs in a separate task; the label is set only when that task
                        // calls back.
                        new ParadisePointJSONParserTask(MyApp.getInstance(), onJSONParsedCallback).execute(response);
                    } else {
                        mParadisePoint.setText(getString(R.string.paradise_point_label, "0"));
                    }
                } else {
                    mParadisePoint.setText(getString(R.string.paradise_point_label, "0"));
                }


            }
        };

        MyApp.getInstance().getServiceParadisePoint().getGetParadisePoint(onHttpGETListener, username, getString(R.string.app_name));
    }



    /**
     * Fills the header from the loaded user: photo, then title, then the chat box and the
     * certified badge, both of which read user.
     */
    private void showUserInfo () {

        // photo
        String userPicturePath = FUtils.getPathUserPhoto(user.getUsername(), this);
        // Appends a fixed 400 by 400 size as a query string to the photo path before Glide loads
        // it into the header image.
        userPicturePath += "?h=400&w=400";

        ImageView mUserProfilePicture = (ImageView) findViewById(R.id.iv_user);
        Glide.with(this).load(userPicturePath).into(mUserProfilePicture);

        // nickname
        String displayName = user.getUsername();

        // The title is the username itself; no other name field is used.
        collapsingToolbarLayout.setTitle(displayName);

        initContacts();

        setBoxCertified(user);

    }


    /**
     * Shows the chat entry only when someone is logged in and the profile's username is non-empty
     * and differs from the logged user's. Every other case hides both the box and the text and
     * removes the click listener, so a hidden entry cannot fire.
     */
    private void initContacts () {

        User currentUser = ((MyApplication) getApplication()).getUserLogged();

        if (currentUser != null) {

            // compareTo returns 0 only for equal strings, so != 0 means another user's profile.
            if (FUtils.isValidString(username) && username.compareTo(currentUser.getUsername()) != 0) {

                Drawable chatDrawable = ImageUtils.changeDrawableColor(this, R.color.grey_400, R.drawable.ic_chat_white_36dp);
                tvChat.setCompoundDrawablesWithIntrinsicBounds(chatDrawable, null, null, null);
                tvChat.setVisibility(View.VISIBLE);
                boxContacts.setVisibility(View.VISIBLE);
                tvChat.setOnClickListener(onChatClickListener);

            } else {
                tvChat.setVisibility(View.GONE);
                tvChat.setOnClickListener(null);
                boxContacts.setVisibility(View.GONE);
            }

        } else {
            tvChat.setVisibility(View.GONE);
            tvChat.setOnClickListener(null);
            boxContacts.setVisibility(View.GONE);
        }

    }



    // chat listener
    private View.OnClickListener onChatClickListener = new View.OnClickListener() {

        // If the launching intent carries a class under INTENT_BUNDLE_CALLING_ACTIVITY, a tap only
        // finishes this screen, returning to the activity below it. Otherwise it opens a
        // conversation with this user.
        @Override
        public void onClick(View v) {

            Class parentActivity = (Class) getIntent().getExtras().get("INTENT_BUNDLE_CALLING_ACTIVITY");
            if (parentActivity != null) {
                String parentClassName = parentActivity.getName();
                Log.i(TAG, "parent class >: " + parentClassName);
                finish();
            }
            else {

                List<IChatUser> contacts = new ArrayList<IChatUser>();

                // set contact
                IChatUser contact = new ChatUser();
                // The username serves as both chat id and display name. Photo and email come from
                // user, so they are filled only after usersLoaded.
                contact.setId(user.getUsername());
                contact.setFullName(user.getUsername());
                contact.setProfilePictureUrl(user.getPhoto());
                contact.setEmail(user.getEmail());
                contacts.add(contact);

                // start the chat
                try {
                    // The chat core is started with the current chat user before the conversation
                    // opens. Any exception from either call is only logged, and the tap has no
                    // further effect.
                    ChatManager.start(getApplicationContext(), FUtils.getCurrentChatUser(getApplicationContext()));
                    ChatUI.getInstance().openConversationMessagesActivity(contact);
                } catch (Exception e) {
                    Log.e(TAG ,"cannot start chat. ");
                }

            }


        }
    }; // end-chat-listener



    /**
     * Shows the badge and its card only when Utils.isUserCertified accepts the user; otherwise
     * both are GONE and take no layout space.
     */
    private void setBoxCertified(User userCreator) {
        if (Utils.isUserCertified(userCreator)) {

            Drawable certifiedDrawable = getDrawable(R.drawable.ic_verified_user);
            mCertifiedUserIcon.setBackgroundDrawable(certifiedDrawable);
            mCertifiedUserIcon.setVisibility(View.VISIBLE);
            mBoxCertified.setVisibility(View.VISIBLE);
        } else {
            mCertifiedUserIcon.setVisibility(View.GONE);
            mBoxCertified.setVisibility(View.GONE);
        }
    }



    @Override
    public void onStop() {

        Log.d(TAG, "onStop - START");
        // All three loaders are cancelled so no delegate callback reaches this activity while it
        // is stopped. The user loader is started from onCreate; when it is cancelled before its
        // answer, UserInfoActivity.onRestart loads the user again (answered in usersLoaded here).
        if (loaderUser!=null) loaderUser.cancelOperation();
        if (loaderLiked!=null) loaderLiked.cancelOperation();
        if (loaderCreated!=null) loaderCreated.cancelOperation();
        super.onStop();
        Log.d(TAG, "onStop - END");
    }

    /**
     * Only the logged user viewing their own profile gets the change-photo dialog. On any other
     * profile, or when nobody is logged in, the tap is ignored.
     */
    @Override
    public void imageUserClick(View imageView) {

        Log.d(TAG, "imageUserClick");

        if (FUtils.getUserLogged(this) != null &&
                FUtils.getUserLogged(this).getUsername().equals(username)) {

            // The dialog is always told an image exists, whatever the header currently shows.
            boolean imagePresent = true;

            ChangeUserProfileImageDialogFragment myDialog =
                    ChangeUserProfileImageDialogFragment.newInstance(imagePresent);
            myDialog.show(getSupportFragmentManager(), "ChangePhoto");
        }
    }

    /**
     * Change Profile Image Dialog Listeners
     */

    @Override
    public void takePhoto() {
        // Two checks come before capture: the device must have a camera, and some activity must
        // handle ACTION_IMAGE_CAPTURE. Each failure shows its own toast instead of starting
        // capture.
        Log.d(TAG, "takePhoto");

        if (FUtils.hasDeviceCamera(this)) {

            Log.d(TAG, "Questo dispositivo ha una fotocamera.");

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
        // The result comes back in onActivityResult under SELECT_PHOTO_REQUEST, carrying the
        // picked image's URI.
        Log.d(TAG, "choosePhoto");

        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, FUtils.SELECT_PHOTO_REQUEST);
    }

    @Override
    public void deletePhoto() {
        // Resets the header to the placeholder drawable, which also clears imageUri, and then
        // passes null instead of a URI to the upload.
        Log.d(TAG, "deletePhoto");

        loadDefaultUserProfileImage();
        uploadUserProfileImage(null);
    }

    /**
     * Creates the target file and stores its URI in imageUri before launching the camera. With
     * EXTRA_OUTPUT the camera writes the picture to that file, and onActivityResult finds it only
     * through imageUri.
     */
    private void dispatchTakePictureIntent(int actionCode) {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo;

        try {
            photo = FUtils.createImageFile(this);
            imageUri = Uri.fromFile(photo);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePictureIntent, actionCode);
        } catch (Exception e) {
            e.printStackTrace();
            String message_file_not_created = getString(R.string.message_no_camera_intent);
            FUtils.printMessage(this, message_file_not_created, Toast.LENGTH_SHORT);
        }
    }

    private void loadDefaultUserProfileImage()  {

        AQuery aq = new AQuery(this);
        aq.id(R.id.iv_user).image(getResources().getDrawable(R.drawable.ic_user_image_null));

        // Cleared so that no earlier photo URI survives a deletion.
        imageUri = null;
    }

    /**
     * Decodes the URI to a bitmap and shows it in the header. An IOException is only printed, and
     * when no bitmap results the header keeps its current image.
     */
    private void loadUserProfileImage(Uri imageUri) {

        Bitmap bmp = null;

        try {
            bmp = ImageUtils.getBitmapFromUri(imageUri, this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bmp!=null) {
            AQuery aq = new AQuery(this);
            aq.id(R.id.iv_user).image(bmp, 0f);
        }
    }

    /**
     * Shows the camera file held in imageUri, then uploads it.
     */
    private void photoTaken () {


        loadUserProfileImage(imageUri);
        uploadUserProfileImage(imageUri);
    }

    /**
     * Follows the same display-then-upload path as photoTaken, applied to the gallery pick.
     */
    private void photoSelected () {

        // The gallery returns a content URI. This looks up its DATA column to turn it into a file
        // URI before display and upload; without a path the content URI is kept.
        imageUri = ImageUtils.toFileUri(imageUri, this);

        loadUserProfileImage(imageUri);
        uploadUserProfileImage(imageUri);
    }

    /**
     * Each upload gets a new UserDAO with this activity as delegate. The photo is always sent for
     * the logged user, not for the profile's user; here the dialog that leads to it is opened only
     * from imageUserClick, on one's own profile.
     */
    private void uploadUserProfileImage (Uri imageUri) {

        Log.d(TAG, "uploadUserProfileImage");

        userDAO = new UserDAO(this);
        userDAO.setDelegate(this);
        userDAO.uploadPhoto(imageUri, FUtils.getUserLogged(this));
    }

    /************************************************************
     * LIKED Gridview
     ************************************************************/

    @Override
    public void showProductsLikedGrid (List<Content> products) {

        // Each call builds a new adapter and replaces the previous one, so the grid shows exactly
        // the given list, even an empty one.
        if (mGridViewLiked != null) {

            ContentsGridAdapter adapter = new ContentsGridAdapter(this, R.layout.product_liked_grid_item, products);
            mGridViewLiked.setAdapter(adapter);
        }
    }

    /**
     * Order of steps: the empty label and the click listener are set, a fresh loader is built from
     * the current user, the label is hidden and the spinner shown, and only then does the request
     * start. This way the delegate never finds loaderLiked unset.
     */
    private void loadProductsLiked() {

        initGridViewProductsLiked();
        initUserProductsLikedLoader();
        onPreLoadProductsLiked();
        loaderLiked.loadContents();
    }

    private void initGridViewProductsLiked() {

        mTextViewEmptyListLiked.setText(R.string.lbl_empty_list_user_products_liked);

        mGridViewLiked.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                gridviewLikedOnItemClick (position);
            }
        });
    }

    private void gridviewLikedOnItemClick (int position) {

        Log.d(TAG, "GridviewLiked - Click on item: " + position);

        // start contents list activity, loading all the contents that the user liked
        Intent intent;
        // A cell whose content id is loadMore is the sentinel that the delegate appends. Tapping
        // it opens the full liked list from offset 0 with the list page size, for this user as
        // seen by the logged user at the current location; any other cell opens that content in
        // the application's detail activity.
        if (((Content) mGridViewLiked.getAdapter().getItem(position)).getId().equals("loadMore")) {
            int start = 0;
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
            User userAsking = FUtils.getUserLogged(getApplicationContext());
            Location locationAsking = FUtils.getCurrentLocation(getApplicationContext());

            LoaderParams loaderParams = new ContentsLikedToLoaderParams(start, pageSize, user, userAsking, locationAsking);

            intent = new Intent(this, ContentsListActivity.class);
            intent.putExtra("LoaderParams", loaderParams);

            String username = user.getUsername();
            intent.putExtra("ActivityTitle", username);

        } else {

            Content content = (Content) mGridViewLiked.getAdapter().getItem(position);

            MyApplication myapp = (MyApplication)getApplicationContext();
            intent = new Intent(this, myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", content);
        }

        // Both branches use VIEW_PRODUCTS_REQUEST, so a VIEW_CONTENTS_COMPLETED result reloads the
        // liked grid.
        startActivityForResult(intent, FUtils.VIEW_PRODUCTS_REQUEST);
    }

    /**
     * Asks for the first page, sized by contentsGrid_size, which is also the threshold for the
     * load-more item.
     */
    private void initUserProductsLikedLoader() {

        Log.d(TAG, "==>> initUserProductsLikedLoader");

        ContentsSearchLikedToLoader loader = new ContentsSearchLikedToLoader(this);
        loader.setUser(user);
        loader.setStartPage(0);
        loader.setPageSize(getResources().getInteger(R.integer.contentsGrid_size));
        loader.setUserAsking(userAsking);
        loader.getContentDAO().setDelegate(productsLiked);
        loaderLiked = loader;
    }

    /**
     * On an empty result the grid gets an empty adapter first, so onPostLoadProductsLiked sees
     * zero cells and shows the empty label. On a full page, for example a grid size of 6 with 6
     * results, a loadMore sentinel is appended and 7 cells appear; 4 results give 4 cells and no
     * sentinel.
     */
    private ContentLoaderDelegate productsLiked = new ContentLoaderDelegate() {

        @Override
        public void contentsLoaded(List<Content> products, String error_message) {

            Log.d(TAG, "Gridview LIKED - productsLoaded");

            if (error_message!=null) {
                FUtils.printMessage(getBaseContext(), error_message, Toast.LENGTH_SHORT);
            } else {
                Log.d(TAG, "Prodotti piaciuti all'utente caricati!!!");

                if (products.isEmpty()) showProductsLikedGrid(products);

                // on post execute
                onPostLoadProductsLiked(products.size());

                // set products into grid view
                if (products.size()>0) {

                    if (products.size()==loaderLiked.getPageSize()) {

                        // add "Load More" item
                        Content viewMore = new Content("loadMore", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null, "", "", "",  false, "", "","", null);
                        products.add(viewMore);
                    }

                    showProductsLikedGrid(products);
                }
            }
        }
    };

    /**
     * Hides the empty label with INVISIBLE, so it keeps its space, and starts the spinner.
     */
    @Override
    public void onPreLoadProductsLiked () {
        setViewVisibility(mTextViewEmptyListLiked, false);
        loadingAnimationLiked(true);
    }


    /**
     * Stops the spinner. The empty label changes only when the grid currently shows no cells, and
     * then it is shown exactly when numItems is 0.
     */
    @Override
    public void onPostLoadProductsLiked (int numItems) {
        loadingAnimationLiked(false);
        // if list is empty show empty list message
        if (sizeList(mGridViewLiked) == 0) {

            if (numItems==0) {
                setViewVisibility(mTextViewEmptyListLiked, true);
            } else {
                setViewVisibility(mTextViewEmptyListLiked, false);
            }
        }
    }

    @Override
    public void loadingAnimationLiked(final Boolean visibility) {
        setViewVisibility(mProgressBarLoadingMoreLiked, visibility);
    }

    /**
     * A grid with no adapter yet counts as 0 cells.
     */
    @Override
    public int sizeList (GridView myGridview) {

        return myGridview.getAdapter() == null ? 0 : myGridview.getAdapter().getCount();
    }

    /************************************************************
     * CREATED Gridview
     ************************************************************/

    @Override
    public void showProductsCreatedGrid (List<Content> products) {

        // Replaces the created grid's adapter on each call, the same way as for the liked grid.
        if (mGridViewCreated != null) {

            ContentsGridAdapter adapter = new ContentsGridAdapter(this, R.layout.product_created_grid_item, products);
            mGridViewCreated.setAdapter(adapter);
        }
    }

    /**
     * Same order as loadProductsLiked: label and listener, fresh loader, spinner, then the
     * request.
     */
    private void loadProductsCreated() {

        initGridViewProductsCreated();
        initUserProductsCreatedLoader();
        onPreLoadProductsCreated();
        loaderCreated.loadContents();
    }

    private void initGridViewProductsCreated() {

        mTextViewEmptyListCreated.setText(R.string.lbl_empty_list_user_products_created);

        mGridViewCreated.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                gridviewCreatedOnItemClick(position);
            }
        });
    }

    private void gridviewCreatedOnItemClick(int position) {

        Log.d(TAG, "GridviewCreated - Click on item: " + position);

        // start contents list activity, loading all the contents that the user created
        Intent intent;
        // Same sentinel test as the liked grid, but the full list opens with
        // ContentsCreatedByLoaderParams.
        if (((Content) mGridViewCreated.getAdapter().getItem(position)).getId().equals("loadMore")) {
            int start = 0;
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
            User userAsking = FUtils.getUserLogged(getApplicationContext());
            Location locationAsking = FUtils.getCurrentLocation(getApplicationContext());

            LoaderParams loaderParams = new ContentsCreatedByLoaderParams(start, pageSize, user, userAsking, locationAsking);

            intent = new Intent(this, ContentsListActivity.class);
            intent.putExtra("LoaderParams", loaderParams);

            String username = user.getUsername();
            intent.putExtra("ActivityTitle", username);

        } else {

            Content content = (Content) mGridViewCreated.getAdapter().getItem(position);

            MyApplication myapp = (MyApplication)getApplicationContext();
            intent = new Intent(this, myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", content);
        }

        startActivityForResult(intent, FUtils.VIEW_PRODUCTS_REQUEST);
    }

    /**
     * Mirrors initUserProductsLikedLoader, with productsCreated as the delegate.
     */
    private void initUserProductsCreatedLoader() {

        Log.d(TAG, "==>> initUserProductsCreatedLoader");

        ContentsSearchCreatedByLoader loader = new ContentsSearchCreatedByLoader(this);
        loader.setUser(user);
        loader.setStartPage(0);
        loader.setPageSize(getResources().getInteger(R.integer.contentsGrid_size));
        loader.setUserAsking(userAsking);
        loader.getContentDAO().setDelegate(productsCreated);
        loaderCreated = loader;
    }

    /**
     * Unlike the liked delegate, this one always rebuilds the grid from the result, and
     * onPostLoadProductsCreated runs before the rebuild, so it judges emptiness by the previous
     * adapter. On a first load with no adapter, an empty result shows the empty label; after a
     * non-empty grid, an empty result leaves the label hidden from onPreLoadProductsCreated. A
     * full page of 6 out of 6 gets the sentinel as a seventh cell.
     */
    private ContentLoaderDelegate productsCreated = new ContentLoaderDelegate() {

        @Override
        public void contentsLoaded(List<Content> products, String error_message) {

            Log.d(TAG, "Gridview CREATED - productsLoaded");

            if (error_message!=null) {
                FUtils.printMessage(getBaseContext(), error_message, Toast.LENGTH_SHORT);
            } else {
                Log.d(TAG, "Prodotti creati dall'utente caricati!!!");

                // on post execute
                onPostLoadProductsCreated(products.size());

                // set products into grid view
                if (products.size()==loaderCreated.getPageSize()) {

                    // add "Load More" item
                    Content viewMore = new Content("loadMore", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null, "", "", "",  false, "", "","", null);
                    products.add(viewMore);
                }
                showProductsCreatedGrid(products);
            }
        }
    };

    @Override
    public void onPreLoadProductsCreated () {
        setViewVisibility(mTextViewEmptyListCreated, false);
        loadingAnimationCreated(true);
    }


    @Override
    public void onPostLoadProductsCreated (int numItems) {
        loadingAnimationCreated(false);

        // if list is empty show empty list message
        if (sizeList(mGridViewCreated) == 0) {

            if (numItems==0) {
                setViewVisibility(mTextViewEmptyListCreated, true);
            } else {
                setViewVisibility(mTextViewEmptyListCreated, false);
            }
        }
    }

    @Override
    public void loadingAnimationCreated(final Boolean visibility) {
        setViewVisibility(mProgressBarLoadingMoreCreated, visibility);
    }

    /**
     * False hides the view with INVISIBLE, not GONE, so labels and spinners keep their space; a
     * null Boolean would throw a NullPointerException on unboxing.
     */
    @Override
    public void setViewVisibility (final View myView, Boolean visibility) {
        if (visibility) {
            myView.setVisibility(View.VISIBLE);
        } else {
            myView.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {

        // Handles four request codes; for any other code only super is called.
        switch (requestCode) {

            // liked or created content details / list
            case FUtils.VIEW_PRODUCTS_REQUEST:

                // a refresh of the liked contents is needed
                if (resultCode == FUtils.VIEW_CONTENTS_COMPLETED) {

                    // Only the liked grid is reloaded here.
                    loadProductsLiked();

                }
                break;

            // photo taken
            case FUtils.TAKE_PHOTO_REQUEST:

                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "Foto scattata e salvata correttamente nella galleria!");

                    try {
                        // A failure to add the picture to the gallery is printed and does not stop
                        // the profile update.
                        FUtils.galleryAddPic(imageUri, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    loadUserProfileImage(imageUri);
                    photoTaken();
                }
                break;

            // photo selected from the gallery
            case FUtils.SELECT_PHOTO_REQUEST:

                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "Selezione immagine dalla galleria andata a buon fine.");

                    // The picked image URI comes in the result intent and replaces imageUri before
                    // photoSelected converts it.
                    imageUri = data.getData();
                    photoSelected();
                }
                break;


            // review added
            case I_ReviewsService.REQUEST_ADD_REVIEW_ACTIVITY:
                // A saved review refreshes only the average box.
                if (RESULT_OK == resultCode) {
                    initBoxAverage();
                }
                break;
        }

        // The photo results are handled above only: super would handle them again with its own
        // imageUri, which is never set here.
        if (requestCode != FUtils.TAKE_PHOTO_REQUEST && requestCode != FUtils.SELECT_PHOTO_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;
        int id = item.getItemId();

        // The toolbar up arrow acts as the back button; every other item goes to super.
        switch (id) {

            /* toolbar home arrow */
            case android.R.id.home:

                onBackPressed();
                consumed = true;
                break;

            default :
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    /***************************************************************
     * REVIEWS
     ***************************************************************/

    private void initBoxReviews () {

        // Reads the is_user_reviews_enabled setting. When it is off, the whole review card is GONE
        // and none of its parts are set up, so getReviewBtn and sendReviewBtn stay null.
        mBoxReview = (CardView) findViewById(R.id.box_review);

        if (isUserReviewsEnabled()) {

            initBoxAverage();
            initGetReviewsBox();
            initSendReviewBox();
            mBoxReview.setVisibility(View.VISIBLE);
        } else {
            mBoxReview.setVisibility(View.GONE);
        }
    }

    ////////////////// GET REVIEW //////////////////

    private OnClickListener onGetReviewClickListener = new OnClickListener() {
        // Opens the review list for this profile. The target carries the username and user's
        // email, which is empty until usersLoaded.
        public void onClick(View v) {

            Log.d(TAG, "onGetReviewClickListener");

            Intent intent = new Intent(getApplicationContext(), ListReviewsActivity.class);

            ReviewUser targetUser = new ReviewUser();
            targetUser.setUsername(user.getUsername());
            targetUser.setEmail(user.getEmail());
            intent.putExtra("TARGET_USER", targetUser);

            startActivity(intent);
        }
    };

    private void initGetReviewsBox () {

        getReviewBtn = (TextView) findViewById(R.id.get_review);
        getReviewBtn.setOnClickListener(onGetReviewClickListener);
    }

    ////////////////// SEND REVIEW //////////////////

    private void initSendReviewBox () {

        // Only a logged user gets the send button, and it is hidden on one's own profile. When
        // nobody is logged in, the button is not looked up and keeps its layout state with no
        // listener; the comparison uses user while it still holds the intent's username.
        if (FUtils.isUserLogged(MyApplication.getInstance())) {
            sendReviewBtn = (TextView) findViewById(R.id.send_review);

            if (!user.getUsername().equals(MyApp.getInstance().getUserLogged().getUsername())) {

                sendReviewBtn.setOnClickListener(onSendReviewClickListener);
                sendReviewBtn.setVisibility(View.VISIBLE);

            } else {
                sendReviewBtn.setVisibility(View.GONE);
            }
        }
    }

    private OnClickListener onSendReviewClickListener = new OnClickListener() {
        // Passes both the reviewed user and the logged reviewer, and waits for
        // REQUEST_ADD_REVIEW_ACTIVITY so that a saved review refreshes the average.
        public void onClick(View v) {

            Log.d(TAG, "onSendReviewClickListener");

            Intent intent = new Intent(getApplicationContext(), AddReviewActivity.class);
            ReviewUser targetUser = new ReviewUser();
            targetUser.setUsername(user.getUsername());
            targetUser.setEmail(user.getEmail());
            intent.putExtra("TARGET_USER", targetUser);

            ReviewUser loggedUser = new ReviewUser();
            loggedUser.setUsername(MyApp.getInstance().getUserLogged().getUsername());
            loggedUser.setEmail(MyApp.getInstance().getUserLogged().getEmail());
            intent.putExtra("LOGGED_USER", loggedUser);

            startActivityForResult(intent, I_ReviewsService.REQUEST_ADD_REVIEW_ACTIVITY);
        }
    };

    ////////////////// AVERAGE //////////////////

    private LinearLayout mBoxAverage;

    /**
     * Called from initBoxReviews and again after a review is added. Each call makes a new
     * ReviewServiceImpl and asks for the average for username in this app; a response with any
     * other request code is ignored.
     */
    private void initBoxAverage() {

        Log.i(TAG, "initBoxAverage");

        mBoxAverage = (LinearLayout) findViewById(R.id.box_average);

        I_ReviewsService mReviewService = new ReviewServiceImpl();
        mReviewService.getReviewAverage(new it.smart21.android.sdk.reviews.service.OnHttpGETListener() {
            @Override
            public void onHttpGETDone(String response, int requestCode) {

                // average request
                if (I_ReviewsService.GET_AVERAGE_CODE == requestCode) {

                    Log.i(TAG, "GET_AVERAGE_CODE => response == " + response);

                        // A body that is not a JSON array and contains "404" counts as no average.
                        // Anything else must parse as a JSON array, or the zero defaults are shown.
                        if (StringUtils.isValidString(response) && (!response.contains("404") || response.trim().startsWith("["))) {
                            // For example, a body of "[{...}]" goes to the parser, while a plain
                            // "404 not found" body shows the zero defaults.
                            JSONArray jsonResponse = null;
                            try {
                                jsonResponse = new JSONArray(response);
                                new ReviewAverageJSONParserTask(GoottaUserInfoActivity.this, onReviewAverageParsedCallback).execute(jsonResponse);
                            } catch (JSONException e) {
                                Log.e(TAG, "cannot convert response to jsonobject. "+e.getMessage());
                                setDefaultBoxAverage();
                            }
                        } else {
                            setDefaultBoxAverage();
                        }


                }
            }
        }, username, getString(R.string.app_name));
    }

    /**
     * avg_rating is shown as text and also parsed with Float.valueOf for the stars, so a
     * non-numeric value throws NumberFormatException here; count_rating is shown unchanged. The
     * average box becomes a link to the review list only after a successful parse.
     */
    private OnJSONParsedCallback<ReviewAverage> onReviewAverageParsedCallback = new OnJSONParsedCallback<ReviewAverage>() {
        @Override
        public void onJSONParsed(ReviewAverage data) {
            if (data != null) {
                TextView mAverage = (TextView) findViewById(R.id.average);
                String averageStr = data.getAvg_rating();
                mAverage.setText(averageStr);

                RatingBar mRatingbar = (RatingBar) findViewById(R.id.rating);
                String ratingStr = data.getAvg_rating();
                float rating = Float.valueOf(ratingStr);
                mRatingbar.setRating(rating);

                TextView mTotalRating = (TextView) findViewById(R.id.total_rating);
                mTotalRating.setText(data.getCount_rating());

                mBoxAverage.setOnClickListener(onGetReviewClickListener);

            } else {
                Log.e(TAG, "no data found");
                setDefaultBoxAverage();
            }
        }
    };

    /**
     * Shows a 0.0 average, zero stars and 0 ratings, and leaves the average box without a click
     * listener.
     */
    private void setDefaultBoxAverage() {
        TextView mAverage = (TextView) findViewById(R.id.average);
        String averageStr = "0.0";
        mAverage.setText(averageStr);

        RatingBar mRatingbar = (RatingBar) findViewById(R.id.rating);
        String ratingStr = "0";
        float rating = Float.valueOf(ratingStr);
        mRatingbar.setRating(rating);

        TextView mTotalRating = (TextView) findViewById(R.id.total_rating);
        mTotalRating.setText("0");
    }

    /**
     * Only a case-insensitive "YES" enables reviews; "NO" and any other value, such as "Yes " with
     * a trailing space, give false.
     */
    private boolean isUserReviewsEnabled() {
        String isUserReviewsEnabledSetting = getString(R.string.is_user_reviews_enabled);
        boolean isEnabled;
        if(isUserReviewsEnabledSetting.compareToIgnoreCase("YES") == 0) {
            isEnabled = true;
        }
        else if(isUserReviewsEnabledSetting.compareToIgnoreCase("NO") == 0) {
            isEnabled = false;
        }
        else {
            isEnabled = false;
        }

        return isEnabled;
    }
}
