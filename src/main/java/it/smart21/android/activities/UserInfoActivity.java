package it.smart21.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;

import it.smart21.android.R;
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

/**
 * Shows the profile of the user named in the "username" extra, with two grids for liked and
 * created contents. On your own profile you can change the picture. On another user's profile a
 * chat contact is offered to logged users.
 */
public class UserInfoActivity extends AppCompatActivity implements
        UserLoaderDelegate,
        ChangeUserProfileImageDialogDelegate {

    private static final String TAG = UserInfoActivity.class.getName();

    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;

    // user
    private UserDAO userDAO = null;
    private UserServiceLoader loaderUser = null;

    // content liked
    public ContentServiceLoader loaderLiked = null;
    private ProgressBar mProgressBarLoadingMoreLiked;
    private TextView mTextViewEmptyListLiked;
    // content created
    public ContentServiceLoader loaderCreated = null;
    private ProgressBar mProgressBarLoadingMoreCreated;
    private TextView mTextViewEmptyListCreated;

    private String username = null;

    protected User user = null;
    private User userAsking = null;
    private GridView mGridViewLiked = null;
    private GridView mGridViewCreated = null;
    private Uri imageUri = null;
    private CardView boxContacts;
    private TextView tvChat;
    /** From the start of a user load until usersLoaded has its answer; onStop may cancel it before. */
    protected boolean userLoadPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        setContentView(R.layout.activity_user_info);

        // recupero dati passati all'activity
        (username) = getIntent().getStringExtra("username");
        // This is a placeholder that holds only the username. onStart runs right after onCreate,
        // so the content loaders built there capture this object rather than the one later set by
        // usersLoaded.
        user = new User(username,"","","","",new HashMap<String, Boolean>());
        userAsking = FUtils.getUserLogged(this);

        // init view
        registerViews();

        // carico le informazioni dell'utente
        loadAndShowUserInfo();
    }

    /**
     * Both grids are rebuilt with fresh loaders on every start, which pairs with onStop cancelling
     * them. Coming back to this screen therefore always issues new requests.
     */
    @Override
    protected void onStart() {
        // carico i contenuti
        loadProductsLiked();
        loadProductsCreated();

        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop cancels the user loader, so a load cancelled before its answer is started again.
        if (userLoadPending) {
            loadAndShowUserInfo();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this activity: case 5 reads the file it writes to from imageUri.
        outState.putParcelable("imageUri", imageUri);
    }

    /**
     * Collega le variabili della classe con gli oggetti della view e fa alcune inizializzazioni dell'activity
     */
    private void registerViews() {
        // toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // abilito la home up nella toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // collapsing toolbar
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        // id gridViewLiked e relative view
        mGridViewLiked = (GridView) findViewById(R.id.gridviewLiked);
        mTextViewEmptyListLiked = (TextView) findViewById(R.id.tv_empty_list_liked);
        mProgressBarLoadingMoreLiked = (ProgressBar) findViewById(R.id.pb_loading_more_liked);
        // id gridViewCreated e relative view
        mGridViewCreated = (GridView) findViewById(R.id.gridviewCreated);
        mTextViewEmptyListCreated = (TextView) findViewById(R.id.tv_empty_list_created);
        mProgressBarLoadingMoreCreated = (ProgressBar) findViewById(R.id.pb_loading_more_created);

        boxContacts = (CardView) findViewById(R.id.boxContacts);
        tvChat = (TextView) findViewById(R.id.tvChat);
    }

    /**
     * Carica e mostra le informazioni dell'utente.
     * */
    private void loadAndShowUserInfo() {
        // Inizializzo il caricatore utenti
        initUserLoader(username);

        // Lancio il caricatore che riceve la lista degli utenti
            // che avviserà l'activity con un metodo callback
        userLoadPending = true;
        loaderUser.loadUsers();
    }

    /*
    * Metodo che inizializza il caricatore utenti
    *
    * */
    private void initUserLoader(String username) {
        Log.d(TAG, "==>> initUserLoader");

        UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(this);
        loader.setUsername(username);
        loader.setStartPage(0);
        // One result is enough, because usersLoaded uses only the first user in the list.
        loader.setPageSize(1);
        loader.getUserDAO().setDelegate(this);
        loaderUser = loader;
    }

    @Override
    public void usersLoaded(List<User> users, String error_message) {
        Log.d(TAG, "User info loaded!!!");
        userLoadPending = false;
        if (error_message != null) {
            FUtils.printMessage(this, error_message, Toast.LENGTH_SHORT);
        } else {
            if (users != null && !users.isEmpty()) {
                // Only the first match is used. From here on, this.user replaces the placeholder
                // built in onCreate.
                User user = users.get(0);
                // this.user assume i dati dell'utente caricato dal server
                this.user = user;

                // visualizza le informazioni dell'utente
                showUserInfo();
            }
        }
    }

    /**
     * Mostra le informazioni dell'utente
     * */
    private void showUserInfo() {
        // carico l'immagine
        String userPicturePath = FUtils.getPathUserPhoto(user.getUsername(), this);
        // The query string asks for a 400x400 version of the profile photo.
        userPicturePath += "?h=400&w=400";
        ImageView mUserProfilePicture = (ImageView) findViewById(R.id.iv_user);
        Glide.with(this).load(userPicturePath)
                .into(mUserProfilePicture);

        // The full name is shown when it is valid. Otherwise the title falls back to the username.
        String title = FUtils.isValidString(user.getFullName()) ? user.getFullName() : user.getUsername();
        collapsingToolbarLayout.setTitle(title);

        initContacts();
    }

    /**
     * Metodo privato per inizializzare i contatti (messaggistica).
     *
     * Vengono nascosti se:
     *  -L'utente non è loggato
     *  -Il profilo che sto visualizzando è il mio profilo
     */
    private void initContacts() {
        if (FUtils.isUserLogged(this)) {
            // The chat box is hidden when the profile has no valid username or shows the logged
            // user's own profile. Here compareTo equal to 0 means the two usernames match exactly.
            // The check uses the username from the intent, not the loaded user.
            if (!FUtils.isValidString(username) || username.compareTo(FUtils.getUserLogged(this).getUsername()) == 0) {
                tvChat.setVisibility(View.GONE);
                tvChat.setOnClickListener(null);
                boxContacts.setVisibility(View.GONE);
            }
            else {
                // chat
                Drawable chatDrawable = ImageUtils.changeDrawableColor(this, R.color.grey_400, R.drawable.ic_chat_white_36dp);
                tvChat.setCompoundDrawablesWithIntrinsicBounds(chatDrawable, null, null, null);
                tvChat.setVisibility(View.VISIBLE);
                boxContacts.setVisibility(View.VISIBLE);
                tvChat.setOnClickListener(onChatClickListener);
            }
        }
        else {
            tvChat.setVisibility(View.GONE);
            tvChat.setOnClickListener(null);
            boxContacts.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop - START");
        // annullo l'async task per il caricamento degli utenti
        if (loaderUser != null)
            loaderUser.cancelOperation();

        // annullo l'async task per il caricamento dei user products liked
        if (loaderLiked != null)
            loaderLiked.cancelOperation();

        // annullo l'async task per il caricamento dei user products created
        if (loaderCreated != null)
            loaderCreated.cancelOperation();

        super.onStop();
        Log.d(TAG, "onStop - END");
    }

    /* change user image */

    /**
     * Open a ChangeUserProfileImageDialogFragment.
     */
    public void imageUserClick(View view) {
        Log.d(TAG, "imageUserClick");
        // Only the owner of the profile can open the change-photo dialog. Taps on another user's
        // picture do nothing.
        if (FUtils.getUserLogged(this) != null && FUtils.getUserLogged(this).getUsername().equals(username)) {
            boolean imagePresent = true;
            ChangeUserProfileImageDialogFragment myDialog = ChangeUserProfileImageDialogFragment.newInstance(imagePresent);
            myDialog.show(getSupportFragmentManager(), "ChangePhoto");
        }
    }

    /**
     * Gestisce l'intenzione di scattare una foto.
     * Controlla se il device ha a disposizione una FOTO/VIDEOCAMERA, e se si chiama un'APP per la gestione della fotocamera.
     */
    @Override
    public void takePhoto() {
        Log.d(TAG, "takePhoto");

        // Controlla che il dispositivo abbia una fotocamera
        if (FUtils.hasDeviceCamera(this)) {
            Log.d(TAG, "Questo dispositivo ha una fotocamera.");

            // Controlla che ci siano APP installate in grado di rispondere all'intent MediaStore.ACTION_IMAGE_CAPTURE
            if (FUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
                // Request code 5 must match the camera branch in onActivityResult.
                dispatchTakePictureIntent(FUtils.TAKE_PHOTO_REQUEST);
            }
            else {
                String message_no_camera_intent = getString(R.string.message_no_camera_intent);
                Log.d(TAG, message_no_camera_intent);
                FUtils.printMessage(this, message_no_camera_intent, Toast.LENGTH_SHORT);
            }
        }
        else {
            String message_no_camera = getString(R.string.message_no_camera);
            Log.d(TAG, message_no_camera);
            FUtils.printMessage(this, message_no_camera, Toast.LENGTH_SHORT);
        }
    }

    /*
     * Gestisce la scelta di una foto nella galleria
     */
    @Override
    public void choosePhoto() {
        Log.d(TAG, "choosePhoto");
        Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 6 must match the gallery branch in onActivityResult, which reads the picked
        // URI from the result intent.
        startActivityForResult(intent, FUtils.SELECT_PHOTO_REQUEST);
    }

    /**
     * Gestisce la richiesta di eliminazione della foto.
     */
    @Override
    public void deletePhoto() {
        Log.d(TAG, "deletePhoto");

        // Deleting resets the local image first, which also clears imageUri, and then sends a null
        // image to the server.
        loadDefaultUserProfileImage();
        uploadUserProfileImage(null);
    }

    /**
     * Dispatch intent per richiamare la fotocamera e scattare una foto.
     */
    private void dispatchTakePictureIntent(int actionCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri imageFileUri;
        try {
            File photo = FUtils.createImageFile(this);
            // The file URI is kept in a field because case 5 of onActivityResult reads it after
            // the camera returns.
            imageUri = Uri.fromFile(photo);
            imageFileUri = Uri.fromFile(photo);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
            startActivityForResult(takePictureIntent, actionCode);
        } catch (Exception e) {
            e.printStackTrace();
            String message_file_not_created = getString(R.string.message_no_camera_intent);
            FUtils.printMessage(this, message_file_not_created, Toast.LENGTH_SHORT);
        }
    }

    private void loadDefaultUserProfileImage() {
        AQuery aq = new AQuery(this);
        aq.id(R.id.iv_user).image(getResources().getDrawable(R.drawable.ic_user_image_null));
        // The image URI is cleared so no later step reuses the removed photo.
        imageUri = null;
    }

    private void loadUserProfileImage(Uri imageUri) {
        Bitmap bmp = null;
        try {
            // If the stream cannot be opened or decoded, bmp stays null and the current image is
            // left unchanged.
            bmp = ImageUtils.getBitmapFromUri(imageUri, this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(bmp != null) {
            AQuery aq = new AQuery(this);
            aq.id(R.id.iv_user).image(bmp, 0);
        }
    }

    private void photoTaken() {
        // carica la foto del profilo
        loadUserProfileImage(imageUri);

        // carica l'immagine sul server
        uploadUserProfileImage(imageUri);
    }

    private void photoSelected() {
        // ACTION_PICK returns a content URI. The DATA column turns it into a file path, and
        // imageUri is then replaced with a file URI before it is shown and uploaded; without a
        // path the content URI is kept, as it can be read through the ContentResolver as well.
        imageUri = ImageUtils.toFileUri(imageUri, this);

        // carica la foto del profilo
        loadUserProfileImage(imageUri);

        // carica l'immagine sul server
        uploadUserProfileImage(imageUri);
    }

    /**
     * Chiama l'API per modificare la foto dell'utente loggato.
     */
    private void uploadUserProfileImage(Uri imageUri) {
        Log.d(TAG, "uploadUserProfileImage");

        // A new UserDAO is made for each upload, with this activity as its delegate.
        userDAO = new UserDAO(this);
        userDAO.setDelegate(this);
        userDAO.uploadPhoto(imageUri, FUtils.getUserLogged(this));
    }

    /**
     * Metodo che mostra i prodotti piaciuti all'utente.
     */
    public void showProductsLikedGrid(List<Content> products) {

        if (mGridViewLiked != null) {
            // assegna l'adattatore al gridview
            ContentsGridAdapter adapter = new ContentsGridAdapter(this, R.layout.product_liked_grid_item, products);
            mGridViewLiked.setAdapter(adapter);
        }
    }

    /**
     * Metodo privato utilizzato per il caricamento dei prodotti piaciuti all'utente.
     */
    private void loadProductsLiked() {
        // inizializza il gridView (richiede):
        // -elemento vuoto
        // -click semplice (No long click)
        //      ---> apre i contentDetails oppure per l'elemento LoadMore va alla contentList
        initGridViewProductsLiked();

        // Inizializzo il caricatore prodotti
        initUserProductsLikedLoader();

        // esegue le operazioni prima di cercare i prodotti
        onPreLoadProductsLiked();

        // Lancio il caricatore dei prodotti
        // che avviserà l'activity con il metodo callback contentsLoaded.
        loaderLiked.loadContents();
    }

    /**
     * Metodo che inizializza il gridView (testo per la lista vuota, click degli elementi)
     */
    private void initGridViewProductsLiked() {
        // imposta il text view vuoto
        mTextViewEmptyListLiked.setText(R.string.lbl_empty_list_user_products_liked);

        // gestisce il click sul relativo prodotto
        mGridViewLiked.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                gridviewLikedOnItemClick(position);
            }
        });
    }

    /**
     * Contiene il codice che gestisce il lancio di una Activity a seconda del prodotto su cui l'utente ha fatto click
     *
     * Se l'utente ha fatto click sulla voce [Mostra di più] si vedono tutti i contenuti,
     * altrimenti mostra informazioni sul product liked.
     * */
    private void gridviewLikedOnItemClick(int position) {
        Log.d(TAG, "GridviewLiked - Click on item: " + position);

        // voce cliccata
        Intent intent;
        // The id "loadMore" must match the one given to the sentinel Content built in
        // productsLiked. Any other item is treated as a real product and opened in the details
        // activity.
        if (((Content) mGridViewLiked.getAdapter().getItem(position)).getId().equals("loadMore")) {
            int startPage = 0;
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
            User userAsking = FUtils.getUserLogged(getApplicationContext());
            Location location = FUtils.getCurrentLocation(getApplicationContext());
            // The full list restarts from page 0 and uses contentsList_page_size, not the grid
            // size, so the list screen pages independently of the preview grid.
            LoaderParams loaderParams = new ContentsLikedToLoaderParams(startPage, pageSize, user, userAsking, location);

            intent = new Intent(this, ContentsListActivity.class);
            intent.putExtra("LoaderParams", loaderParams);
            intent.putExtra("ActivityTitle", user.getUsername());
        }
        else {
            // recupero l'intero prodotto
            Content content = ((Content) mGridViewLiked.getAdapter().getItem(position));

            // lancio l'intent
            MyApplication myapp = (MyApplication) getApplicationContext();
            intent = new Intent(this, myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", content);
        }
        // Request code 4 is matched in onActivityResult, where result code 40 reloads only the
        // liked grid.
        startActivityForResult(intent, FUtils.VIEW_PRODUCTS_REQUEST);
    }

    /**
     * Inizializzione Loader del like da parte dell'utente
     */
    private void initUserProductsLikedLoader() {
        Log.d(TAG, "==>> initUserProductsLikedLoader");

        // Creo e setto i parametri del ContentsSearchLikedToLoader
        ContentsSearchLikedToLoader loader = new ContentsSearchLikedToLoader(this);
        loader.setUser(user);
        loader.setStartPage(0);
        // The grid page size decides when the "load more" sentinel is added in the delegates.
        loader.setPageSize(getResources().getInteger(R.integer.contentsGrid_size));
        // userAsking is read once in onCreate and reused on every start.
        loader.setUserAsking(userAsking);
        loader.getContentDAO().setDelegate(productsLiked);
        loaderLiked = loader;
    }

    /**
     * Metodo chiamato prima del caricamento dell'elenco dei prodotti
     */
    public void onPreLoadProductsLiked() {
        // nascondo i risultati vuoti
        setViewVisibility(mTextViewEmptyListLiked, false);
        // animazione di caricamento
        loadingAnimationLiked(true);
    }

    /**
     * Metodo chiamato dopo il caricamento dell'elenco dei prodotti
     */
    public void onPostLoadProductsLiked(int numItems) {
        // animazione di caricamento finita
        loadingAnimationLiked(false);

        // se la lista è ancora vuota allora visualizza il messaggio "elenco vuoto"
        if(sizeList(mGridViewLiked) == 0) {
            if(numItems == 0) {
                setViewVisibility(mTextViewEmptyListLiked, true);
            }
            else {
                setViewVisibility(mTextViewEmptyListLiked, false);
            }
        }
    }

    /**
     * Gestisce l'animazione durante il caricamento della lista dei preferiti
     */
    public void loadingAnimationLiked(Boolean visibility) {
        setViewVisibility(mProgressBarLoadingMoreLiked, visibility);
    }

    /**
     * Ritorna il numero di elementi nella lista.
     * Valuta anche l'eventualità che l'adapter sia nullo.
     */
    public int sizeList(GridView listView) {
        // A grid with no adapter yet counts as empty, so the first load can show the empty
        // message.
        return listView.getAdapter() == null ? 0 : listView.getAdapter().getCount();
    }


    /*
     * Implementazione del ContentLoaderDelegate per i prodotti like
     */
    private ContentLoaderDelegate productsLiked = new ContentLoaderDelegate() {

        public void contentsLoaded(List<Content> products, String error_message) {
            Log.d(TAG, "Gridview LIKED - productsLoaded");

            if (error_message != null) {
                // getBaseContext is used because inside the anonymous delegate, this refers to the
                // delegate and not to the activity.
                FUtils.printMessage(getBaseContext(), error_message, Toast.LENGTH_SHORT);
            } else {
                Log.d(TAG, "Prodotti piaciuti all'utente caricati!!!");

                if (products.size() == 0) {
                    showProductsLikedGrid(products);
                }
                // esegue le operazioni post caricamento prodotti
                onPostLoadProductsLiked(products.size());

                // aggiunge il tasto load more alla lista prodotti ottenuti
                if (products.size() > 0) {
                    // A "load more" tile is appended only when the server returned exactly a full
                    // page, taken as a sign that more items may exist. For example, with a grid
                    // size of 6, six results become seven tiles, and the seventh carries the id
                    // "loadMore". With five results, no tile is added.
                    if(products.size() == loaderLiked.getPageSize()) {
                        Content product_load_more = new Content("loadMore", "", "", "", "", "", "", "", "", "", "", "", "", "",
                                "", "", "", "", null, "", "", "", false, "", "", "", null);
                        products.add(product_load_more);
                    }
                    showProductsLikedGrid(products);
                }


            }
        }
    };

    /**
     * Metodo che mostra i prodotti creati dall'utente.
     */
    public void showProductsCreatedGrid(List<Content> products) {
        if (mGridViewCreated != null) {
            // assegna l'adattatore al gridview
            ContentsGridAdapter adapter = new ContentsGridAdapter(this, R.layout.product_created_grid_item, products);
            mGridViewCreated.setAdapter(adapter);
        }
    }

    /**
     * Metodo privato utilizzato per il caricamento dei prodotti creati dall'utente.
     */
    private void loadProductsCreated() {
        // inizializza il gridView (richiede):
        // -elemento vuoto
        // -click semplice (No long click)
        //      ---> apre i contentDetails oppure per l'elemento LoadMore va alla contentList
        initGridViewProductsCreated();

        // Inizializzo il caricatore prodotti
        initUserProductsCreatedLoader();

        // esegue le operazioni prima di cercare i prodotti
        onPreLoadProductsCreated();

        // Lancio il caricatore dei prodotti
        // che avviserà l'activity con il metodo callback contentsLoaded.
        loaderCreated.loadContents();
    }

    /**
     * Metodo che inizializza il gridView (testo per la lista vuota, click degli elementi)
     */
    private void initGridViewProductsCreated() {
        // imposta il text view vuoto
        mTextViewEmptyListCreated.setText(R.string.lbl_empty_list_user_products_created);

        // gestisce il click sul relativo prodotto
        mGridViewCreated.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
                gridviewCreatedOnItemClick(position);
            }
        });
    }

    /**
     * Contiene il codice che gestisce il lancio di una Activity a seconda del prodotto su cui l'utente ha fatto click
     *
     * Se l'utente ha fatto click sulla voce [Mostra di più] si vedono tutti i contenuti,
     * altrimenti mostra informazioni sul product created.
     * */
    private void gridviewCreatedOnItemClick(int position) {
        Log.d(TAG, "GridviewCreated - Click on item: " + position);

        // voce cliccata
        Intent intent;
        // The id "loadMore" must match the one given to the sentinel Content built in
        // productsCreated.
        if (((Content) mGridViewCreated.getAdapter().getItem(position)).getId().equals("loadMore")) {
            int startPage = 0;
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
            User userAsking = FUtils.getUserLogged(getApplicationContext());
            Location location = FUtils.getCurrentLocation(getApplicationContext());
            LoaderParams loaderParams = new ContentsCreatedByLoaderParams(startPage, pageSize, user, userAsking, location);

            intent = new Intent(this, ContentsListActivity.class);
            intent.putExtra("LoaderParams", loaderParams);
            intent.putExtra("ActivityTitle", user.getUsername());
        }
        else {
            // recupero l'intero prodotto
            Content content = ((Content) mGridViewCreated.getAdapter().getItem(position));

            // lancio l'intent
            MyApplication myapp = (MyApplication) getApplicationContext();
            intent = new Intent(this, myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", content);
        }
        // Also uses request code 4, so returning from a created item with result 40 reloads the
        // liked grid, not the created one.
        startActivityForResult(intent, FUtils.VIEW_PRODUCTS_REQUEST);
    }

    /**
     * Inizializzione Loader dei prodotti creati dall'utente
     */
    private void initUserProductsCreatedLoader() {
        Log.d(TAG, "==>> initUserProductsCreatedLoader");

        // Creo e setto i parametri del ContentsSearchCreatedByLoader
        ContentsSearchCreatedByLoader loader = new ContentsSearchCreatedByLoader(this);
        loader.setUser(user);
        loader.setStartPage(0);
        loader.setPageSize(getResources().getInteger(R.integer.contentsGrid_size));
        loader.setUserAsking(userAsking);
        loader.getContentDAO().setDelegate(productsCreated);
        loaderCreated = loader;
    }

    /**
     * Metodo chiamato prima del caricamento dell'elenco dei prodotti
     */
    public void onPreLoadProductsCreated() {
        // nascondo i risultati vuoti
        setViewVisibility(mTextViewEmptyListCreated, false);
        // animazione di caricamento
        loadingAnimationCreated(true);
    }

    /**
     * Metodo chiamato dopo il caricamento dell'elenco dei prodotti creati dall'utente
     */
    public void onPostLoadProductsCreated(int numItems) {
        // animazione di caricamento finita
        loadingAnimationCreated(false);

        // se la lista è ancora vuota allora visualizza il messaggio "elenco vuoto"
        if(sizeList(mGridViewCreated) == 0) {
            if(numItems == 0) {
                setViewVisibility(mTextViewEmptyListCreated, true);
            }
            else {
                setViewVisibility(mTextViewEmptyListCreated, false);
            }
        }
    }

    /**
     * Gestisce l'animazione durante il caricamento della lista dei creati
     */
    public void loadingAnimationCreated(Boolean visibility) {
        setViewVisibility(mProgressBarLoadingMoreCreated, visibility);
    }

    /**
     * Gestisce la visibilità della vista.
     */
    public void setViewVisibility(View myView, Boolean visibility) {
        if(visibility) {
            myView.setVisibility(View.VISIBLE);
        } else {
            // False maps to INVISIBLE rather than GONE, so the view keeps its layout space.
            myView.setVisibility(View.INVISIBLE);
        }
    }

    /*
     * Implementazione del ContentLoaderDelegate per i prodotti creati dall'utente
     */
    private ContentLoaderDelegate productsCreated = new ContentLoaderDelegate() {

        public void contentsLoaded(List<Content> products, String error_message) {
            Log.d(TAG, "Gridview CREATED - productsLoaded");

            if (error_message != null) {
                FUtils.printMessage(getBaseContext(), error_message, Toast.LENGTH_SHORT);
            } else {
                Log.d(TAG, "Prodotti creati dall'utente caricati!!!");

                // esegue le operazioni post caricamento prodotti
                onPostLoadProductsCreated(products.size());

                // aggiunge il tasto load more alla lista prodotti ottenuti
                if(products.size() == loaderCreated.getPageSize()) {
                    Content product_load_more = new Content("loadMore", "", "", "", "", "", "", "", "", "", "", "", "", "",
                            "", "", "", "", null, "", "", "", false, "", "", "", null);
                    products.add(product_load_more);
                }
                // mostro i prodotti
                showProductsCreatedGrid(products);
            }
        }
    };

    /**
     * Gestisce il risultato di un'activity lanciata da quella corrente.
     *
     * @param requestCode code passato dall'activity che l'ha lanciata
     * @param resultCode result code passato dall'activity che l'ha lanciata
     * @param data dati passati dall'activity che l'ha lanciata
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 4 for content details or list, 5 for the camera, 6 for the gallery. Any
        // other code falls through to super.
        switch(requestCode) {
            case FUtils.VIEW_PRODUCTS_REQUEST: {
                // se ho messo il like dentro ai prodotti detail
                if(resultCode == FUtils.VIEW_CONTENTS_COMPLETED) {
                    loadProductsLiked();
                }
                break;
            }
            // The photo location comes from the imageUri field set in dispatchTakePictureIntent,
            // not from data. With EXTRA_OUTPUT the camera app writes to that file, and the
            // returned intent is not read here.
            case FUtils.TAKE_PHOTO_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Foto scattata e salvata correttamente nella galleria!");

                    // Aggiunge l'immagine alla galleria
                    try {
                        // A failure to add the photo to the gallery is only logged. The photo is
                        // still shown and uploaded.
                        FUtils.galleryAddPic(imageUri, this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // carica la foto del profilo
                    loadUserProfileImage(imageUri);
                    photoTaken();
                }
                break;

            // Richiesta di scegliere una foto dalla libreria
            case FUtils.SELECT_PHOTO_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "Selezione immagine dalla galleria andata a buon fine.");

                    imageUri = data.getData();
                    photoSelected();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receiver di un elemento del menu che viene premuto.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                // Any menu item other than home is left to the superclass.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Onclick listener: gestisce il click sul contatto per la messaggistica.
     */
    private View.OnClickListener onChatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Controllo se l'activity è stata lanciata da una chat e in quel caso mi limito a chiuderla
            Class callingClass = (Class)getIntent().getExtras().get("BUNDLE_CHANNEL_TYPE");
            if(callingClass != null) {
                String comingFromClass = callingClass.getName();
                Log.i(TAG, "parent class >: "+ comingFromClass);
                finish();
            }
            else {
                Log.i(TAG, "callingClass is null");

                // contatto corrispondente all'utente visualizzato
                List<IChatUser> contacts = new ArrayList();
                IChatUser c = new ChatUser();
                c.setId(user.getUsername());
                c.setFullName(user.getFullName());
                c.setProfilePictureUrl(user.getPhoto());
                c.setEmail(user.getEmail());
                contacts.add(c);

                // configurazione della chat
                ChatManager.Configuration config;
                try {
                    // The configuration is built from the app id held by the ChatManager
                    // singleton. Any exception is only logged.
                    config = new ChatManager.Configuration
                            .Builder(ChatManager.getInstance().getAppId())
                        .build();
                }
                catch (Exception e) {
                    Log.e(TAG, "cannot start chat. ");
                }
            }
        }
    };
}
