/*
 * Shows a swipe-to-refresh list of notifications and opens the matching content when a row is
 * tapped. Creating the view binds the list and refresh layout, then getContents asks the app's
 * notification service for all items through onNotificationReceived. A response containing "200"
 * goes to a JSON parser task whose callback fills the RecyclerView, while any other response or an
 * empty list only resets the refresh indicator. Tapping a row feeds the notification's uid into a
 * ContentsSearchByIdLoader, and contentsLoaded then opens the first result or shows the error. The
 * pull listener is attached only in setSwipeToRefresh, which runs once a reply has been handled.
 */
package it.smart21.android.gootta.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.smart21.android.fragments.NotificationsListFragment;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.adapters.NotificationAdapter;
import it.smart21.android.gootta.service_notification.models.Notification;
import it.smart21.android.gootta.service_notification.service.I_ServiceNotification;
import it.smart21.android.gootta.service_notification.service.OnHttpGETListener;
import it.smart21.android.gootta.service_notification.task.NotificationRetrievedJSONParserTask;
import it.smart21.android.gootta.service_notification.task.OnJSONParsedCallback;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentsSearchByIdLoader;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.List;

public class TabNotificationFragment extends NotificationsListFragment implements OnRecyclerViewItemClickListener<Notification>, ContentLoaderDelegate {

    private static final String TAG = TabNotificationFragment.class.getName();

    private View rootView;
    private RecyclerView mNotificationRecyclerView;
    private NotificationAdapter mNotificationAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds the loader built by the latest loadContent call; each tap replaces it with a new one.
     */
    ContentsSearchByIdLoader loaderContent = null; // content loader

    /**
     * Receives the raw text of the notification GET and filters on the request code, so replies
     * tagged with other codes are ignored.
     */
    private OnHttpGETListener onNotificationReceived = new OnHttpGETListener() {
        @Override
        public void onHttpGETDone(String response, int requestCode) {
            // getAll reports GET_ALL_CODE (20)
            if (requestCode == I_ServiceNotification.GET_ALL_CODE) {
                Log.i(TAG, "onNotificationReceived");
                Log.i(TAG, "response == " + response);
                // This is a substring match, so any response text that includes "200" anywhere is
                // sent to the parser.
                if (response.contains("200")) {
                    // The parser reports back through onJSONNotificationParsedCallback, which
                    // decides whether the list is shown.
                    new NotificationRetrievedJSONParserTask(MyApp.getInstance(), onJSONNotificationParsedCallback).execute(response);
                } else {
                    // Without data, only the spinner is stopped and the pull listener armed, so
                    // any list already shown stays as it is.
                    setSwipeToRefresh();
                }
            }
        }
    };

    private OnJSONParsedCallback<List<Notification>> onJSONNotificationParsedCallback = new OnJSONParsedCallback<List<Notification>>() {
        @Override
        public void onJSONParsed(List<Notification> data) {
            // An empty list leaves the current adapter in place instead of swapping in an empty
            // one.
            if (data.size() > 0) {
                initNotificationRecyclerView(data);
            } else {
                setSwipeToRefresh();
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pulling down repeats the same request the fragment made when its view was created.
            getContents();
        }
    };

    /**
     * Sends the request and then shows the spinner, which setSwipeToRefresh turns off once a reply
     * is handled; the null check covers a call made before registerViews has found the layout.
     */
    private void getContents() {
        MyApp.getInstance().getServiceNotification().getAll(onNotificationReceived);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_tab_notification, container, false);
        // Views must be looked up before getContents, because getContents turns on the refresh
        // layout's spinner.
        registerViews(rootView);
        getContents();
        return rootView;
    }

    private void registerViews(View rootView) {
        mNotificationRecyclerView = (RecyclerView) rootView.findViewById(R.id.notification_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
    }

    /**
     * Each successful load installs a new layout manager and a new adapter built from the list, so
     * a refresh replaces the whole list rather than merging into it.
     */
    private void initNotificationRecyclerView(List<Notification> mNotificationList) {
        mNotificationRecyclerView.setLayoutManager(new LinearLayoutManager(MyApp.getInstance()));
        setAdapterAdapter(mNotificationList);
        setSwipeToRefresh();
    }

    /**
     * Arms the pull listener, stops the spinner if it is running and sets the four spinner
     * colours.
     */
    private void setSwipeToRefresh() {
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mSwipeRefreshLayout.setColorSchemeResources(R.color.blue_500, R.color.red_500, R.color.green_500, R.color.yellow_500);
    }

    private void setAdapterAdapter(List<Notification> mNotificationList) {
        // Passing this fragment as the click listener routes row taps to onRecyclerItemClicked.
        mNotificationAdapter = new NotificationAdapter(MyApp.getInstance(), mNotificationList, this);
        mNotificationRecyclerView.setAdapter(mNotificationAdapter);
    }

    @Override
    public void onRecyclerItemClicked(Notification data, int position) {
        Log.i(TAG, "onRecyclerItemClicked");
        // The notification's uid is used as the id of the content to look up.
        loadContent(data.getUid());
    }



    /**
     * Builds one search-by-id request: page 0, the page size from resources, the id, the logged
     * user and the current location. Results reach contentsLoaded because this fragment is set as
     * the DAO's delegate before loading starts.
     */
    private void loadContent(String contentId) {
        // get user logged
        User userLogged = FUtils.getUserLogged(MyApp.getInstance());
        Location currentLocation = FUtils.getCurrentLocation(MyApp.getInstance());
        loaderContent = new ContentsSearchByIdLoader(MyApp.getInstance());
        loaderContent.setStartPage(0);
        loaderContent.setPageSize(getResources().getInteger(R.integer.contentsList_page_size));
        loaderContent.setContentId(contentId);
        loaderContent.setUserAsking(userLogged);
        loaderContent.setCurrentLocation(currentLocation);
        loaderContent.getContentDAO().setDelegate(this);
        loaderContent.loadContents();
    }

    @Override
    public void contentsLoaded(List<Content> contents, String error_message) {
        Log.d(TAG, "contentsLoaded");
        // An error message takes precedence over any contents: it is logged and shown through
        // FUtils.printMessage, and no screen opens.
        if (error_message != null) {
            Log.d(TAG, error_message);
            FUtils.printMessage(MyApp.getInstance(), error_message, 0);
        } else {
            // Only the first match is opened, and an empty result does nothing visible.
            if (contents.size() > 0) {
                Content content = contents.get(0);
                Log.i(TAG, content.toString());
                startContentDetailsActivity(content);
            }
        }
    }

    private void startContentDetailsActivity(Content content) {
        // The target activity class comes from the application object, and the content travels
        // under the "Content" extra, so the details screen has to read that key.
        Intent intent = new Intent(MyApp.getInstance(), MyApp.getInstance().getContentDetailsActivityClass());
        intent.putExtra("Content", content);
        startActivity(intent);
    }

}
