/*
 * Builds the profile tab, which shows the logged user's details and two grids of contents. When
 * nobody is logged in, it shows only a card that opens the access screen. When a user is logged
 * in, onCreateView looks up the views and starts a one-result user search whose delegate
 * (usersLoaded) fills photo, name, email and point count and writes the photo URL to Firebase.
 * onViewCreated then starts the liked and created content loaders, whose delegates fill the two
 * grids. The loaders rely on the views and the user field set in onCreateView, so that method must
 * run first. The options menu offers an info screen and a confirmed logout.
 */
package it.smart21.android.gootta.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.ContentsListActivity;
import it.smart21.android.activities.EditProfileActivity;
import it.smart21.android.activities.InfoApplicationActivity;
import it.smart21.android.adapters.ContentsGridAdapter;
import it.smart21.android.fragments.tab_menu.fragments.AbstractTabMenuFragment;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.activities.LoginSignupActivity;
import it.smart21.android.gootta.service_notification.activities.SelectSubscriptionsActivity;
import it.smart21.android.gootta.service_paradise_point.models.ParadisePoint;
import it.smart21.android.gootta.service_paradise_point.tasks.ParadisePointJSONParserTask;
import it.smart21.android.gootta.service_user_properties.activities.UserPropertiesActivity;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.loaders.ContentsCreatedByLoaderParams;
import it.smart21.android.loaders.ContentsLikedToLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.ContentsSearchCreatedByLoader;
import it.smart21.android.model.ContentsSearchLikedToLoader;
import it.smart21.android.model.Property;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.model.UsersSearchByUsernameLoader;
import it.smart21.android.sdk.reviews.activities.AddReviewActivity;
import it.smart21.android.sdk.reviews.activities.ListReviewsActivity;
import it.smart21.android.sdk.reviews.models.ReviewAverage;
import it.smart21.android.sdk.reviews.models.ReviewUser;
import it.smart21.android.sdk.reviews.service.I_ReviewsService;
import it.smart21.android.sdk.reviews.service.OnHttpGETListener;
import it.smart21.android.sdk.reviews.service.ReviewServiceImpl;
import it.smart21.android.sdk.reviews.tasks.OnJSONParsedCallback;
import it.smart21.android.sdk.reviews.tasks.ReviewAverageJSONParserTask;
import it.smart21.android.sdk.reviews.utils.StringUtils;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.FacebookUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.authentication.ChatAuthentication;
import org.chat21.android.utils.image.CropCircleTransformation;
import org.json.JSONArray;
import org.json.JSONException;

public class TabProfileMenuFragment extends AbstractTabMenuFragment implements UserLoaderDelegate {

    /**
     * Log tag; the Firebase photo update logs under its own separate tag instead.
     */
    private static final String TAG = TabProfileMenuFragment.class.getName();

    /**
     * Layout inflated in onCreateView; every later findViewById goes through it, so nothing may
     * look up views before that method runs.
     */
    private View rootView;
    /**
     * Most recent user loader; replaced on each loadAndShowUserInfo call and cancelled in
     * onDestroyView.
     */
    private UserServiceLoader loaderUser = null;
    /**
     * Most recent liked-contents loader; its page size decides whether the liked delegate appends
     * a "loadMore" cell.
     */
    public ContentServiceLoader loaderLiked = null;
    /**
     * Most recent created-contents loader; read the same way by the created delegate.
     */
    public ContentServiceLoader loaderCreated = null;
    /**
     * Username of the logged user, set only in the logged branch of onCreateView and used for the
     * user search and the point request.
     */
    private String username = null;
    /**
     * Starts as a placeholder holding only the username and is replaced by the loaded user in
     * usersLoaded; the content loaders and grid clicks read whatever object it holds when they
     * run.
     */
    protected User user = null;
    /**
     * Logged user passed to both content loaders as the asking user.
     */
    private User userAsking = null;

    private GridView mGridViewLiked = null;
    private TextView mTextViewEmptyListLiked;
    private ProgressBar mProgressBarLoadingMoreLiked;
    private GridView mGridViewCreated = null;
    private TextView mTextViewEmptyListCreated;
    private ProgressBar mProgressBarLoadingMoreCreated;
    private ImageView mCertifiedUserIcon;

    private TextView sendReviewBtn;
    private TextView getReviewBtn;
    private LinearLayout mBoxAverage;
    private TextView mParadisePoint;

    private ImageView mUserImageView;
    private TextView mAppVersion;
    private Button mSendEmailVerification;

    private FirebaseAuth mAuth;

    //----- UI VIEWS
    private CardView mBoxReview;
    private Button mEditSubscriptionsBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; returning the view lets the fragment manager attach it.
        rootView = inflater.inflate(R.layout.tab_profile_menu, container, false);
        // Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);

        CardView cardviewUserLogged = (CardView)rootView.findViewById(R.id.cardview_user_logged);
        CardView cardviewUserNotLogged = (CardView)rootView.findViewById(R.id.cardview_user_not_logged);

        Log.d(TAG, "userLogged:" + FUtils.getUserLogged(getActivity()));

        // Picks between the full profile card and the sign-in card; only this branch looks up the
        // grid and label views.
        if (FUtils.isUserLogged(getActivity())) {

            username = FUtils.getUserLogged(getActivity()).getUsername();

            // Builds a property with id "type", display name "type" and the single value
            // "caritas", then stores it in the logged user's property map.
            String idType = "type";
            String displayNameType = "type";
            List<String> mValuesType = new ArrayList<>();
            mValuesType.add("caritas");
            Property propertyEmail = new Property(idType,displayNameType,mValuesType);
            addProperty(propertyEmail);

            // Placeholder so that user.getUsername() works before the search result arrives; its
            // email and other fields stay empty strings until then.
            user = new User(username, "", "", "", "", new HashMap<String, Property>());
            userAsking = FUtils.getUserLogged(getActivity());
            // Order matters: initViews and initListeners use the fields that registerViews sets,
            // and would hit null views if run first.
            registerViews();
            initViews();
            initListeners();
            cardviewUserLogged.setVisibility(View.VISIBLE);
            cardviewUserNotLogged.setVisibility(View.GONE);
            loadAndShowUserInfo();
        } else {
            cardviewUserLogged.setVisibility(View.GONE);
            cardviewUserNotLogged.setVisibility(View.VISIBLE);
            // The result comes back in onActivityResult under ENTER_APP_REQUEST, where a login or
            // registration refreshes the tabs.
            cardviewUserNotLogged.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AccessAppActivity.class);
                    startActivityForResult(intent, FUtils.ENTER_APP_REQUEST);
                }
            });
        }

        return rootView;
    }

    /**
     * Reads the logged user's property map, creating an empty one when it is null, so that the
     * first property can still be stored.
     */
    protected void addProperty(Property property) {

        Map<String, Property> properties = FUtils.getUserLogged(getActivity()).getProperties();
        if (properties == null) {
            properties = new HashMap<String, Property>();
        }
        String id = property.get_id();
        // Keys are property ids, so at most one property per id is kept; a second call with id
        // "type" leaves only the newer one.
        if (properties.containsKey(id)) {
            // in questo modo se r è presente, sostituisco il vecchio con il nuovo
            properties.remove(id);
        }
        properties.put(id, property);
        // Writes the map back, which is required when a new map had to be created above.
        FUtils.getUserLogged(getActivity()).setProperties(properties);
    }

    /**
     * Runs after onCreateView; the loads are limited to logged users because only then were the
     * grid and label views looked up, and initGridViewProductsLiked would otherwise call setText
     * on a null field.
     */
    @Override
    public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
        if (FUtils.isUserLogged(getActivity())) {
            loadProductsLiked();
            loadProductsCreated();
        }
    }

    /**
     * Stores every view that later code touches. The review-related views are looked up only when
     * reviews are enabled, so otherwise they stay null.
     */
    private void registerViews() {
        // get user layout views
        mGridViewLiked = (GridView) rootView.findViewById(R.id.gridviewLiked);
        mTextViewEmptyListLiked = (TextView) rootView.findViewById(R.id.tv_empty_list_liked);
        mProgressBarLoadingMoreLiked = (ProgressBar) rootView.findViewById(R.id.pb_loading_more_liked);

        mGridViewCreated = (GridView) rootView.findViewById(R.id.gridviewCreated);
        mTextViewEmptyListCreated = (TextView) rootView.findViewById(R.id.tv_empty_list_created);
        mProgressBarLoadingMoreCreated = (ProgressBar) rootView.findViewById(R.id.pb_loading_more_created);

        mCertifiedUserIcon = (ImageView)rootView.findViewById(R.id.certified_user_icon);

        if (isUserReviewsEnabled()) {
            // box recensioni
            getReviewBtn = (TextView)rootView.findViewById(R.id.get_review);
            mBoxAverage = (LinearLayout) rootView.findViewById(R.id.box_average);
            mEditSubscriptionsBtn = (Button) rootView.findViewById(R.id.btn_edit_subscriptions);
        }

        mParadisePoint = (TextView)rootView.findViewById(R.id.paradise_point);
        mUserImageView = (ImageView)rootView.findViewById(R.id.iv_user);
        mAppVersion = (TextView)rootView.findViewById(R.id.app_version);
        mSendEmailVerification = (Button)rootView.findViewById(R.id.btn_send_email_verification);
    }

    /**
     * The certified icon is made visible only for certified users; for others it keeps its
     * visibility from the layout.
     */
    private void initViews() {
        if (Utils.isUserCertified(MyApp.getInstance().getUserLogged())) {
            Drawable certifiedDrawable = getResources().getDrawable( R.drawable.ic_verified_user );
            mCertifiedUserIcon.setBackgroundDrawable(certifiedDrawable);
            mCertifiedUserIcon.setVisibility(View.VISIBLE);
        }
        String appVersion = FUtils.getAppVersionName(MyApp.getInstance());
        mAppVersion.setText(appVersion);
    }

    /**
     * Tapping the photo opens profile editing for a result; a RESULT_OK reply reloads the user in
     * onActivityResult.
     */
    private void initListeners() {
        mUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyApp.getInstance(), EditProfileActivity.class);
                startActivityForResult(intent, FUtils.EDIT_PROFILE_REQUEST);
            }
        });

        // the button is only bound when user reviews are enabled
        if (mEditSubscriptionsBtn != null) {
            mEditSubscriptionsBtn.setOnClickListener(onEditSubscriptionsClickListener);
        }

        mSendEmailVerification.setOnClickListener(sendEmailVerificationClickListener);
    }

    /**
     * Takes the email of the logged user from the application object and asks for confirmation
     * before anything is sent.
     */
    private View.OnClickListener sendEmailVerificationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email = MyApplication.getInstance().getUserLogged().getEmail();
            showSendEmailVerificationConfirmDialog(email);
        }
    };

    /**
     * Only the yes button acts; the no button has a null listener, so it just closes the dialog.
     */
    private void showSendEmailVerificationConfirmDialog(String targetEmail) {
        //TRIGGER CONFIRM DIALOG
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.tab_profile_confirm_dialog_email_verification_title))
                .setMessage(getString(R.string.tab_profile_confirm_dialog_email_verification_message, targetEmail))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // The toast follows the send call directly; this code checks no outcome of the
                    // call.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        FUtils.sendEmailVerification(MyApplication.getInstance(), FUtils.getUserLogged(MyApplication.getInstance()));
                        Toast.makeText(getActivity(), getString(R.string.tab_profile_confirm_dialog_email_verification_positive_message), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private View.OnClickListener onEditSubscriptionsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startSelectSubscriptionsActivity();
        }
    };

    /**
     * Passes false for the registration extra and starts the screen without waiting for a result.
     */
    private void startSelectSubscriptionsActivity() {
        Log.i(TAG, "startSelectSubscriptionsActivity");
        Intent intent = new Intent(MyApp.getInstance(), SelectSubscriptionsActivity.class);
        intent.putExtra("EXTRA_SELECT_SUBSCRIPTION_FROM_REGISTRATION", false);
        startActivity(intent);
    }

    private void initBoxAverage() {
        Log.i(TAG, "initBoxAverage");
        I_ReviewsService mReviewService = new ReviewServiceImpl();
        mReviewService.getReviewAverage(new OnHttpGETListener() {
            @Override
            public void onHttpGETDone(String response, int requestCode) {
                if (requestCode == I_ReviewsService.GET_AVERAGE_CODE) {
                    Log.i(TAG, "GET_AVERAGE_CODE => response == " + response);
                    // A blank reply, or one that is not a JSON array and contains "404", falls back
                    // to zero values, as does a reply without an average.
                    // Replies for request codes other than 3 are ignored.
                    if (StringUtils.isValidString(response) && (!response.contains("404") || response.trim().startsWith("["))) {
                        JSONArray jsonResponse;
                        try {
                            jsonResponse = new JSONArray(response);
                            new ReviewAverageJSONParserTask(MyApp.getInstance(), onReviewAverageParsedCallback)
                                    .execute(jsonResponse);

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
     * Fills the average value, rating bar and total count from the parsed review average. A null
     * result shows the zero values.
     */
    private OnJSONParsedCallback<ReviewAverage> onReviewAverageParsedCallback = new OnJSONParsedCallback<ReviewAverage>() {
        @Override
        public void onJSONParsed(ReviewAverage data) {
            if (data != null) {
                TextView mAverage = (TextView) rootView.findViewById(R.id.average);
                String averageStr = data.getAvg_rating();
                mAverage.setText(averageStr);

                RatingBar mRatingbar = (RatingBar)rootView.findViewById(R.id.rating);
                String ratingStr = data.getAvg_rating();
                float rating = Float.valueOf(ratingStr);
                mRatingbar.setRating(rating);

                TextView mTotalRating = (TextView) rootView.findViewById(R.id.total_rating);
                mTotalRating.setText(data.getCount_rating());

                mBoxAverage.setOnClickListener(onGetReviewClickListener);
            } else {
                Log.e(TAG, "no data found");
                setDefaultBoxAverage();
            }
        }
    };

    private void setDefaultBoxAverage() {
        TextView mAverage = (TextView) rootView.findViewById(R.id.average);
        String averageStr = "0.0";
        mAverage.setText(averageStr);

        RatingBar mRatingbar = (RatingBar)rootView.findViewById(R.id.rating);
        String ratingStr = "0";
        float rating = Float.valueOf(ratingStr);
        mRatingbar.setRating(rating);

        TextView mTotalRating = (TextView) rootView.findViewById(R.id.total_rating);
        mTotalRating.setText("0");
    }

    private View.OnClickListener onSendReviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onSendReviewClickListener");
            Intent intent = new Intent(getActivity().getApplicationContext(), AddReviewActivity.class);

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

    private View.OnClickListener onGetReviewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onGetReviewClickListener");
            Intent intent = new Intent(getActivity().getApplicationContext(), ListReviewsActivity.class);

            ReviewUser targetUser = new ReviewUser();
            targetUser.setUsername(user.getUsername());
            targetUser.setEmail(user.getEmail());
            intent.putExtra("TARGET_USER", targetUser);

            startActivity(intent);
        }
    };

    /**
     * Reads a string resource and compares it case-insensitively: "yes" or "YES" gives true, while
     * "NO" and any other text, such as "maybe", give false.
     */
    private boolean isUserReviewsEnabled() {
        String isUserReviewsEnabledSetting = getString(R.string.is_user_reviews_enabled);
        boolean isEnabled;
        if (isUserReviewsEnabledSetting.compareToIgnoreCase("YES") == 0) {
            isEnabled = true;
        } else if (isUserReviewsEnabledSetting.compareToIgnoreCase("NO") == 0) {
            isEnabled = false;
        } else {
            // it never happen
            isEnabled = false;
        }
        return isEnabled;
    }

    /**
     * Builds a fresh loader on every call and replaces the stored one. Its results arrive in
     * usersLoaded, because initUserLoader sets this fragment as the DAO delegate.
     */
    private void loadAndShowUserInfo() {
        initUserLoader(username);
        loaderUser.loadUsers();
    }

    /**
     * Searches by username from page 0 with a page size of 1, since only the first match is used.
     */
    private void initUserLoader(String username) {
        Log.d(TAG, "==>> initUserLoader");
        UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(getActivity());
        loader.setUsername(username);
        loader.setStartPage(0);
        loader.setPageSize(1);
        loader.getUserDAO().setDelegate(this);
        loaderUser = loader;
    }

    /**
     * An error message is shown as a short toast and nothing else changes. An empty or null list
     * also leaves the placeholder user and the views untouched.
     */
    @Override
    public void usersLoaded(List<User> users, String error_message) {
        Log.d(TAG,"User info loaded!!!");
        if (error_message != null) {
            FUtils.printMessage(getActivity(), error_message, Toast.LENGTH_SHORT);

        } else {
            if (users != null && !users.isEmpty()) {
                // This local shadows the field; the next line copies it in so that every later
                // step reads the loaded user.
                User user = users.get(0);
                this.user = user;
                // These steps all read this.user, so they run only after the assignment above.
                showUserInfo();
                setCreateReviewButtonVisibility();
                setUserEditExtraFields();
                setParadisePoint();

                updateFirebasePhotoProfile(user);
            }
        }
    }

    private void setCreateReviewButtonVisibility() {
        if (isUserReviewsEnabled()) {
            if (FUtils.getUserLogged(getActivity().getApplicationContext()).getUsername().compareTo(username) != 0) {
            }
        }
    }

    /**
     * Binds the extra-fields button, which opens the user-properties screen without waiting for a
     * result.
     */
    private void setUserEditExtraFields() {
        TextView mBtnEditExtraFields = (TextView)rootView.findViewById(R.id.btn_extra_fields);
        mBtnEditExtraFields.setOnClickListener(onEditUserExtraFieldsClickListener);
    }

    private View.OnClickListener onEditUserExtraFieldsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), UserPropertiesActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Asks the point service for this username and app name. The reply goes through up to three
     * checks, and each failing check shows "0" in the label.
     */
    private void setParadisePoint() {
        it.smart21.android.gootta.service_paradise_point.service.OnHttpGETListener onHttpGETListener = new it.smart21.android.gootta.service_paradise_point.service.OnHttpGETListener() {
            @Override
            public void onHttpGETDone(String response, int requestCode) {

                Log.i(TAG, "response == " + response);
                // A blank reply, or one that does not contain "200", skips parsing; for example,
                // an empty response sets the label with "0".
                if (FUtils.isValidString(response)) {
                    if (response.contains("200")) {
                        it.smart21.android.gootta.service_paradise_point.tasks.OnJSONParsedCallback<ParadisePoint> onJSONParsedCallback = new it.smart21.android.gootta.service_paradise_point.tasks.OnJSONParsedCallback<ParadisePoint>() {
                            @Override
                            public void onJSONParsed(ParadisePoint data) {
                                if (data != null) {
                                    mParadisePoint.setText(getString(R.string.paradise_point_label, data.getParadisePointCount()));
                                } else {
                                    mParadisePoint.setText(getString(R.string.paradise_point_label, "0"));
                                }
                            }
                        };
                        // Parsing runs in a task, and its callback writes the count, or "0" when
                        // the parser yields null.
                        new ParadisePointJSONParserTask(MyApp.getInstance(), onJSONParsedCallback)
                                .execute(response);
                    } else {
                        mParadisePoint.setText(getString(R.string.paradise_point_label, "0"));
                    }
                } else {
                    mParadisePoint.setText(getString(R.string.paradise_point_label, "0"));
                }
            }
        };


        MyApp.getInstance().getServiceParadisePoint()
                .getGetParadisePoint(onHttpGETListener, username, getString(R.string.app_name));
    }

    /**
     * Loads the photo, sets the username label, then fills full name and email.
     */
    private void showUserInfo() {
        //--- profile image
        String userPicturePath = FUtils.getPathUserPhoto(user.getUsername(), getActivity());
        // Adds a 400 by 400 size query to the photo path; for example, a path p becomes
        // p?h=400&w=400.
        userPicturePath += "?h=400&w=400";
        // Both Glide caches are skipped, so each call downloads the image again, and an edited
        // photo shows up when the profile reloads after editing.
        Glide.with(this).load(userPicturePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .bitmapTransform(new CropCircleTransformation(getActivity())).into(mUserImageView);

        //--- username
        String displayName = user.getUsername();
        TextView tvUser = (TextView)rootView.findViewById(R.id.tv_user);
        tvUser.setText(displayName);

        setBoxPersonalInformations();
    }

    private void setBoxPersonalInformations() {
        // full name
        TextView mFullName = (TextView)rootView.findViewById(R.id.fullname);
        mFullName.setText(user.getFullName());

        //--- email
        TextView mEmail = (TextView)rootView.findViewById(R.id.email);
        mEmail.setText(user.getEmail());
    }

    /**
     * Writes the user's photo URL under apps/<appId>/contacts/<uid>/imageurl. It uses the
     * configured database URL when that is a valid string and the default database otherwise.
     */
    private void updateFirebasePhotoProfile(User user) {
        mAuth = FirebaseAuth.getInstance();
        Log.d("CHAT21_D_LOGIN", "updateUserProfile: displayName == " + user.getUsername() + ", userPhotoUri == " + user.getPhoto());
        if (org.chat21.android.utils.StringUtils.isValid(ChatManager.Configuration.firebaseUrl)) {
            DatabaseReference contactsNode = FirebaseDatabase.getInstance().getReferenceFromUrl(ChatManager.Configuration.firebaseUrl)
                    .child("/apps/" + ChatManager.Configuration.appId + "/contacts");
            // A Firebase user must be signed in, because its uid is read here without a check.
            contactsNode.child(mAuth.getCurrentUser().getUid()).child("imageurl").setValue(user.getPhoto());

        } else {
            DatabaseReference contactsNode = FirebaseDatabase.getInstance()
                    .getReference().child("/apps/" + ChatManager.Configuration.appId + "/contacts");
            contactsNode.child(mAuth.getCurrentUser().getUid()).child("imageurl").setValue(user.getPhoto());
        }
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView - START");
        // Pending loads are cancelled so their delegates stop updating the destroyed views; they
        // start only when the view is made, so a stop does not cancel them. Each loader is still
        // null if the user was not logged or loading never started.
        if (loaderUser != null) {
            loaderUser.cancelOperation();
        }
        if (loaderLiked != null) {
            loaderLiked.cancelOperation();
        }
        if (loaderCreated != null) {
            loaderCreated.cancelOperation();
        }
        super.onDestroyView();
        Log.d(TAG, "onDestroyView - END");
    }

    /**
     * Receives the liked contents for the first grid page.
     */
    private ContentLoaderDelegate productsLiked = new ContentLoaderDelegate() {

        @Override
        public void contentsLoaded(List<Content> products, String error_message) {
            Log.d(TAG, "Gridview LIKED - productsLoaded");
            if (error_message != null) {
                FUtils.printMessage(getActivity().getBaseContext(), error_message, Toast.LENGTH_SHORT);
            } else {
                Log.d(TAG,"Prodotti piaciuti all'utente caricati!!!");
                // An empty result empties the grid first, so no cell of the previous load stays
                // and the empty label appears.
                if (products.isEmpty()) {
                    showProductsLikedGrid(products);
                }
                // Receives the count before any "loadMore" cell is added, so a non-empty page
                // hides the empty label and an empty one shows it.
                onPostLoadProductsLiked(products.size());

                // A full page, e.g. 6 items back with a contentsGrid_size of 6, gets a seventh
                // "loadMore" cell appended. gridviewLikedOnItemClick checks that id to open the
                // full list instead of a detail screen.
                if (products.size() > 0) {
                    if (products.size() == loaderLiked.getPageSize()) {
                        Content viewMore = new Content("loadMore", "", "", "", "", "", "", "", "", "", "", "", "",
                                "", "", "", "", "", null, "", "", "", false, "", "", "", null);
                        products.add(viewMore);
                    }
                    showProductsLikedGrid(products);
                }
            }
        }
    };

    /**
     * Creates a new adapter on each call, so the grid shows exactly this list. Nothing is set when
     * the grid was never looked up.
     */
    public void showProductsLikedGrid(List<Content> products) {
        if (mGridViewLiked != null) {
            ContentsGridAdapter adapter = new ContentsGridAdapter(getActivity(), R.layout.product_liked_grid_item, products);
            mGridViewLiked.setAdapter(adapter);
        }
    }

    /**
     * Order: set the click listener and empty-label text, create the loader, hide the label and
     * show the progress bar, then start. It also runs again after a content screen reports
     * VIEW_CONTENTS_COMPLETED; each run replaces loaderLiked without cancelling the earlier one.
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
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gridviewLikedOnItemClick(position);
            }
        });
    }

    /**
     * The tapped cell decides the target: the sentinel cell opens the full list, and any other
     * cell opens the detail screen for that content.
     */
    private void gridviewLikedOnItemClick(int position) {
        Log.d(TAG, "GridviewLiked - Click on item: " + position);

        Intent intent;

        // the "loadMore" item opens the full list
        if (((Content) mGridViewLiked.getAdapter().getItem(position)).getId().equals("loadMore")) {
            // recupero i parametri del loader

            int startPage = 0;
            // The full list uses the list page size resource rather than the grid size, starting
            // again from page 0 with the current location.
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);

            User userAsking = FUtils.getUserLogged(getActivity().getApplicationContext());
            Location location = FUtils.getCurrentLocation(getActivity().getApplicationContext());

            LoaderParams loaderParams = new ContentsLikedToLoaderParams(startPage, pageSize, user, userAsking, location);
            intent = new Intent(getActivity(), ContentsListActivity.class);
            // passo i parametri del loader per poterlo istanziare dalla classe specifica contentsListActivity
            intent.putExtra("LoaderParams",loaderParams);
            intent.putExtra("ActivityTitle", user.getUsername());
        } else {
            //passo l'intero oggetto content
            Content mContent = (Content) mGridViewLiked.getAdapter().getItem(position);
            // The detail screen class comes from the application object, which must be a
            // MyApplication or this cast fails.
            MyApplication myapp = ((MyApplication) getActivity().getApplicationContext());
            intent = new Intent(getActivity(), myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", mContent);
        }

        // Both targets are started for a result; only VIEW_CONTENTS_COMPLETED causes a reload in
        // onActivityResult.
        startActivityForResult(intent, FUtils.VIEW_PRODUCTS_REQUEST);
    }

    /**
     * Uses the grid size resource as the page size. With a size of 6, a reply of exactly 6 items
     * counts as a full page.
     */
    private void initUserProductsLikedLoader() {
        Log.d(TAG, "==>> initUserProductsLikedLoader");
        ContentsSearchLikedToLoader loader = new ContentsSearchLikedToLoader(getActivity());
        loader.setUser(user);
        loader.setStartPage(0);
        loader.setPageSize(getResources().getInteger(R.integer.contentsGrid_size));
        loader.setUserAsking(userAsking);
        loader.getContentDAO().setDelegate(productsLiked);
        loaderLiked = loader;
    }

    // ******************************************************************
    // GridviewCreated
    // ******************************************************************

    public void showProductsCreatedGrid(List<Content> products) {
        if (mGridViewCreated != null) {
            ContentsGridAdapter adapter = new ContentsGridAdapter(getActivity(), R.layout.product_created_grid_item, products);
            mGridViewCreated.setAdapter(adapter);
        }
    }

    /**
     * Receives the created contents for the second grid. Unlike the liked delegate, it always
     * replaces the adapter, even for an empty result.
     */
    private ContentLoaderDelegate productsCreated = new ContentLoaderDelegate() {

        @Override
        public void contentsLoaded(List<Content> products, String error_message) {
            Log.d(TAG, "Gridview CREATED - productsLoaded");
            if (error_message != null) {
                FUtils.printMessage(getActivity().getBaseContext(), error_message, Toast.LENGTH_SHORT);
            } else {
                Log.d(TAG,"Prodotti creati dall'utente caricati!!!");
                onPostLoadProductsCreated(products.size());

                // With a page size of 6, six items gain a seventh "loadMore" cell, while four
                // items show as four cells and no extra one.
                if (products.size() == loaderCreated.getPageSize()) {
                    Content viewMore = new Content("loadMore", "", "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", "", null, "", "", "", false, "", "", "", null);
                    products.add(viewMore);
                }

                showProductsCreatedGrid(products);

            }
        }
    };

    /**
     * Same steps and order as loadProductsLiked, for the created grid and loaderCreated.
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
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gridviewCreatedOnItemClick(position);
            }
        });
    }

    /**
     * Mirrors gridviewLikedOnItemClick, but builds created-by loader parameters for the full list.
     */
    private void gridviewCreatedOnItemClick(int position) {
        Log.d(TAG, "GridviewCreated - Click on item: " + position);

        Intent intent;

        // the "loadMore" item opens the full list
        if (((Content) mGridViewCreated.getAdapter().getItem(position)).getId().equals("loadMore")) {
            // recupero i parametri del loader

            int startPage = 0;
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);

            User userAsking = FUtils.getUserLogged(getActivity().getApplicationContext());
            Location location = FUtils.getCurrentLocation(getActivity().getApplicationContext());

            LoaderParams loaderParams = new ContentsCreatedByLoaderParams(startPage, pageSize, user, userAsking, location);
            intent = new Intent(getActivity(), ContentsListActivity.class);
            // passo i parametri del loader per poterlo istanziare dalla classe specifica contentsListActivity
            intent.putExtra("LoaderParams",loaderParams);
            intent.putExtra("ActivityTitle", user.getUsername());
        } else {
            //passo l'intero oggetto content
            Content mContent = (Content) mGridViewCreated.getAdapter().getItem(position);
            MyApplication myapp = ((MyApplication) getActivity().getApplicationContext());
            intent = new Intent(getActivity(), myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", mContent);
        }

        startActivityForResult(intent, FUtils.VIEW_PRODUCTS_REQUEST);
    }

    /**
     * The delegate compares replies against this page size to decide whether to add the "loadMore"
     * cell.
     */
    private void initUserProductsCreatedLoader() {
        Log.d(TAG, "==>> initUserProductsCreatedLoader");
        ContentsSearchCreatedByLoader loader = new ContentsSearchCreatedByLoader(getActivity());
        loader.setUser(user);
        loader.setStartPage(0);
        loader.setPageSize(getResources().getInteger(R.integer.contentsGrid_size));
        loader.setUserAsking(userAsking);
        loader.getContentDAO().setDelegate(productsCreated);
        loaderCreated = loader;
    }

    /**
     * Hides the empty label and shows the progress bar before a liked load starts.
     */
    public void onPreLoadProductsLiked() {
        setViewVisibility(mTextViewEmptyListLiked, false);
        loadingAnimationLiked(true);
    }

    /**
     * The progress bar is always hidden. The empty label changes only while the grid holds no
     * items, so a grid that still shows an earlier non-empty result keeps its label state.
     */
    public void onPostLoadProductsLiked(int numItems){
        loadingAnimationLiked(false);
        if (sizeList(mGridViewLiked) == 0){
            if (numItems == 0 ){
                // mostro la scritta "lista vuota"
                setViewVisibility(mTextViewEmptyListLiked, true);
            }else {
                setViewVisibility(mTextViewEmptyListLiked, false);
            }
        }
    }

    public void loadingAnimationLiked(Boolean visibility) {
        setViewVisibility(mProgressBarLoadingMoreLiked, visibility);
    }


    public void onPreLoadProductsCreated() {
        setViewVisibility(mTextViewEmptyListCreated, false);
        loadingAnimationCreated(true);
    }

    public void onPostLoadProductsCreated(int numItems){
        loadingAnimationCreated(false);
        if (sizeList(mGridViewCreated) == 0){
            if (numItems == 0 ){
                // mostro la scritta "lista vuota"
                setViewVisibility(mTextViewEmptyListCreated, true);
            }else {
                setViewVisibility(mTextViewEmptyListCreated, false);
            }
        }
    }

    public void loadingAnimationCreated(Boolean visibility) {
        setViewVisibility(mProgressBarLoadingMoreCreated, visibility);
    }

    /**
     * A grid with no adapter counts as 0 items.
     */
    public int sizeList(GridView myGridview){
        return (myGridview.getAdapter() == null) ? 0 : myGridview.getAdapter().getCount();
    }

    /**
     * False uses INVISIBLE rather than GONE, so the view keeps its space in the layout.
     */
    public void setViewVisibility(View myView, Boolean visibility){
        if (visibility) {
            myView.setVisibility(View.VISIBLE);
        } else {
            myView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FUtils.ENTER_APP_REQUEST:
                // returning from the access screen
                if ((resultCode == FUtils.USER_LOGIN_OK) || (resultCode == FUtils.USER_REGISTRATION_OK)) {
                    refreshTabs();
                }
                break;
            // Only the liked grid is reloaded after viewing contents; the created grid stays as it
            // was.
            case FUtils.VIEW_PRODUCTS_REQUEST:
                if (resultCode == FUtils.VIEW_CONTENTS_COMPLETED) {
                    loadProductsLiked();
                }
                break;
            // A successful edit reloads the user, which refreshes photo, name, email and points.
            case FUtils.EDIT_PROFILE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    loadAndShowUserInfo();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_tab_profile_menu, menu);
        // The logout item is hidden when nobody is logged in, so logout is reachable only with a
        // session.
        if (!FUtils.isUserLogged(getContext())) {
            menu.findItem(R.id.action_logout).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionMenu:::REMOVE ARCHIVED_chat_MENU_icon");
        // Hides the archived item whenever the menu contains it; the lookup is checked because the
        // item may be absent.
        if (menu.findItem(R.id.action_archived) != null) {
            menu.findItem(R.id.action_archived).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (id == R.id.action_info) {
            statInfoActivity();

        }else if (id == R.id.action_logout) {
            logout();

        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void statInfoActivity() {
        Intent intent = new Intent(getContext(), InfoApplicationActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a dialog asking the user to confirm the logout.
     */
    private void logout() {
        Log.d(TAG, "Esci click!!!");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Only the positive button logs out; the negative button does nothing and the dialog
        // closes.
        builder
                .setTitle(R.string.confirm_dialog_logout_title)
                .setMessage(R.string.confirm_dialog_logout_messagge)
                .setPositiveButton(R.string.logout_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        logoutConfirmed();
                    }
                })
                .setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /** NOTHING **/
                    }
                });

        builder.show();
    }

    /**
     * Logs the user out of this app and of Facebook, then flags six tabs as updated. It also
     * clears stored SMS verification and signs out of chat.
     */
    private void logoutConfirmed() {

        FUtils.unregisterUser(getActivity());
        FUtils.logoutUser(getActivity());

        FacebookUtils.logout();

        FUtils.setTabHomeUpdated(true, getActivity());
        FUtils.setTabCartUpdated(true, getActivity());
        FUtils.setTabNotificationsUpdated(true, getActivity());
        FUtils.setTabChatUpdated(true, getActivity());
        FUtils.setTabCalendarUpdated(true, getActivity());
        FUtils.setTabMenuApplicationUpdated(true, getActivity());
        Utils.clearSMSVerificationFromStorage(getActivity());

        // Chat sign-out reports back through this callback, which only logs; the next step does
        // not wait for it.
        ChatAuthentication.getInstance().signOut(getString(R.string.app_name), new ChatAuthentication.OnChatLogoutCallback() {
            @Override
            public void onChatLogoutSuccess() {
                Log.d(TAG, "onChatLogoutSuccess -> CONFIRMED");
            }

            @Override
            public void onChatLogoutError(Exception e) {
                Log.d(TAG, "onChatLogoutError" + e.getMessage());
            }
        });


        startLoginSignupActivity();
    }

    /**
     * Finishing the host activity keeps Back from returning to the logged-in screens.
     */
    private void startLoginSignupActivity() {

        Intent intent = new Intent(getActivity(), LoginSignupActivity.class);
        startActivity(intent);
        getActivity().finish();
    }


}
