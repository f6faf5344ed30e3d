/*
 * Screen that lists notification subscriptions, one per category of the app's categories tree, and
 * lets the logged-in user send one to the notification service. onCreate fills the list
 * synchronously from the categories and then asks the service for the user's existing
 * subscriptions. Each parsed service subscription copies its enabled flag onto the row with the
 * same channel. A channel that extends a category id with a content id also starts a content-by-id
 * load, and the result's title and image are added as a new row. Tapping a row sends that
 * subscription as a one-element JSON array and only logs the parsed outcome.
 */
package it.smart21.android.gootta.service_notification.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.adapters.SubscriptionsAdapter;
import it.smart21.android.gootta.service_notification.models.Subscription;
import it.smart21.android.gootta.service_notification.service.OnHttpGETListener;
import it.smart21.android.gootta.service_notification.task.OnJSONParsedCallback;
import it.smart21.android.gootta.service_notification.task.SubscribeJSONParserTask;
import it.smart21.android.gootta.service_notification.task.SubscriptionsBySubscriberJSONParserTask;
import it.smart21.android.gootta.service_notification.utils.StringUtils;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentsSearchByIdLoader;
import it.smart21.android.model.User;
import it.smart21.android.utils.CategoriesTree;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectSubscriptionsActivity extends AppCompatActivity implements OnRecyclerViewItemClickListener<Subscription> {

    public static final int INTENT_SELECT_SUBSCRIPTION = 320;
    /**
     * Boolean extra read in onCreateOptionsMenu; when true, the registration menu is inflated.
     */
    public static final java.lang.String EXTRA_SELECT_SUBSCRIPTION_FROM_REGISTRATION = "EXTRA_SELECT_SUBSCRIPTION_FROM_REGISTRATION";
    private static final String TAG = SelectSubscriptionsActivity.class.getName();

    private Toolbar mToolbar;
    private RecyclerView mSubscriptionRecyclerView;
    private TextView mViewMessage;
    private SubscriptionsAdapter mSubscriptionAdapter;
    /**
     * Passed to the adapter at creation; later code both changes it and notifies the adapter, and
     * mergeSubscriptionWithCategory uses its indices as adapter positions.
     */
    private List<Subscription> mSubscriptionsList;

    /**
     * Holds only the loader most recently started by loadContentFrom, and that is the one onStop
     * cancels.
     */
    private ContentsSearchByIdLoader loaderContent = null;

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Still null if no service channel has led to a content load.
        if (loaderContent != null) {
            loaderContent.cancelOperation();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_subscriptions);
        // Views must be found before they are set up, and the list and adapter must exist before
        // the service call because its callbacks merge into them.
        registerViews();
        initViews();
        getSubscriptionsFromService();
    }

    private void registerViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mSubscriptionRecyclerView = (RecyclerView) findViewById(R.id.subscriptions_list);
        mViewMessage = (TextView) findViewById(R.id.message);
    }

    private void initViews() {
        initToolbar();
        initSubscriptionsRecyclerView();
        initViewMessage();
    }

    private void initToolbar() {
        setSupportActionBar(mToolbar);
        // getSupportActionBar is dereferenced without a check because setSupportActionBar has just
        // installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initSubscriptionsRecyclerView() {
        mSubscriptionRecyclerView.setLayoutManager(new LinearLayoutManager(MyApp.getInstance()));
        // Built from local categories, so rows appear before any service data arrives.
        mSubscriptionsList = getSubscriptionsFromCategories(getCategories());
        for (Subscription subscription : mSubscriptionsList) {
            Log.i(TAG, subscription.toString());
        }
        mSubscriptionAdapter = new SubscriptionsAdapter(this, mSubscriptionsList, this);
        mSubscriptionRecyclerView.setAdapter(mSubscriptionAdapter);
    }

    private void initViewMessage() {
        Log.i(TAG, "initViewMessage");
        mViewMessage.setText(getString(R.string.activity_select_subscription_message));
    }

    private List<Category> getCategories() {
        MyApp application = MyApp.getInstance();
        CategoriesTree categoriesTree = application.getCategoriesTree();
        return categoriesTree.getCategories();
    }

    private List<Subscription> getSubscriptionsFromCategories(List<Category> categories) {
        // This local list shadows the field; initSubscriptionsRecyclerView assigns the returned
        // list to the field.
        List<Subscription> mSubscriptionsList = new ArrayList<>();

        for (Category category : categories) {
            Subscription subscription = createSubscriptionFromCategory(category);
            Log.i(TAG, "subscription == " + subscription.toString());

            mSubscriptionsList.add(subscription);
        }

        return mSubscriptionsList;
    }

    private void getSubscriptionsFromService() {
        String username = MyApp.getInstance().getUserLogged().getUsername();
        String subscriber =  "subscriptors://" + getString(R.string.tenant) + "/users/" + username;
        String appId = getString(R.string.app_name);
        MyApp.getInstance().getServiceNotification().getSubscriptionsBySubscriber(onSubscriptionsRetrievedCallback, subscriber, appId);
    }

    private OnHttpGETListener onSubscriptionsRetrievedCallback = new OnHttpGETListener() {

        // Responses delivered with any other request code are ignored.
        public static final int REQUEST_ID = 60;

        @Override
        public void onHttpGETDone(String response, int requestCode) {
            // Parsing starts only when the raw response text contains the substring "200".
            if (requestCode == REQUEST_ID && response.contains("200")) {
                // Parsing runs in a task, and its result arrives in onSubscriptionsParsedCallback.
                new SubscriptionsBySubscriberJSONParserTask(MyApp.getInstance(), onSubscriptionsParsedCallback).execute(response);
            }
        }
    };

    private OnJSONParsedCallback<List<Subscription>> onSubscriptionsParsedCallback = new OnJSONParsedCallback<List<Subscription>>() {
        @Override
        public void onJSONParsed(List<Subscription> data) {
            // A null or empty result changes nothing on screen.
            if (data != null && data.size() > 0) {
                for (Subscription subscription : data) {
                    // The enabled flag is merged first; the content load below adds a further row
                    // only for channels deeper than a category id.
                    mergeSubscriptionWithCategory(subscription);
                    String channel = subscription.getChannel();
                    String contentId = getContentIdFromSubscriptionChannel(channel);
                    if (FUtils.isValidString(contentId)) { //detail category
                        loadContentFrom(contentId, subscription);
                    }
                }
            }
        }
    };

    private void mergeSubscriptionWithCategory(Subscription subscriptionFromService) {
        String subscriptionFromServiceChannel = subscriptionFromService.getChannel();
        // i doubles as the adapter position, and every row with a matching channel is updated, not
        // just the first.
        for (int i=0; i<mSubscriptionsList.size(); i++) {
            Subscription subscription = mSubscriptionsList.get(i);
            String channel = subscription.getChannel();
            if (channel.compareTo(subscriptionFromServiceChannel) == 0) {
                subscription.setEnabled(subscriptionFromService.isEnabled());
                mSubscriptionAdapter.updateItem(subscription, i);
            }
        }
    }

    private String getContentIdFromSubscriptionChannel(String channel) {
        String contentId = null;
        // matched holds the length of the best category id so far, and -1 lets any id qualify.
        // With categories "5" and "5/7" and channel "5/7/42", "5" matches first, then "5/7"
        // replaces it and leaves "42". Null is returned when no category matches.
        int matched = -1;
        for (Category category : getCategories()) {
            // The longest category id that the channel equals or starts with (followed by a slash)
            // wins. For category "5" and channel "5/42/", the rest is "/42/", and trimming the
            // slashes leaves "42"; a channel equal to a category id leaves "".
            String id = category.getId();
            if (id.length() > matched && (channel.equals(id) || channel.startsWith(id + "/"))) {
                matched = id.length();
                contentId = StringUtils.removeLastChar(StringUtils.removeFirstChar(channel.substring(id.length()), "/"), '/');
            }
        }
        return contentId;
    }

    private void loadContentFrom(String contentId, Subscription subscription) {
        // User and location are read when the load starts, not when the subscription was created.
        User userLogged = FUtils.getUserLogged(this);
        Location currentLocation = FUtils.getCurrentLocation(this);

        // Loading Content from Id
        loaderContent = new ContentsSearchByIdLoader(this);
        // Only the first page is requested; the page size comes from resources.
        loaderContent.setStartPage(0);
        loaderContent.setPageSize(getResources().getInteger(R.integer.contentsList_page_size));
        loaderContent.setContentId(contentId);
        loaderContent.setUserAsking(userLogged);
        loaderContent.setCurrentLocation(currentLocation);
        // The delegate is attached before loadContents starts the load.
        loaderContent.getContentDAO().setDelegate(new ContentLoaderDelegate() {
            @Override
            public void contentsLoaded(List<Content> contents, String error_message) {
                Log.d(TAG, "contentsLoaded");
                // On error the message is shown to the user and the list is left unchanged.
                if (error_message != null) {
                    Log.d(TAG, error_message);
                    FUtils.printMessage(MyApp.getInstance(), error_message, 0);
                } else {
                    // Only the first returned content is used. The service subscription object
                    // itself is updated and appended as an extra row, next to the category rows.
                    if (contents.size() > 0) {
                        Content content = contents.get(0);
                        Subscription mergedSubscription = mergeSubscriptionWithContent(content, subscription);
                        mSubscriptionsList.add(mergedSubscription);
                        mSubscriptionAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        loaderContent.loadContents();
        //end of Loading Content from Id
    }

    /**
     * Changes and returns the same object rather than a copy.
     */
    private Subscription mergeSubscriptionWithContent(Content content, Subscription subscription) {
        subscription.setImagePath(content.getImageURL());
        subscription.setChannelLabel(content.getTitle());
        return subscription;
    }

    private Subscription createSubscriptionFromCategory(Category category) {
        Subscription subscription = new Subscription(this);
        subscription.setAppId(getString(R.string.app_name));
        subscription.setSubscriber(FUtils.getUserLogged(this).getUsername());
        // getCurrentLocation is called separately for latitude and for longitude.
        subscription.setLat(FUtils.getCurrentLocation(MyApp.getInstance()).getLatitude());
        subscription.setLon(FUtils.getCurrentLocation(MyApp.getInstance()).getLongitude());
        subscription.setRadius(getResources().getInteger(R.integer.default_content_request_radius));
        // The channel is the category id, which is what service subscriptions and
        // getContentIdFromSubscriptionChannel match against.
        subscription.setChannel(category.getId());
        subscription.setChannelLabel(category.getLabel());
        // With host H, tenant T and category id "5", this gives
        // H/imagerepo/service/images/search?url=/T/category5/icon.png.
        String iamgeCategoryUrl = getResources().getString(R.string.service_host) +
                "/imagerepo/service/images/search?url=/" + getResources().getString(R.string.tenant) +
                "/category" + category.getId() + "/icon.png";
        subscription.setImagePath(iamgeCategoryUrl);
        subscription.setEnabled(subscription.isEnabled());
        return subscription;
    }


    @Override
    public void onRecyclerItemClicked(Subscription subscription, int position) {
        // The row is sent in its current state; this method does not change its enabled flag.
        JSONArray JSONSubscription = createJSONSubscription(subscription);
        subscribe(JSONSubscription);
    }

    private void subscribe(JSONArray subscriptions) {
        // The reply is parsed by SubscribeJSONParserTask, and success or failure is only logged,
        // with no change to the rows.
        MyApp.getInstance().getServiceNotification().subscribe(MyApp.getInstance(), new OnHttpGETListener() {
            @Override
            public void onHttpGETDone(String response, int requestCode) {
                OnJSONParsedCallback<Boolean> onJSONParsedCallback = new OnJSONParsedCallback<Boolean>() {
                    @Override
                    public void onJSONParsed(Boolean success) {
                        Log.i(TAG, (success) ? " subscription success" : "subscription fail");
                    }
                };
                new SubscribeJSONParserTask(MyApp.getInstance(), onJSONParsedCallback).execute(response);
            }
        }, subscriptions);
    }

    private JSONArray createJSONSubscription(Subscription subscription) {
        Log.i(TAG, "subscription == " + subscription.toString());
        JSONObject jsonObject = new JSONObject();
        // Each put has its own try block, so a field that fails is logged and left out while the
        // others are still added; org.json rejects NaN doubles, so a NaN latitude drops only
        // "lat".
        try { jsonObject.put("app_id", subscription.getAppId()); }
        catch (JSONException e) { Log.e(TAG, "cannot put app_id. " + e.getMessage()); }
        try { jsonObject.put("subscriber", subscription.getSubscriber()); }
        catch (JSONException e) { Log.e(TAG, "cannot put subscriber. " + e.getMessage()); }
        try { jsonObject.put("lat", subscription.getLat()); }
        catch (JSONException e) { Log.e(TAG, "cannot put lat. " + e.getMessage()); }
        try { jsonObject.put("lon", subscription.getLon()); }
        catch (JSONException e) { Log.e(TAG, "cannot put lon. " + e.getMessage()); }
        try { jsonObject.put("radius", subscription.getRadius()); }
        catch (JSONException e) { Log.e(TAG, "cannot put radius. " + e.getMessage()); }
        try { jsonObject.put("channel", subscription.getChannel()); }
        catch (JSONException e) { Log.e(TAG, "cannot put channel. " + e.getMessage()); }
        try { jsonObject.put("enabled", subscription.isEnabled()); }
        catch (JSONException e) { Log.e(TAG, "cannot put enabled. " + e.getMessage()); }
        JSONArray jsonArray = new JSONArray();
        // The single object is wrapped in an array because subscribe takes a JSONArray.
        jsonArray.put(jsonObject);
        Log.i(TAG, "jsonArray == " + jsonArray);
        return jsonArray;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // getExtras is dereferenced directly, so the starting intent must carry extras.
        if (getIntent().getExtras().getBoolean(EXTRA_SELECT_SUBSCRIPTION_FROM_REGISTRATION)) {
            getMenuInflater().inflate(R.menu.menu_activity_select_subscriptions_registration, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Stays true for Home and Done, which are handled here; any other id is passed to super.
        boolean retValue = true;
        if (id == android.R.id.home) {
            // Up behaves like Back rather than navigating to a parent screen.
            onBackPressed();
        } else if (id == R.id.action_done) {
            onActionDone();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void onActionDone() {
        // The result is set before finish so that the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
