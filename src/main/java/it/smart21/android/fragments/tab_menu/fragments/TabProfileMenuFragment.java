/*
 * Shows the profile tab of a tab menu. For a logged-in user it shows the user's picture, name and
 * email, plus two grids of contents the user liked and created. For a logged-out user it shows a
 * card that opens the access screen. onCreateView resolves the user, binds the views and starts
 * the user-info load, and onViewCreated then starts the two grid loads, which need those views
 * bound. Each loader reports back through a delegate callback into this fragment. Results of
 * started activities come back through onActivityResult, which uses the request code to refresh
 * tabs, reload a grid or the user info, or show and upload a new picture held in imageUri.
 */
package it.smart21.android.fragments.tab_menu.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import it.smart21.android.R;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.ContentsListActivity;
import it.smart21.android.activities.EditProfileActivity;
import it.smart21.android.activities.InfoApplicationActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.adapters.ContentsGridAdapter;
import it.smart21.android.fragments.ChangeUserProfileImageDialogFragment;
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
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.FacebookUtils;
import it.smart21.android.utils.ImageUtils;
import it.smart21.android.utils.MyApplication;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.chat21.android.utils.image.CropCircleTransformation;

/**
 * Acts as the user loader's delegate, receiving usersLoaded, and as the change-picture dialog's
 * delegate, receiving takePhoto, choosePhoto and deletePhoto; the upload DAO is also given this
 * fragment as its delegate.
 */
public class TabProfileMenuFragment extends AbstractTabMenuFragment implements UserLoaderDelegate, ChangeUserProfileImageDialogDelegate {

    private static final String TAG = TabProfileMenuFragment.class.getName();
    private ProgressBar mProgressBarLoadingMoreCreated;
    private ProgressBar mProgressBarLoadingMoreLiked;
    private Button mSendEmailVerification;
    private TextView mTextViewEmptyListCreated;
    private TextView mTextViewEmptyListLiked;
    private ImageView mUserImageView;
    private View rootView;

    /**
     * Replaced with a new instance on every upload, so it refers only to the most recent upload.
     */
    private UserDAO userDAO = null;
    private UserServiceLoader loaderUser = null;
    /**
     * Kept in a field because the liked delegate compares the result size with this loader's page
     * size, and onDestroyView cancels it.
     */
    public ContentServiceLoader loaderLiked = null;
    public ContentServiceLoader loaderCreated = null;
    /**
     * Username of the logged-in user, taken in onCreateView; imageUserClick compares against it,
     * and it stays null on the logged-out path.
     */
    private String username = null;
    /**
     * Starts as a placeholder holding only the username and is replaced when usersLoaded gets a
     * match; the grid loaders and the "load more" intents read whatever object is here when they
     * run.
     */
    protected User user = null;
    private User userAsking = null;
    private GridView mGridViewLiked = null;
    private GridView mGridViewCreated = null;
    /**
     * Target of the camera capture or the picked gallery URI, saved across recreation and cleared
     * when the default picture is shown.
     */
    private Uri imageUri = null;

    private View.OnClickListener sendEmailVerificationClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the email at click time, so it reflects the logged user at the moment of the
            // tap, not at bind time.
            String email = MyApplication.getInstance().getUserLogged().getEmail();
            showSendEmailVerificationConfirmDialog(email);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setHasOptionsMenu makes the fragment take part in the options menu for both logged-in
        // and logged-out states.
        rootView = inflater.inflate(R.layout.tab_profile_menu, container, false);
        setHasOptionsMenu(true);
        // Restores the photo target so a camera result delivered after recreation still finds the
        // file the camera wrote to.
        if (savedInstanceState != null) {
            this.imageUri = savedInstanceState.getParcelable("imageUri");
        }

        CardView cardviewUserLogged = (CardView) rootView.findViewById(R.id.cardview_user_logged);
        CardView cardviewUserNotLogged = (CardView) rootView.findViewById(R.id.cardview_user_not_logged);

        if (FUtils.isUserLogged(getActivity())) {
            username = FUtils.getUserLogged(getActivity()).getUsername();
            // Placeholder with empty fields and an empty map, so code that reads this.user before
            // usersLoaded has an object to use.
            this.user = new User(username, "", "", "", "", new HashMap<>());
            this.userAsking = FUtils.getUserLogged(getActivity());

            // Views must be bound before listeners are set and before onViewCreated starts the
            // grid loads, because both dereference these fields.
            registerViews();
            initListeners();

            cardviewUserLogged.setVisibility(View.VISIBLE);
            cardviewUserNotLogged.setVisibility(View.GONE);

            loadAndShowUserInfo();

        } else {
            cardviewUserLogged.setVisibility(View.GONE);
            cardviewUserNotLogged.setVisibility(View.VISIBLE);
            // The access screen reports back under ENTER_APP_REQUEST, where a login or
            // registration success refreshes the tabs.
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

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Repeats the login check because registerViews ran only on the logged-in path; on the
        // other path the grid fields are null and the grid setup would throw.
        if (FUtils.isUserLogged(getActivity())) {
            loadProductsLiked();
            loadProductsCreated();
        }
    }

    /**
     * Runs only for a logged-in user, so every field bound here stays null when logged out.
     */
    private void registerViews() {
        this.mGridViewLiked = (GridView) rootView.findViewById(R.id.gridviewLiked);
        this.mTextViewEmptyListLiked = (TextView) rootView.findViewById(R.id.tv_empty_list_liked);
        this.mProgressBarLoadingMoreLiked = (ProgressBar) rootView.findViewById(R.id.pb_loading_more_liked);
        this.mGridViewCreated = (GridView) rootView.findViewById(R.id.gridviewCreated);
        this.mTextViewEmptyListCreated = (TextView) rootView.findViewById(R.id.tv_empty_list_created);
        this.mProgressBarLoadingMoreCreated = (ProgressBar) rootView.findViewById(R.id.pb_loading_more_created);
        this.mUserImageView = (ImageView) rootView.findViewById(R.id.iv_user);
        this.mSendEmailVerification = (Button) rootView.findViewById(R.id.btn_send_email_verification);
    }

    private void initListeners() {
        mUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit screen returns under EDIT_PROFILE_REQUEST, and RESULT_OK there reloads
                // the user info.
                Intent intent = new Intent(MyApplication.getInstance(), EditProfileActivity.class);
                startActivityForResult(intent, FUtils.EDIT_PROFILE_REQUEST);
            }
        });
        mSendEmailVerification.setOnClickListener(sendEmailVerificationClickListener);
    }

    private void showSendEmailVerificationConfirmDialog(String targetEmail) {
        // The positive button sends the verification for the logged user read from the application
        // context, then toasts a confirmation; the null negative listener only dismisses.
        new AlertDialog.Builder(getActivity())
        .setTitle(getString(R.string.tab_profile_confirm_dialog_email_verification_title))
        .setMessage(getString(R.string.tab_profile_confirm_dialog_email_verification_message, targetEmail))
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                FUtils.sendEmailVerification(MyApplication.getInstance(), FUtils.getUserLogged(MyApplication.getInstance()));
                Toast.makeText(
                        getActivity(),
                        getString(R.string.tab_profile_confirm_dialog_email_verification_positive_message),
                        Toast.LENGTH_SHORT).show();
            }
        })
        .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Also used after an edit returns OK; each call builds a new loader that replaces loaderUser.
     */
    private void loadAndShowUserInfo() {
        initUserLoader(username);
        loaderUser.loadUsers();
    }

    private void initUserLoader(String username) {
        Log.d(TAG, "==>> initUserLoader");

        UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(getActivity());
        loader.setUsername(username);
        loader.setStartPage(0);
        // Page 0 with size 1, because usersLoaded uses only the first match.
        loader.setPageSize(1);
        loader.getUserDAO().setDelegate(this);

        this.loaderUser = loader;
    }

    @Override
    public void usersLoaded(List<User> users, String error_message) {
        Log.d(TAG, "User info loaded!!!");

        // An error only shows a toast and keeps the current user; a null or empty list changes
        // nothing, so the placeholder stays.
        if (error_message != null) {
            // Show error message
            FUtils.printMessage(getActivity(), error_message, Toast.LENGTH_SHORT);
        } else {
            if (users != null && !users.isEmpty()) {
                User user = users.get(0);
                this.user = user;
                showUserInfo();
            }
        }
    }

    /**
     * Fills the header from this.user, so it must run after usersLoaded has replaced the
     * placeholder.
     */
    private void showUserInfo() {
        // Get the user image
        String userPicturePath = FUtils.getPathUserPhoto(this.user.getUsername(), getActivity());
        // Adds h and w query parameters of 400 to the photo path before it is loaded.
        userPicturePath += "?h=400&w=400";

        // With the disk cache off and the memory cache skipped, every call fetches the path again,
        // so a picture replaced under the same path shows on the next load; the circle crop is
        // applied before display.
        Glide
                .with(this)
                .load(userPicturePath)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .bitmapTransform(new CropCircleTransformation(getActivity()))
                .into(mUserImageView);


        // Falls back to the username when FUtils.isValidString rejects the full name.
        String s = (FUtils.isValidString(user.getFullName())) ? user.getFullName() : user.getUsername();
        TextView tvUser = (TextView) rootView.findViewById(R.id.tv_user);
        tvUser.setText(s);

        setBoxPersonalInformations();
    }

    private void setBoxPersonalInformations() {
        TextView mFullName = (TextView) rootView.findViewById(R.id.fullname);
        // Shown as stored, so an empty full name or email leaves the field blank, unlike the
        // header above.
        mFullName.setText(user.getFullName());

        TextView mEmail = (TextView) rootView.findViewById(R.id.email);
        mEmail.setText(user.getEmail());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this fragment: case 5 reads the file it writes to from imageUri.
        outState.putParcelable("imageUri", this.imageUri);
    }

    /**
     * Loaders are null on the logged-out path, hence the checks; cancelling stops callbacks from
     * reaching views after they are destroyed. They are started only when the view is made, so a
     * stop does not cancel them: they would not start again on the next start.
     */
    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView - START");

        if (loaderUser != null) {
            this.loaderUser.cancelOperation();
        }

        if (loaderLiked != null) {
            this.loaderLiked.cancelOperation();
        }

        if (loaderCreated != null) {
            this.loaderCreated.cancelOperation();
        }

        super.onDestroyView();
        Log.d(TAG, "onDestroyView - END");
    }

    // -----------------------------------------------------------
    // Change User image
    // -----------------------------------------------------------

    public void imageUserClick(View view) {
        Log.d(TAG, "imageUserClick");

        // Opens the dialog only when someone is logged in and their username equals the one this
        // tab was built for; imagePresent is always true.
        if (FUtils.getUserLogged(getActivity())!=null && FUtils.getUserLogged(getActivity()).getUsername().equals(this.username)) {
            boolean imagePresent = true;
            ChangeUserProfileImageDialogFragment myDialog = ChangeUserProfileImageDialogFragment.newInstance(imagePresent);
            myDialog.show(getChildFragmentManager(), "ChangePhoto");
        }
    }

    @Override
    public void takePhoto() {
        Log.d(TAG, "takePhoto");

        // Two checks in order: camera hardware, then an activity that handles
        // ACTION_IMAGE_CAPTURE; each failure shows its own message and launches nothing.
        boolean mPlatformHasCameraButtons = FUtils.hasDeviceCamera(getActivity());
        if (mPlatformHasCameraButtons) {
            Log.d(TAG, "Questo dispositivo ha una fotocamera.");

            boolean intent_available = FUtils.isIntentAvailable(getActivity(), MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent_available) {
                dispatchTakePictureIntent(FUtils.TAKE_PHOTO_REQUEST);
            } else {
                String message_no_camera_intent = getString(R.string.message_no_camera_intent);
                Log.d(TAG, message_no_camera_intent);
                FUtils.printMessage(getActivity(), message_no_camera_intent, Toast.LENGTH_SHORT);
            }

        } else {
            String message_no_camera = getString(R.string.message_no_camera);
            Log.d(TAG, message_no_camera);
            FUtils.printMessage(getActivity(), message_no_camera, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void choosePhoto() {
        Log.d(TAG, "choosePhoto");

        // The picker returns a content URI in the result's data, read under SELECT_PHOTO_REQUEST.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, FUtils.SELECT_PHOTO_REQUEST);
    }

    @Override
    public void deletePhoto() {
        Log.d(TAG, "deletePhoto");

        // Shows the default picture, which also clears imageUri, then passes null to uploadPhoto
        // to stand for no picture.
        loadDefaultUserProfileImage();
        uploadUserProfileImage(null);
    }

    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If the file cannot be created no activity is started; the catch shows the
        // no-camera-intent message instead.
        try {
            // Create the File where the photo should go
            File photo = FUtils.createImageFile(getActivity());

            // Continue only if the File was successfully created
            this.imageUri = Uri.fromFile(photo);
            // imageUri is set before the launch because the camera writes to this URI and returns
            // no image in its result, so the result handler reads the field.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(takePictureIntent, actionCode);

        } catch (Exception e) {
            e.printStackTrace();
            String message_file_not_created = getString(R.string.message_no_camera_intent);
            FUtils.printMessage(getActivity(), message_file_not_created, Toast.LENGTH_SHORT);
        }
    }

    private void loadDefaultUserProfileImage() {
        // Sets the placeholder drawable on the profile view found by id through AQuery.
        AQuery aq = new AQuery(getActivity());
        aq.id(R.id.iv_user).image(getResources().getDrawable(R.drawable.ic_user_image_null));

        this.imageUri = null;
    }

    /**
     * A decode failure is printed and leaves the current picture; only a non-null bitmap replaces
     * it.
     */
    private void loadUserProfileImage(Uri imageUri) {

        Bitmap bmp = null;
        try {
            bmp = ImageUtils.getBitmapFromUri(imageUri, getActivity());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bmp!=null) {
            AQuery aq = new AQuery(getActivity());
            aq.id(R.id.iv_user).image(bmp, 0.0f);
        }
    }

    /**
     * Displays and uploads the same captured file URI.
     */
    private void photoTaken() {
        loadUserProfileImage(this.imageUri);
        uploadUserProfileImage(this.imageUri);
    }

    /**
     * Converts the picked URI, then displays it and uploads it in the same way as a captured
     * photo.
     */
    private void photoSelected() {
        // Without a path the content URI is kept: it is read through the ContentResolver as well.
        this.imageUri = ImageUtils.toFileUri(this.imageUri, getActivity());

        loadUserProfileImage(this.imageUri);
        uploadUserProfileImage(this.imageUri);
    }

    /**
     * The DAO is given the URI as-is, including null from deletePhoto, and the logged user as
     * owner.
     */
    private void uploadUserProfileImage(Uri imageUri) {
        Log.d(TAG, "uploadUserProfileImage");

        this.userDAO = new UserDAO(getActivity());
        userDAO.setDelegate(this);
        userDAO.uploadPhoto(imageUri, FUtils.getUserLogged(getActivity()));
    }

    // -----------------------------------------------------------
    // Liked products
    // -----------------------------------------------------------

    private ContentLoaderDelegate productsLiked = new ContentLoaderDelegate() {
        // An error only shows a toast; the grid and the progress bar are left as they are.
        @Override
        public void contentsLoaded(List<Content> products, String error_message) {
            Log.d(TAG, "Gridview LIKED - productsLoaded");

            if (error_message != null) {
                // Show error message
                FUtils.printMessage(getActivity().getBaseContext(), error_message, Toast.LENGTH_SHORT);

            } else {
                Log.d(TAG, "Prodotti piaciuti all'utente caricati!!!");

                // An empty result still replaces the adapter with an empty one, so stale items
                // are removed.
                if (products.size() > 0) {

                    // A full page means more may exist. For example, with a grid size of 6 and 6
                    // results, a seventh sentinel item with id "loadMore" is appended; 5 results
                    // get none.
                    if (products.size() == loaderLiked.getPageSize()) {
                        // L'ultimo elemento della lista deve permettere il caricamento
                        // di altri elementi --> metto un elemento con immagine di "Carica
                        // altro" e come "id" la stringa "loadMore", in modo che posso,
                        // sul click, distinguere
                        // l'elemento "Carica altro" dagli altri elementi della lista
                        Content viewMore = new Content("loadMore", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null, "", "", "", false, "", "", "", null);
                        products.add(viewMore);
                    }
                }
                // Always installs a new adapter, so an empty result clears the previous items.
                showProductsLikedGrid(products);

                // utilizzato per gestire l'animazione della lista
                onPostLoadProductsLiked(products.size());
            }
        }
    };

    /**
     * The null check covers the logged-out path, where the grid is never bound.
     */
    public void showProductsLikedGrid(List<Content> products) {
        if (mGridViewLiked != null) {
            ContentsGridAdapter adapter = new ContentsGridAdapter(getActivity(), R.layout.product_liked_grid_item, products);
            mGridViewLiked.setAdapter(adapter);
        }
    }

    /**
     * The order matters: the click listener, then a new loader that replaces loaderLiked before
     * its delegate can read it, then the spinner, then the load. It runs again when a viewed list
     * returns VIEW_CONTENTS_COMPLETED.
     */
    private void loadProductsLiked() {
        initGridViewProductsLiked();
        initUserProductsLikedLoader();
        onPreLoadProductsLiked();
        this.loaderLiked.loadContents();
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

    private void gridviewLikedOnItemClick(int position) {
        Log.d(TAG, "GridviewLiked - Click on item: " + position);

        // controllo se ho cliccato su "Carica di più"
        Intent intent = null;
        // The sentinel is told apart only by its id; any other item is treated as real content.
        if (((Content)mGridViewLiked.getAdapter().getItem(position)).getId().equals("loadMore")) {
            // Devo caricare altri prodotti
            LoaderParams loaderParams;

            int startPage = 0;
            // The full list uses the list page size, not the grid size, and starts again from page
            // 0.
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
            User userAsking = FUtils.getUserLogged(getActivity().getApplicationContext());
            Location location = FUtils.getCurrentLocation(getActivity().getApplicationContext());

            // Carries this.user as the profile owner and the logged user plus the current location
            // as the asker.
            loaderParams = new ContentsLikedToLoaderParams(startPage, pageSize, user, userAsking, location);

            intent = new Intent(getActivity(), ContentsListActivity.class);
            intent.putExtra("LoaderParams", loaderParams);
            intent.putExtra("ActivityTitle", user.getUsername());

        } else {

            Content content = (Content)mGridViewLiked.getAdapter().getItem(position);
            MyApplication myapp = (MyApplication)getActivity().getApplicationContext();
            // The details screen class comes from MyApplication, so the host application decides
            // which activity opens.
            intent = new Intent(getActivity(), myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", content);
        }

        // Both branches use the same request code, so either screen returning
        // VIEW_CONTENTS_COMPLETED reloads the liked grid.
        startActivityForResult(intent, FUtils.VIEW_PRODUCTS_REQUEST);
    }

    private void initUserProductsLikedLoader() {
        Log.d(TAG, "==>> initUserProductsLikedLoader");

        ContentsSearchLikedToLoader loader = new ContentsSearchLikedToLoader(getActivity());
        loader.setUser(this.user);
        loader.setStartPage(0);
        // The page size here is also the threshold the delegate uses to decide whether to add the
        // sentinel.
        loader.setPageSize(getResources().getInteger(R.integer.contentsGrid_size));
        loader.setUserAsking(this.userAsking);
        loader.getContentDAO().setDelegate(this.productsLiked);

        this.loaderLiked = loader;
    }

    /**
     * A grid with no adapter yet counts as empty.
     */
    public int sizeList(GridView myGridview) {
        return (myGridview.getAdapter() == null) ? 0 : myGridview.getAdapter().getCount();
    }

    public void onPreLoadProductsLiked() {

        // Hides the empty label while loading, so an earlier "empty" message does not show over
        // the new results.
        setViewVisibility(mTextViewEmptyListLiked, false);

        // Visualizzo l'animazione di caricamento
        loadingAnimationLiked(true);
    }

    /**
     * Touches the label only when the grid has no items; otherwise it stays hidden from the
     * pre-load step. Example: 0 results give an empty adapter and numItems 0, so the label is
     * shown.
     */
    public void onPostLoadProductsLiked(int numItems) {

        // Nascondo l'animazione di caricamento
        loadingAnimationLiked(false);

        // Se la griglia è vuota mostro il messaggio di lista vuota
        if (sizeList(this.mGridViewLiked)==0) {
            if (numItems==0) {
                setViewVisibility(mTextViewEmptyListLiked, true);
            } else {
                setViewVisibility(mTextViewEmptyListLiked, false);
            }
        }
    }

    public void loadingAnimationLiked(Boolean visibility) {
        // A null Boolean would throw on unboxing inside setViewVisibility.
        setViewVisibility(mProgressBarLoadingMoreLiked, visibility);
    }

    // -----------------------------------------------------------
    // Created products
    // -----------------------------------------------------------

    private ContentLoaderDelegate productsCreated = new ContentLoaderDelegate() {
        @Override
        public void contentsLoaded(List<Content> products, String error_message) {
            // Like the liked delegate, an error only shows a toast.
            Log.d(TAG, "Gridview CREATED - productsLoaded");

            if (error_message != null) {
                // Show error message
                FUtils.printMessage(getActivity().getBaseContext(), error_message, Toast.LENGTH_SHORT);

            } else {
                Log.d(TAG, "Prodotti creati dall'utente caricati!!!");

                // utilizzato per gestire l'animazione della lista
                onPostLoadProductsCreated(products.size());

                // Same page-size rule as the liked grid; it reads loaderCreated, which is assigned
                // before the load starts.
                if (products.size() == loaderCreated.getPageSize()) {
                    // L'ultimo elemento della lista deve permettere il caricamento
                    // di altri elementi --> metto un elemento con immagine di "Carica
                    // altro" e come "id" la stringa "loadMore", in modo che posso,
                    // sul click, distinguere
                    // l'elemento "Carica altro" dagli altri elementi della lista
                    Content viewMore = new Content("loadMore", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null, "", "", "", false, "", "", "", null);
                    products.add(viewMore);
                }
                showProductsCreatedGrid(products);
            }
        }
    };

    /**
     * Installs a new adapter each time, replacing all items; it does nothing when the grid was
     * never bound.
     */
    public void showProductsCreatedGrid(List<Content> products) {
        if (mGridViewCreated != null) {
            ContentsGridAdapter adapter = new ContentsGridAdapter(getActivity(), R.layout.product_created_grid_item, products);
            mGridViewCreated.setAdapter(adapter);
        }
    }

    /**
     * Same order as the liked grid: listener, new loader, spinner, start; only this method starts
     * the created load.
     */
    private void loadProductsCreated() {
        initGridViewProductsCreated();
        initUserProductsCreatedLoader();
        onPreLoadProductsCreated();
        this.loaderCreated.loadContents();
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

    private void gridviewCreatedOnItemClick(int position) {
        Log.d(TAG, "GridviewCreated - Click on item: " + position);

        // controllo se ho cliccato su "Carica di più"
        Intent intent = null;
        // Compares the id with the sentinel added for a full page of created contents.
        if (((Content)mGridViewCreated.getAdapter().getItem(position)).getId().equals("loadMore")) {
            // Devo caricare altri prodotti
            LoaderParams loaderParams;

            int startPage = 0;
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
            User userAsking = FUtils.getUserLogged(getActivity().getApplicationContext());
            Location location = FUtils.getCurrentLocation(getActivity().getApplicationContext());

            // Same parameters as the liked list, but built for the contents this.user created.
            loaderParams = new ContentsCreatedByLoaderParams(startPage, pageSize, user, userAsking, location);

            intent = new Intent(getActivity(), ContentsListActivity.class);
            intent.putExtra("LoaderParams", loaderParams);
            intent.putExtra("ActivityTitle", user.getUsername());

        } else {

            Content content = (Content)mGridViewCreated.getAdapter().getItem(position);
            MyApplication myapp = (MyApplication)getActivity().getApplicationContext();
            intent = new Intent(getActivity(), myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", content);
        }

        // Shares the liked grid's request code, so a completed view reloads the liked grid, not
        // this one.
        startActivityForResult(intent, FUtils.VIEW_PRODUCTS_REQUEST);
    }

    private void initUserProductsCreatedLoader() {
        Log.d(TAG, "==>> initUserProductsCreatedLoader");

        ContentsSearchCreatedByLoader loader = new ContentsSearchCreatedByLoader(getActivity());
        loader.setUser(this.user);
        loader.setStartPage(0);
        // Grid size from resources, also used as the delegate's threshold for the "load more"
        // sentinel.
        loader.setPageSize(getResources().getInteger(R.integer.contentsGrid_size));
        loader.setUserAsking(this.userAsking);
        loader.getContentDAO().setDelegate(this.productsCreated);

        this.loaderCreated = loader;
    }

    public void onPreLoadProductsCreated() {

        // The label starts hidden and is shown only when the post-load step finds nothing to
        // display.
        setViewVisibility(mTextViewEmptyListCreated, false);

        // Visualizzo l'animazione di caricamento
        loadingAnimationCreated(true);
    }

    /**
     * Same rule as the liked grid, but it runs before the new adapter is installed.
     */
    public void onPostLoadProductsCreated(int numItems) {

        // Nascondo l'animazione di caricamento
        loadingAnimationCreated(false);

        // Se la griglia è vuota mostro il messaggio di lista vuota
        if (sizeList(this.mGridViewCreated)==0) {
            if (numItems==0) {
                setViewVisibility(mTextViewEmptyListCreated, true);
            } else {
                setViewVisibility(mTextViewEmptyListCreated, false);
            }
        }
    }

    public void loadingAnimationCreated(Boolean visibility) {
        setViewVisibility(mProgressBarLoadingMoreCreated, visibility);
    }

    // -----------------------------------------------------------
    // General functions
    // -----------------------------------------------------------

    public void setViewVisibility(View myView, Boolean visibility) {
        if (visibility) {
            myView.setVisibility(View.VISIBLE);
        } else {
            myView.setVisibility(View.INVISIBLE);
        }

    }

    // -----------------------------------------------------------
    // Callbacks
    // -----------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case acts only on its success result code; super is called afterwards for every
        // request code.
        switch (requestCode) {
            case FUtils.ENTER_APP_REQUEST:
                // Either a login or a registration success refreshes the tabs; any other result
                // leaves this tab logged out.
                if (resultCode == FUtils.USER_LOGIN_OK || resultCode == FUtils.USER_REGISTRATION_OK) {
                    // refresho le tab
                    refreshTabs();
                }
                break;

            case FUtils.VIEW_PRODUCTS_REQUEST:
                // Only the liked grid is reloaded here, whichever grid started the activity.
                if (resultCode == FUtils.VIEW_CONTENTS_COMPLETED) {
                    // refresho la lista dei prodotti piaciuti dall'utente
                    loadProductsLiked();
                }
                break;

            case FUtils.TAKE_PHOTO_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Foto scattata e salvata correttamente nella galleria!");

                    // Failing to add the photo to the gallery is only printed, so the picture is
                    // still shown and uploaded.
                    try {
                        // imageUri here is the file set before launch, or the one restored from
                        // saved state.
                        FUtils.galleryAddPic(this.imageUri, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Immagine presa e contenuta in imageUri
                    loadUserProfileImage(this.imageUri);

                    photoTaken();
                }
                break;

            case FUtils.EDIT_PROFILE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Builds a new user loader and fetches the edited profile.
                    loadAndShowUserInfo();
                }
                break;

            case FUtils.SELECT_PHOTO_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Selezione immagine dalla galleria andata a buon fine.");

                    // Recupero l'immagine selezionata dalla galleria
                    this.imageUri = data.getData();

                    photoSelected();
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // -----------------------------------------------------------
    // Menu
    // -----------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_tab_profile_menu, menu);

        // Logout is hidden when nobody is logged in; info is always shown.
        if (!FUtils.isUserLogged(getContext())){
            menu.findItem(R.id.action_logout).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // True for the two items handled here; anything else is left to the superclass.
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.action_info) {
            statInfoActivity();
        } else if (itemId == R.id.action_logout) {
            logout();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void statInfoActivity() {
        Intent intent = new Intent(getContext(), InfoApplicationActivity.class);
        startActivity(intent);
    }

    /**
     * Logs out only after the user confirms; the cancel button only dismisses.
     */
    private void logout() {
        Log.d(TAG, "Esci click!!!");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setTitle(R.string.confirm_dialog_logout_title)
                .setMessage(R.string.confirm_dialog_logout_messagge)
                .setPositiveButton(R.string.logout_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        logoutConfirmed();
                    }
                })
                .setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing to do
                    }
                });
        builder.show();
    }

    /**
     * Signs the user out of the app and of Facebook. It then sets the updated flag for every tab
     * so each one reloads, and asks the host activity to refresh. The cast means the host must be
     * a MainActivity.
     */
    private void logoutConfirmed() {

        // Esco dal sistema --> l'utente non ha più effettuato l'accesso all'app
        FUtils.unregisterUser(getActivity());
        FUtils.logoutUser(getActivity());
        FacebookUtils.logout();
        FUtils.setTabHomeUpdated(true, getActivity());
        FUtils.setTabCartUpdated(true, getActivity());
        FUtils.setTabNotificationsUpdated(true, getActivity());
        FUtils.setTabChatUpdated(true, getActivity());
        FUtils.setTabCalendarUpdated(true, getActivity());
        FUtils.setTabMenuApplicationUpdated(true, getActivity());
        ((MainActivity)getActivity()).refreshTabs();
    }
}
