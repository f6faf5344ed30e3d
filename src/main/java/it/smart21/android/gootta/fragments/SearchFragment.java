package it.smart21.android.gootta.fragments;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.activities.CategoriesListActivity;
import it.smart21.android.activities.ContentsListActivity;
import it.smart21.android.adapters.CategoriesListAdapter;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.loaders.ContentsByCategoryLoaderParams;
import it.smart21.android.loaders.ContentsTimelineLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.model.UsersSearchByUsernameLoader;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;

/**
 * Shows the first-level categories as a list. Its header holds a horizontal slider of the latest
 * timeline contents. A category with children opens its subcategory list; a category without
 * children opens its content list.
 */
public class SearchFragment extends ListFragment implements ContentLoaderDelegate, OnRecyclerViewItemClickListener<Content> {

    private static final String TAG = SearchFragment.class.getName();

    private MyApp myApp;
    private ContentServiceLoader mLoader;
    private final int MAX_CONTENTS = 10;
    private HorizontalAdapter horizontalAdapter;

    /* chat */
    private UserServiceLoader loaderUser = null; // loader per ottenere le info dello user

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get application object
        myApp = (MyApp) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        setHasOptionsMenu(true); // attivato per mostrare il menu

        return inflater.inflate(R.layout.search_by_category_list_with_contents_slider_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        // the adapter is created again, together with the header, when the view is recreated
        setListAdapter(null);
        // the slider of this view is loaded again with the view
        if(mLoader != null) {
            mLoader.cancelOperation();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Google Analytics
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Google Analytics
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    protected void googleAnalyticsInit() {
        Tracker t = myApp.getTracker(MyApplication.TrackerName.APP_TRACKER);

        if (t != null) {
            String username = null;
            if (FUtils.getUserLogged(getActivity()) != null)
                username = FUtils.getUserLogged(getActivity()).getUsername();
            String screenName = "CategoriesList - Search - All";
            t.setScreenName(screenName);
            // The "&uid" field is attached only when a user is logged in; anonymous views send the
            // same hit without it.
            if (username != null)
                t.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "/").set("&uid", username).build());
            else
                t.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(2, "/").build());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");

        googleAnalyticsInit();

        // Carico le categorie, utilizzando quelle in memoria
        loadCategories();

        loadContents();

        // chiamato per ultimo perche crea il container del contenuto
        super.onActivityCreated(savedInstanceState);
    }

    private void loadContents() {
        LoaderParams loaderParams = getContentsLoaderParams();

        // eseguo la ricerca col loader
        mLoader = loaderParams.getLoader(getActivity(), this);
        mLoader.loadContents();
    }

    /**
     * The home slider always asks for the first page of the timeline, capped at MAX_CONTENTS (10)
     * items, for the logged user and the current location.
     */
    public LoaderParams getContentsLoaderParams() {
        int startPage = 0;
        int pageSize = MAX_CONTENTS;
        User userAsking = FUtils.getUserLogged(getActivity());
        Location location = FUtils.getCurrentLocation(getActivity());

        return new ContentsTimelineLoaderParams(startPage, pageSize, userAsking, location);
    }

    private void loadingAnimation(boolean visible) {
        // loading
        getActivity().setProgressBarIndeterminateVisibility(visible);
    }

    protected void loadCategories() {
        // Attivo l'indicatore di caricamento
        loadingAnimation(true);

        //
        // N.B.: qui non serve il nuovo Thread perchè si sta utilizzando
        //       il TreeSet già incorporato nell'oggetto myApp dell'applicazione
        //
        // Recupero le categorie dal TreeSet in memoria
        List<Category> categoriesFirstLevel = myApp.getCategoriesTree().getCategoriesFirstLevel();

        // Carico le categorie all'interno della Lista
        loadCategoriesToList(categoriesFirstLevel);

        // Disattivo l'indicatore di caricamento
        loadingAnimation(false);
    }

    protected void loadCategoriesToList(List<Category> categories) {
        // se l'adapter della lista è null, allora inizializzo l'adapter
        if(getListAdapter()== null) {
            Log.d(TAG, "loadCategoriesToList - Inizializzazione dell'adapter.");

            int layoutResourceId = R.layout.category_list_row_with_slider;

            // Creo l'adapter e lo aggiungo alla lista
            CategoriesListAdapter adapter = new CategoriesListAdapter(getActivity(),
                    categories, layoutResourceId,
                    "CATEGORY_VISIBILITY_SEARCH");

            // inserisco la vista dell'header nella listview
            View headerLView = getListviewHeader();
            // Header must be added before setListAdapter; older ListView versions reject
            // addHeaderView once an adapter is set. This also shifts every category row down by
            // one, which onListItemClick undoes.
            getListView().addHeaderView(headerLView);

            setListAdapter(adapter);
        }
    }

    protected View getListviewHeader() {
        View headerListview;
        int resourceID = R.layout.search_by_category_list_with_contents_slider_header;
        // Inflating with a null parent means the root layout params in the XML are not applied;
        // the background colour is set here in code instead.
        headerListview = getActivity().getLayoutInflater().inflate(resourceID, null);

        int headerLViewBackgroundColor = getResources().getColor(R.color.search_by_category_list_header_background);
        headerListview.setBackgroundColor(headerLViewBackgroundColor);
        return  headerListview;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // Only request code 50 with RESULT_OK opens the support chat; any other result is ignored.
        if (requestCode == FUtils.ADD_A_NEW_ITEM_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "RESULT_OK");
            // avvio la chat con lo user di supporto
            String supportUsername = getResources().getString(R.string.chat_support_account_id);
            loadAndShowUserInfo(supportUsername);
        }
    }

    private void loadAndShowUserInfo(String username) {
        initUserLoader(username);
        loaderUser.loadUsers();
    }

    private void initUserLoader(String username) {
        Log.d(TAG, "==>> initUserLoader");

        UserLoaderDelegate userLoaderDelegate = new UserLoaderDelegate() {
            @Override
            public void usersLoaded(List<User> users, String error_message) {
                Log.d(TAG, "User info loaded!!!");

                // An error is shown as a toast. A null or empty user list with no error does
                // nothing, so no chat is opened.
                if (error_message != null) {
                    FUtils.printMessage(SearchFragment.this.getContext(), error_message, Toast.LENGTH_SHORT);
                } else if (users != null && !users.isEmpty()) {
                    User retrievedUser = users.get(0);

                    // creo un user per la chat
                    IChatUser contact = new ChatUser();
                    contact.setId(retrievedUser.getUsername());
                    contact.setFullName(retrievedUser.getUsername());
                    contact.setEmail(retrievedUser.getEmail());
                    contact.setProfilePictureUrl(retrievedUser.getPhoto());

                    List<IChatUser> contacts = new ArrayList<IChatUser>();
                    contacts.add(contact);

                    startChat(contacts);
                }
            }
        };

        // User Loader
        UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(getContext());
        loader.setUsername(username);
        loader.setStartPage(0);
        // Page 0 with size 1 asks for a single match, which is why usersLoaded reads only
        // users.get(0).
        loader.setPageSize(1);
        loader.getUserDAO().setDelegate(userLoaderDelegate);

        // assegno il loader creato al loader utilizzato nella classe.
        loaderUser = loader;
    }

    private void startChat(List<IChatUser> contacts) {
        // get the logged user
        IChatUser currentUser = FUtils.getCurrentChatUser(getActivity().getApplication());
        FUtils.startChatWithSupport(getActivity().getApplication(), currentUser, contacts);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Log.d(TAG, "Click on item: " + position + "!");

        // N.B.: La posizione 0 corrisponde all'header della listview,
        // le categorie partono dalla posizione 1.
        if (position != 0) {
            // The header takes list position 0, so position 1 maps to adapter index 0.
            categorySelected(position - 1);
        } else {
            FUtils.printMessage(getActivity(), "v.getId() = " + v.getId() + "position == "+ position, Toast.LENGTH_SHORT);
        }
    }

    protected void categorySelected(int position) {
        String categoryId = ((CategoriesListAdapter) getListAdapter()).getItem(position).getId();
        String categoryLabel = ((CategoriesListAdapter) getListAdapter()).getItem(position).getLabel();
        String categoryOType = ((CategoriesListAdapter) getListAdapter()).getItem(position).getOtype();
        Log.d(TAG, "Category Id = " + categoryId);

        // Ottengo tutti i figli della categoria cliccata
        List<Category> children = myApp.getCategoriesTree().getCategoryChildren(categoryId);

        // Se sono presenti delle categorie Children allora vado all'activity,
        // per gestire la selezione di categorie Children.
        // Altrimenti passo all'activity con la lista dei contenuti della categoria.
        if(children.size()>0) {
            // Creo una nuova categoria "Tutto", con l'id della categoria parent scelta,
            // per poter cercare in tutte le sottocategorie
            Category categoryAll = new Category(categoryId,
                    "",
                    "Tutto",
                    "",
                    "",
                    "",
                    false,
                    30);
            //metto questa categoria come prima posizione nell'array che ho
            children.add(0, categoryAll);

            // Caso in cui la categoria contenga delle figlie (categorie children)
            // -> Apertura dell'activity che contiene la lista dei figli
            ArrayList<Category> categories = new ArrayList<Category>(children);
            Intent intent = new Intent(getActivity(), CategoriesListActivity.class);
            intent.putExtra("ChildrenCategories", categories);
            intent.putExtra("CategoryParentId", categoryId);
            intent.putExtra("CategoryParentLabel", categoryLabel);
            startActivity(intent);
        } else {
            // Caso in cui la categorie non contiene delle figlie (categorie children).
            // -> Avvio della ricerca dei contenuti appartenenti alla categoria cliccata
            int startPage = 0;
            int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
            User userAsking = FUtils.getUserLogged(getActivity());
            Location searchLocation = FUtils.getSearchLocation(getActivity());
            // A chosen search location wins; the device location is only the fallback when none is
            // set.
            Location location = (searchLocation != null) ? searchLocation : FUtils.getCurrentLocation(getActivity());

            LoaderParams loaderParams = new ContentsByCategoryLoaderParams(startPage, pageSize, categoryId, userAsking, location, categoryOType);

            // apro l'activity che contiene la lista di contenuti
            Intent intent = new Intent(getActivity(), ContentsListActivity.class);
            intent.putExtra("LoaderParams", loaderParams);
            intent.putExtra("ActivityTitle", categoryLabel);
            startActivity(intent);
        }
    }


    // ContentLoaderDelegate
    @Override
    public void contentsLoaded(List<Content> contents, String error_message) {
        LinearLayout slidingImagesLayout = (LinearLayout) getActivity().findViewById(R.id.sliding_images);
        RecyclerView horizontal_recycler_view = (RecyclerView) getActivity().findViewById(R.id.horizontal_recycler_view);

        // The slider shows only when there is no error and at least one content; an error or an
        // empty result hides it entirely.
        if (error_message == null && contents.size() > 0) {
            slidingImagesLayout.setVisibility(View.VISIBLE);

            // layout sliding
            int ROWSCOUNT = 1;
            GridLayoutManager horizontalLayoutManager = new GridLayoutManager(getActivity(), ROWSCOUNT, GridLayoutManager.HORIZONTAL, false);
            horizontal_recycler_view.setLayoutManager(horizontalLayoutManager);
            // The adapter is created on the first successful load only; later loads give the
            // existing adapter the new list and attach it to the current view.
            if (horizontalAdapter == null) {
                horizontalAdapter = new HorizontalAdapter(contents, this);
                horizontal_recycler_view.setAdapter(horizontalAdapter);
            } else {
                horizontalAdapter.contents = contents;
                horizontal_recycler_view.setAdapter(horizontalAdapter);
                horizontalAdapter.notifyDataSetChanged();
            }
        } else {
            // there was an error...
            Log.e(this.getClass().getName(), "cannot retrieve contents. " + error_message);

            slidingImagesLayout.setVisibility(View.GONE);
        }
    }

    // OnRecyclerViewItemClickListener<Content>
    @Override
    public void onRecyclerItemClicked(Content content, int position) {
        // va al content details
        Intent intent = new Intent(getActivity(), myApp.getContentDetailsActivityClass());
        intent.putExtra("Content", content);
        startActivity(intent);
    }

    /* HorizontalAdapter */
    private class HorizontalAdapter extends
            RecyclerView.Adapter<HorizontalAdapter.MyViewHolder> {
        private List<Content> contents;
        private OnRecyclerViewItemClickListener<Content> callback;

        public HorizontalAdapter(List<Content> contentsParam, OnRecyclerViewItemClickListener<Content> callbackParam) {
            this.contents = contentsParam;
            this.callback = callbackParam;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_item_content_slider, parent,
                            false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final Content content = contents.get(position);

            // The placeholder is shown while the image loads.
            Glide.with(MyApp.getInstance()).load(content.getImageURL()).placeholder(getResources().getDrawable(R.drawable.placeholder_no_image)).into(holder.imageView);

            // Gestione click sull'elemento
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click reports the position captured at bind time together with its
                    // content.
                    callback.onRecyclerItemClicked(content, position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return contents.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public View rowItem;
            public ImageView imageView;

            public MyViewHolder(View view) {
                super(view);
                rowItem = itemView;
                // row_item_content_slider must contain a view with id image, or imageView is null
                // and binding fails.
                imageView = (ImageView) itemView.findViewById(R.id.image);
            }
        }

    }

}
