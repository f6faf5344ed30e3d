/*
 * Shows a paged list of Content items, with a footer and a swipe-to-refresh spinner. A
 * ContentServiceLoader built from the serialized LoaderParams in the fragment arguments fetches
 * each page and reports back through contentsLoaded. The first page creates an adapter whose class
 * the application supplies, and later pages are appended to it. Scrolling to the end advances the
 * loader's start page and loads more. A swipe refresh empties the adapter and builds a fresh
 * loader. setLoaderParams has to run before the fragment is created, because onCreate reads the
 * params back from the arguments.
 */
package it.smart21.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.adapters.IContentsListAdapter;
import it.smart21.android.listview.util.ListViewFooter;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class ContentsListFragment extends ListFragment implements
        ContentLoaderDelegate, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Built in onCreate and replaced on each refresh. Its start page is the paging cursor:
     * onScroll advances it and contentsLoaded rewinds it on error.
     */
    public ContentServiceLoader loader = null;
    private static final String TAG = "ContentsListFragment";
    /**
     * Created once and kept across view recreations, so initListViewFooter removes it before
     * adding it again rather than attaching a second copy.
     */
    private ListViewFooter myListFooter;
    /**
     * Read only by setRefreshActionButtonState; while it is null, that method leaves any menu
     * untouched.
     */
    private Menu optionsMenu;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    // fragment parameters used to create the loader
    private LoaderParams loaderParams;
    /**
     * Stores the loader params in the fragment arguments, so that
     * the loader can be created from them
     */
    public void setLoaderParams(LoaderParams params) {
        // The params go under the same key that onCreate and refreshList read, so the fragment
        // needs them in its arguments before onCreate runs.
        Bundle bundle = new Bundle();
        bundle.putSerializable("LoaderParams", params);
        setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The loader exists before any view is created, so the loadContents call in
        // onActivityCreated already has it. This fragment is the delegate that receives
        // contentsLoaded.
        this.loaderParams = (LoaderParams) getArguments().getSerializable("LoaderParams");
        this.loader = this.loaderParams.getLoader(getActivity(), this);
        super.onCreate(savedInstanceState);
    }

    /**
     * @return the loader params
     */
    public LoaderParams getLoaderParams() {
        return loaderParams;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        // Makes the fragment take part in the options menu callbacks of its activity.
        setHasOptionsMenu(true);

        View rootView = null;
        rootView = inflater.inflate(R.layout.contents_list_fragment, container, false);
        setSwipeRefreshLayout(rootView);
        return rootView;
    }

    private void setSwipeRefreshLayout(View rootView) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        // Scheme colors for animation
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.blue_500,
                R.color.green_500,
                R.color.orange_500,
                R.color.red_500);
    }

    /**
     * Swipe refresh Layout implementation
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Log.d(TAG, "onRefreshListener") ;
                    refreshList();
                }
            };

    /**
     * Sends one screen-view hit named "ContentsList - Home". When a user is logged in, the hit
     * also carries their username under the &uid field. Nothing is sent when the application
     * returns no tracker.
     */
    protected void googleAnalyticsInit() {
        Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
        if (t != null) {
            String username = FUtils.getUserLogged(getActivity())!=null? FUtils.getUserLogged(getActivity()).getUsername():null;

            // Set screen name.
            // Where path is a String representing the screen name.
            String path = "ContentsList" + " - " + "Home";
            t.setScreenName(path);

            String u = username!=null?username.toString():null;
            // Send a screen view.
            if (u!=null) {
                t.send(new HitBuilders.ScreenViewBuilder()
                        .set("&uid", u)
                        .build());
            } else {
                t.send(new HitBuilders.ScreenViewBuilder()
                        .build());
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "==>> onActivityCreated");

        // A blocking progress dialog covers the first load. It is dismissed at the end of
        // loadContentsToList, on the error path of contentsLoaded, or in onStop.
        String message = getActivity().getResources().getString(R.string.message_progressdialog_loading);
        ((MyApplication) getActivity().getApplicationContext()).progressDialogShow(true, false, message, this.getActivity());

        googleAnalyticsInit();
        // The footer and the list listeners must be in place before loadContents, because
        // onPreLoadContents immediately changes the footer's rows.
        initList();
        loadContents();
    }

    @Override
    public void contentsLoaded(List<Content> contents, String error_message) {
        Log.d(TAG, "contentsLoaded");
        Log.d(TAG, "contentsLoaded --> order by createdOn Date BEFORE " + contents);
        // A null list counts as zero items, so the footer logic still runs after a failed load.
        int numContents = (contents != null) ? contents.size() : 0;
        // This runs before the new page is added, so sizeList inside onPostLoadContents still
        // counts only the rows shown before this page.
        onPostLoadContents(numContents);

        if (error_message != null) {
            // onScroll advances the start page before requesting a further page, so a failure
            // rewinds it. For example, a failed page 3 sets it back to 2, and the next scroll to
            // the end asks for page 3 again. A start page of 0 is never pushed below zero.
            int startPage = loader.getStartPage() - 1;
            if (startPage >= 0)
                loader.setStartPage(startPage);
            Log.d(TAG, error_message);
            FUtils.printMessage(getActivity(), error_message , 0);
            ((MyApplication) getActivity().getApplicationContext()).progressDialogDismiss();
        }
        else {
            loadContentsToList(contents);
        }
        // Stops the swipe spinner that onPreLoadContents started, on success and on error alike.
        if (mSwipeRefreshLayout!=null) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());

        ((MyApplication) getActivity().getApplicationContext()).progressDialogDismiss();

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // the pages are loaded into this view, so a load still running ends with it
        if(loader != null) {
            this.loader.cancelOperation();
        }
        super.onDestroyView();
    }

    public void loadContents() {
        Log.d(TAG, "loadContents");
        // Without a loader nothing is requested and the footer keeps whatever state it had.
        if (this.loader != null) {
            Log.d(TAG, "loadContents: loader IS NOT NULL!");
            onPreLoadContents();
            this.loader.loadContents();
        }
        else
        {
            Log.d(TAG, "loadContents: loader IS NULL!");
        }
    }

    /**
     * Da valutare se utilizzare un CursorAdapter, adatto per un caso di utilizzo tipo db.
     */
    @SuppressWarnings("unchecked")
    private void loadContentsToList(List<Content> contents) {
        // The first result creates the adapter and later pages are appended to it. Clearing the
        // adapter with emptyList is what makes the next result start a new one.
        if (getListAdapter() == null) {
            Log.d(TAG, "Inizializzazione adapter");

            MyApplication myapp = (MyApplication) getActivity().getApplicationContext();
            // The application picks the adapter class, which is created by reflection. It needs a
            // public constructor taking a Context, a layout resource id and the list of contents,
            // in that order.
            Class<? extends IContentsListAdapter> clazz = myapp.getContentsListAdapterClass();
            Constructor<?> ctor = null;
            try {
                ctor = clazz.getConstructor(Context.class, int.class, List.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            int myLayout = ((MyApplication) getActivity().getApplication()).getContentLayoutInList();

            Object obj;

            IContentsListAdapter adapter = null;
            try {
                // Reflection exceptions are only printed; adapter then stays null and is set as
                // the list adapter.
                obj = ctor.newInstance(getActivity(), myLayout, contents);
                adapter = (IContentsListAdapter) obj;

            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            this.setListAdapter(adapter);

        } else {
            Log.d(TAG, "Aggiungo i risultati all'adapter, in coda a quelli già presenti");
            ((IContentsListAdapter) getListAdapter()).addContent(contents);
        }
        // The progress dialog is closed whether the page created the adapter or was appended.
        MyApplication myapp = (MyApplication) getActivity().getApplicationContext();
        myapp.progressDialogDismiss();
    }

    private void initList() {
        initListViewFooter();
        getListView().setOnItemClickListener(this);
        getListView().setOnScrollListener(this);
    }

    protected void initListViewFooter() {
        if (myListFooter == null) {
            myListFooter = new ListViewFooter(getActivity().getBaseContext());
        }

        myListFooter.setEmptyListTextView(R.string.lbl_empty_list);

        getListView().removeFooterView(myListFooter);
        getListView().addFooterView(myListFooter);

        Log.d(TAG, "initListViewFooter completed");
    }

    public void onPreLoadContents() {
        setRefreshActionButtonState(true);

        if (mSwipeRefreshLayout!=null) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }

        // Only the loading row is shown, hiding the empty and end-of-list rows left from the
        // previous load.
        myListFooter.showEmptyView(false);
        myListFooter.showLoadingCompletedView(false);
        myListFooter.showLoadingView(true);

    }

    public void onPostLoadContents(int numItems) {
        setRefreshActionButtonState(false);
        myListFooter.showLoadingView(false);

        // A short page marks the end of the data. With a page size of 10 and an empty list, 0
        // items shows the empty row and 4 items shows the completed row. A full page of 10 leaves
        // the completed row hidden, so scrolling may request more.
        if (this.sizeList() == 0) {
            if (numItems == 0)
                myListFooter.showEmptyView(true);
            else {
                myListFooter.showEmptyView(false);

                if (numItems < loader.getPageSize())
                    myListFooter.showLoadingCompletedView(true);
            }
        } else {
            if (numItems < loader.getPageSize())
                myListFooter.showLoadingCompletedView(true);
        }
    }

    public void emptyList() {
        // With no adapter, sizeList returns 0 and loadContentsToList builds a new adapter for the
        // next result.
        setListAdapter(null);
    }

    public int sizeList() {
        return ((getListAdapter() == null) ? 0 : getListAdapter().getCount());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // The method acts only when the last visible position equals the total item count, that
        // is, when the list is scrolled to its end.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen == totalItemCount) {
            if (loader == null)
                return;

            // The total is compared with the rows expected if every page so far were full. With a
            // page size of 10 and start page 1, a total below 20 means the last page came back
            // short and nothing is requested. Otherwise the start page becomes 2 and that page is
            // loaded.
            if (totalItemCount < (loader.getStartPage() + 1)
                    * loader.getPageSize()) {
                Log.d(TAG,
                        "==>> onScroll: end of list reached  -  No more data");
            } else {
                Log.d(TAG,
                        "==>> onScroll: end of list reached  -  Loading more data");

                onPreLoadContents();
                loader.setStartPage(loader.getStartPage() + 1);
                loader.loadContents();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Log.d(TAG, "Click on item: " + position);

        // Taps on the footer row are ignored. Any other row opens the details activity the
        // application names, with the Content passed as the "Content" extra.
        if (!(view instanceof ListViewFooter)) {

            Content content = (Content) getListAdapter()
                    .getItem(position);

            MyApplication myapp = (MyApplication) getActivity()
                    .getApplicationContext();
            Intent intent = new Intent(getActivity(),
                    myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", content);

            startActivity(intent);

        }
    }

    protected void refreshList() {
        Log.d(TAG, "refreshList");
        /**
         * Utilizzo di questi due metodi per la gestione del comportamento
         * del loader sulla View
         */
        this.emptyList();

        // Builds a new loader from the stored params, replacing the one whose start page scrolling
        // has advanced. It is then used for the reload.
        LoaderParams loaderParams = (LoaderParams) getArguments().getSerializable("LoaderParams");
        this.loader = loaderParams.getLoader(getActivity(), this);
        this.loadContents();
    }

    public void setRefreshActionButtonState (Boolean state) {
        if(optionsMenu != null){
            final MenuItem refreshItem = optionsMenu.findItem(R.id.actionbar_refresh);
            if (refreshItem != null) {

                // While loading, the refresh item is disabled and shows the animated action
                // layout. Afterwards it is re-enabled and its action view is cleared.
                if(state) {
                    refreshItem.setEnabled(false);
                    refreshItem.setActionView(R.layout.action_refresh_animation) ;
                }
                else {
                    refreshItem.setEnabled(true);
                    refreshItem.setActionView(null) ;
                }
            }
        }
    }
}
