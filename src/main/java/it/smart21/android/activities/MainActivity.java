/*
 * MainActivity runs the app's main tabbed screen, where a TabLayout and a ViewPager stay in step
 * and the pager's adapter builds one fragment for each tag in the tabs_tag resource array. Tabs
 * with a logged-in and a logged-out fragment get the one that matches the login state. On resume a
 * Handler chain starts polling for new notifications, and refreshTabs makes the adapter re-check
 * every live page. getItemPosition reads and clears "updated" flags kept through FUtils to decide
 * which fragments are rebuilt. On create the activity registers the device for push messages and,
 * if it was started from a notification, sends that notification on to a content detail screen, a
 * web page, an alarm dialog or a chat.
 */
package it.smart21.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.smart21.android.R;
import it.smart21.android.calendar.Event;
import it.smart21.android.fragments.CartFragment;
import it.smart21.android.fragments.CartUserNotLoggedFragment;
import it.smart21.android.fragments.ContentsListFragment;
import it.smart21.android.fragments.NotificationsListFragment;
import it.smart21.android.fragments.NotificationsListUserNotLoggedFragment;
import it.smart21.android.fragments.SearchByCategoryFastScrollFragment;
import it.smart21.android.fragments.SelectCategoryWizardFragment;
import it.smart21.android.fragments.TabCalendarFragment;
import it.smart21.android.fragments.TabCalendarUserNotLoggedFragment;
import it.smart21.android.fragments.TabPoiFragment;
import it.smart21.android.fragments.TabWeburlFragment;
import it.smart21.android.fragments.tab_chat.TabChatFragment;
import it.smart21.android.fragments.tab_chat.TabChatUserNotLoggedFragment;
import it.smart21.android.fragments.tab_menu.fragments.AbstractTabMenuFragment;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentsSearchByIdLoader;
import it.smart21.android.model.CustomNewDialogDelegate;
import it.smart21.android.model.NotificationsHasNewLoader;
import it.smart21.android.model.NotificationsLoaderDelegate;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.model.UsersSearchByUsernameLoader;
import it.smart21.android.utils.AppRater;
import it.smart21.android.utils.CustomDialogFragment;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.conversations.listeners.UnreadConversationsListener;
import org.chat21.android.core.exception.ChatRuntimeException;
import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;
import org.chat21.android.ui.ChatUI;


/**
 * A single instance listens to both tabs and pager so each can drive the other, and it receives
 * the callbacks from the content loader, the notification loader, the unread-chat counter and the
 * app-rating dialog.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, NotificationsLoaderDelegate, ContentLoaderDelegate, CustomNewDialogDelegate, UnreadConversationsListener {

    /**
     * Created in setViewPager; it must exist before setTabLayout, which builds the tabs from its
     * count, tags and icons.
     */
    CollectionPagerAdapter mCollectionPagerAdapter;

    private final static String TAG = "MainActivity";

    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    ViewPager mViewPager;

    /**
     * Icon put on the notifications tab when a poll reports new items; getItemPosition puts the
     * plain icon back once that tab is selected.
     */
    private int ic_notifications_has_new = R.drawable.ic_tab_notifications_has_new;

    GoogleCloudMessaging gcm;
    /**
     * Read from resources in registrationDeviceToGCM before any registration attempt.
     */
    String SENDER_ID;
    /**
     * Stored id from FUtils, where empty means not yet registered; registerInBackground overwrites
     * it from a worker thread.
     */
    String regId;
    /**
     * Overwritten only by a poll with no error, so a failed poll keeps the previous count and can
     * mark the tab again.
     */
    public int new_notifications = 0;

    public long timeLastRefreshListNotifications;

    /**
     * Created during field initialisation on the thread that builds the activity, so posted
     * runnables run on that thread's looper.
     */
    Handler mHandler = new Handler();

    /**
     * Each run starts one check and then posts itself again after the
     * search_interval_of_new_notifications delay. If that delay were 60000, checks would run at
     * resume and then once a minute until removeCallbacks breaks the chain.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            checkNewNotificationsPresence();
            mHandler.postDelayed(mHandlerTask, getResources().getInteger(R.integer.search_interval_of_new_notifications));
        }
    };

    void startRepeatingTask() {
        // Any pending post is removed first, so only one polling chain runs at a time.
        mHandler.removeCallbacks(mHandlerTask);
        // The first check runs at once instead of waiting one full interval.
        mHandlerTask.run();
    }

    void stopRepeatingTask() {
        // Removes only the pending post; a check already handed to a loader still reports to
        // notificationsLoaded.
        mHandler.removeCallbacks(mHandlerTask);
    }

    /**
     * Each poll uses a new loader. The activity is passed to it and implements
     * NotificationsLoaderDelegate, so the count comes back through notificationsLoaded.
     */
    private void checkNewNotificationsPresence() {
        Log.d(TAG, "==>> checkNewNotificationsPresence");
        NotificationsHasNewLoader loader = new NotificationsHasNewLoader(this, this);
        User userLogged = FUtils.getUserLogged(this);
        loader.setUserAsking(userLogged);
        loader.loadNotifications();
    }

    private void observeChatConversationsChange() {
        if (FUtils.isUserLogged(MyApplication.getInstance())) {
            String userLoggedId = FUtils.getUserLogged(MyApplication.getInstance()).getUsername();
        }
    }

    /**
     * After a notification scan is terminate, this method is called
     *
     * @param num_notifications
     * @param error_message
     */
    @Override
    public void notificationsLoaded(int num_notifications, String error_message) {
        Log.d(TAG, "notificationsLoaded");
        // When error_message is set the count is left unchanged, so the check below reuses the
        // last good value.
        if (error_message == null) {
            new_notifications = num_notifications;
        }
        Log.d(TAG, "num_notifications = " + num_notifications);

        // Only a positive count changes anything here: the icon is swapped and the notifications
        // tab is flagged for rebuilding. A count of zero does not restore the icon;
        // getItemPosition does that.
        if (new_notifications > 0) {
            changeIconNotificationsTab(ic_notifications_has_new);
            FUtils.setTabNotificationsUpdated(true, this);
        }
    }

    @Override
    public void onUnreadConversationCounted(int count, ChatRuntimeException e) {
        // Redraws the chat tab with the unread count as a badge and flags the chat page, so the
        // next refreshTabs rebuilds it.
        Log.i(TAG, "onUnreadConversationCounted == " + count);
        changeIconChatTab(R.drawable.ic_tab_chat, count);
        FUtils.setTabChatUpdated(true, this);
    }

    private void changeIconNotificationsTab(int icon) {
        int indexTabNotification = findIndexActionBarTabWithTag("TAB_NOTIFICATIONS");
        // -1 means tabs_tag has no notifications tab, and the icon update is then skipped.
        if (indexTabNotification != -1) {
            tabLayout.getTabAt(indexTabNotification).setIcon(icon);
        }
    }

    /**
     * Caps the badge text, for example 7 gives "7", while 99 and 150 both give "99+".
     */
    private static String formatBadgeNumber(int count) {
        String badge;

        if (count >= 99)
            badge = "99+";
        else
            badge = String.valueOf(count);

        return badge;
    }

    /**
     * The badge layout is inflated once and attached as the tab's custom view; later calls find it
     * and update it in place. If tabs_tag has no chat tab, nothing happens.
     */
    private void changeIconChatTab(int icon, int count) {
        int indexTabChat = findIndexActionBarTabWithTag("TAB_CHAT");
        if (indexTabChat != -1) {
            // icon for chattab

            TabLayout.Tab tab = tabLayout.getTabAt(indexTabChat);
            if (tab.getCustomView() != null) {
                // If tab already has custom view, get it
                View v = tab.getCustomView();
                initTabLayout(v, count, icon);
            } else {
                // Inflate a custom tab view and set it as the tab custom view
                View v = LayoutInflater.from(MainActivity.this).inflate(R.layout
                        .tab_with_badge, null);
                initTabLayout(v, count, icon);

                // Inflating with a null parent applies no layout params from the parent, so
                // wrap-content params are set before the view is attached.
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                        .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                tab.setCustomView(v);
            }
        }
    }

    /**
     * Expects a view holding badge_container, tab_badge and tab_icon. A count of 0 or less hides
     * the badge container; a count of 3 shows "3".
     */
    private void initTabLayout(View v, int count, int icon) {
        LinearLayout mTabBadgeContainer = (LinearLayout) v.findViewById(R.id.badge_container);
        TextView tabBadge = (TextView) v.findViewById(R.id.tab_badge);

        if (count > 0) {
            // Tab has unread contents
            tabBadge.setSelected(true);
            tabBadge.setText(formatBadgeNumber(count));
            mTabBadgeContainer.setVisibility(View.VISIBLE);
        } else {
            // Hide badge if no unread items
            mTabBadgeContainer.setVisibility(View.GONE);
        }

        ImageView tabIcon = (ImageView) v.findViewById(R.id.tab_icon);
        tabIcon.setImageResource(icon);
    }

    /**
     * Same lookup-then-set pattern as the notifications tab, for any tag; an unknown tag is
     * ignored.
     */
    private void changeIconTab(String tagTab, int icon) {
        int indexTab = findIndexActionBarTabWithTag(tagTab);
        if (indexTab != -1) {
            tabLayout.getTabAt(indexTab).setIcon(icon);
        }
    }

    /**
     * Linear scan that returns the first tab whose tag equals tabTag, or -1. It depends on every
     * tab carrying a tag, which setTabLayout gives each tab.
     */
    private int findIndexActionBarTabWithTag(String tabTag) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if (tabLayout.getTabAt(i).getTag().equals(tabTag)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main_compat);

        // Views are looked up before initViews uses them, and the pager and tabs exist before a
        // notification is handled.
        registerViews();
        initViews();

        registrationDeviceToGCM();
        // Runs after the tab screen is built, so a screen opened from a notification returns to
        // the tabs on back.
        fromNotificationClick();

        AppRater.app_launched(this);
    }

    /**
     * Binds the app bar, toolbar, tabs and pager from activity_main_compat; every later view call
     * expects these fields to be set.
     */
    private void registerViews() {
        appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.pager);
    }

    private void initViews() {
        setSupportActionBar(toolbar);

        // Order matters: setTabLayout reads the adapter's count, tags and icons, which
        // setViewPager creates.
        setViewPager();
        setTabLayout();
    }

    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * Polling restarts on each resume. refreshTabs lets the adapter act on flags set while the
     * screen was away, such as the home flag set before opening a content detail screen.
     */
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        startRepeatingTask();
        observeChatConversationsChange();
        refreshTabs();
    }

    protected void onStop() {
        Log.d(TAG, "onStop");

        // Polling stops in onStop rather than onPause, so it keeps running while the activity is
        // paused but still visible.
        stopRepeatingTask();
        super.onStop();
    }

    /**
     * Works only when the launching intent carries NotificationPresent set to true, with the
     * payload in the notification_bundle_extras bundle.
     */
    private void fromNotificationClick() {
        boolean notificationPresent = getIntent().getBooleanExtra("NotificationPresent", false);

        if (notificationPresent) {
            Bundle extras = getIntent().getBundleExtra("notification_bundle_extras");
            notificationAction(extras);

            // The extras are removed after use, so a later call with the same Intent object finds
            // no flag and does not repeat the action.
            getIntent().removeExtra("NotificationPresent");
            getIntent().removeExtra("notification_bundle_extras");
        }
    }

    /**
     * Gestisce il click su una notifica in base al suo tipo
     *
     * @param extras
     */
    private void notificationAction(Bundle extras) {
        Log.d(TAG, "Click su una notifica!");

        // Routes on the Type string. like_msg and alert open a content by RefId or contentId. uri
        // opens a web page or a content. alarm shows the event in a dialog. chat opens a
        // conversation. Any other type does nothing.
        String notification_type = extras.getString("Type");

        if (notification_type.equals("like_msg")) {
            String itemId = extras.getString("RefId");
            viewItemDetails(itemId);

        } else if (notification_type.equals("alert")) {
            String message = extras.getString("Message");
            String contentId = extras.getString("contentId");
            Log.i(TAG, "contentId == " + contentId);

            viewItemDetails(contentId);

        } else if (notification_type.equals("uri")) {
            String strUri = extras.getString("cURI");

            // The "http" prefix also matches https addresses; such links open in WebViewActivity.
            if (strUri.startsWith("http")) {
                showUrlNotification(strUri);
            } else if (strUri.startsWith("deal://")) {
                String itemId = strUri.replace("deal://", "");
                viewItemDetails(itemId);
            }

        } else if (notification_type.equals("alarm")) {
            Event event = (Event) extras.getSerializable("Event");
            showAlarmNotification(event);
        } else if (notification_type.equals("chat")) {
            String senderName = extras.getString("json");
            prepareChat(extras);
        }
    }

    /**
     * The sender's username is looked up to build the chat contact, and conversationID is passed
     * through to startChat.
     */
    private void prepareChat(Bundle extra) {
        String senderID = extra.getString("senderID");
        String recipientID = extra.getString("recipientID");
        String conversationID = extra.getString("conversationID");
        loadAndShowUserInfo(senderID, conversationID);
    }

    /**
     * Holds the most recently set up user lookup; each chat notification replaces it.
     */
    private UserServiceLoader loaderUser = null;

    private void loadAndShowUserInfo(String username, String conversationID) {
        initUserLoader(username, conversationID);
        loaderUser.loadUsers();
    }

    /**
     * Searches by username with page 0 and page size 1, so at most the first match is used. An
     * error is shown as a message, and an empty or null list opens nothing.
     */
    private void initUserLoader(String username, final String conversationID) {
        Log.d(TAG, "==>> initUserLoader");
        UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(this);
        loader.setUsername(username);
        loader.setStartPage(0);
        loader.setPageSize(1);
        UserLoaderDelegate userLoaderDelegate = new UserLoaderDelegate() {
            @Override
            public void usersLoaded(List<User> users, String error_message) {
                Log.d(TAG, "User info loaded!!!");

                if (error_message != null) {
                    FUtils.printMessage(MyApplication.getInstance(), error_message, 0);
                } else if (users != null && !users.isEmpty()) {
                    // recupero l'utente 2
                    IChatUser contact = getChatContact(users.get(0));
                    List<IChatUser> contacts = new ArrayList<IChatUser>();
                    contacts.add(contact);
                    startChat(contacts, conversationID);
                }
            }
        };
        // The delegate is set on the loader's DAO, which is where usersLoaded is called from.
        loader.getUserDAO().setDelegate(userLoaderDelegate);
        loaderUser = loader;
    }

    /**
     * The username becomes the chat id, so chat ids are expected to equal app usernames.
     */
    private IChatUser getChatContact(User user) {
        IChatUser contact = new ChatUser();
        contact.setId(user.getUsername());
        contact.setFullName(user.getFullName());
        contact.setProfilePictureUrl(user.getPhoto());
        contact.setEmail(user.getEmail());
        return contact;
    }

    /**
     * ChatManager is started with the current chat user before ChatUI opens the conversation with
     * the first contact. Any exception is logged and swallowed, so the chat simply does not open.
     */
    private void startChat(List<IChatUser> contacts, String conversationID) {
        try {
            new ChatManager.Configuration.Builder(conversationID);
            ChatManager.start(getApplicationContext(), FUtils.getCurrentChatUser(getApplicationContext()));
            ChatUI.getInstance().openConversationMessagesActivity(contacts.get(0));
        } catch (Exception e) {
            Log.e(TAG, "cannot start chat");
        }
    }

    /**
     * Requests a single content by id, with the user's location; the result comes back to
     * contentsLoaded because this activity is set as the DAO delegate.
     */
    private void viewItemDetails(String itemId) {
        User userLogged = FUtils.getUserLogged(this);
        Location currentLocation = FUtils.getCurrentLocation(this);

        // Create the instance for the loader
        ContentsSearchByIdLoader loader = new ContentsSearchByIdLoader(getApplicationContext());
        loader.setStartPage(0);
        loader.setPageSize(getResources().getInteger(R.integer.contentsList_page_size));
        loader.setContentId(itemId);
        loader.setUserAsking(userLogged);
        loader.setCurrentLocation(currentLocation);
        loader.getContentDAO().setDelegate(MainActivity.this);
        loader.loadContents();

        // Flags the home tab so the next refreshTabs, for example on resume, rebuilds the home
        // list.
        FUtils.setTabHomeUpdated(true, this);
    }

    @Override
    public void contentsLoaded(List<Content> products, String error_message) {
        Log.d(TAG, "productsLoaded");

        // A null list counts as zero items, so the branch below does not read from it.
        int num_products;
        if (products != null) {
            num_products = products.size();
        } else {
            num_products = 0;
        }

        // An error shows the content_not_found text. With no error and an empty list, nothing is
        // shown.
        if (error_message != null) {
            Log.d(TAG, error_message);
            FUtils.printMessage(this, getResources().getString(R.string.content_not_found), 0);
        } else if (num_products > 0) {
            Content content = products.get(0);

            // The detail screen class comes from MyApplication, and only the first loaded content
            // is passed to it, under the "Content" extra.
            MyApplication myapp = (MyApplication) getApplicationContext();

            Intent intent = new Intent(this, myapp.getContentDetailsActivityClass());
            intent.putExtra("Content", content);
            startActivity(intent);
        }
    }

    private void showAlertNotification(String message) {
        if (!message.isEmpty()) {
            // show message
            String title = getResources().getString(R.string.app_name);
            CustomDialogFragment myDialog = CustomDialogFragment.newInstance(title, message, "Ok", "Chiudi", false, true);
            myDialog.show(getSupportFragmentManager(), "Attenzione");
        }
    }

    private void showAlarmNotification(Event event) {
        // A null event shows no dialog; otherwise the event's description is the message.
        if (event != null) {
            // show message
            String title = getResources().getString(R.string.app_name);
            String message = event.getDescription();
            CustomDialogFragment myDialog = CustomDialogFragment.newInstance(title, message, "Ok", "Ok", false, true);
            myDialog.show(getSupportFragmentManager(), "Attenzione");
        }
    }

    /**
     * Opens the address in WebViewActivity and flags the home tab for rebuilding on return.
     */
    private void showUrlNotification(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("Url", url);
        startActivity(intent);

        FUtils.setTabHomeUpdated(true, this);
    }

    private void setViewPager() {
        Log.d(TAG, "setViewPager");
        mCollectionPagerAdapter = new CollectionPagerAdapter(getSupportFragmentManager());
        // Keeps two pages on each side of the current one alive, so nearby fragments are not
        // destroyed while swiping.
        mViewPager.setOffscreenPageLimit(2);

        // Listeners go both ways: picking a tab moves the pager, and swiping the pager selects the
        // tab.
        tabLayout.addOnTabSelectedListener(this);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setAdapter(mCollectionPagerAdapter);
    }

    /**
     * Adds one tab for each adapter page, in page order, so tab index and page index always match;
     * onTabSelected and onPageSelected rely on this.
     */
    private void setTabLayout() {
        // Create the tab icons and add those to the tab layout
        for (int i = 0; i < mCollectionPagerAdapter.getCount(); i++) {
            tabLayout.addTab(
                    tabLayout.newTab()
                            .setTag(mCollectionPagerAdapter.getPageTag(i))
                            .setIcon(mCollectionPagerAdapter.getPageIcon(i))
            );
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabReselected - Tab: " + tab.getTag());
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabReselected - Tab: " + tab.getTag());

        // Moves the pager first, so the refresh below runs getItemPosition with the new tab
        // already selected. This is how selecting the notifications, cart or calendar tab clears
        // its flag and rebuilds its page.
        mViewPager.setCurrentItem(tab.getPosition());

        refreshTabs();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        Log.d(TAG, "onTabUnselected - Tab: " + tab.getTag());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Fragment fragment = mCollectionPagerAdapter.getItem(position);
        // Keeps the tab in step with a swipe. Selecting a tab that is already selected calls
        // onTabReselected instead, so the two listeners do not loop.
        tabLayout.getTabAt(position).select();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * notifyDataSetChanged makes the adapter call getItemPosition for each live fragment; pages
     * that get POSITION_NONE are destroyed and rebuilt through getItem.
     */
    public void refreshTabs() {
        Log.d(TAG, "refreshTabs");
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * If the current tab is a web page that can go back, navigates back in it;
     * otherwise uses the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> list = fragmentManager.getFragments();
        // For a position whose fragment already exists, instantiateItem returns that fragment
        // instead of building a new one, so this is the page on screen.
        Fragment fragmentTab = (Fragment) mCollectionPagerAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());

        if (fragmentTab instanceof TabWeburlFragment) {
            boolean goback = ((TabWeburlFragment) fragmentTab).canGoBack();
            if (goback) {
                ((TabWeburlFragment) fragmentTab).goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // Anything but SUCCESS returns false. A recoverable problem shows the Play Services
        // dialog; any other problem also finishes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, FUtils.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * With no stored id, registration runs in the background, which saves the id and sends it.
     * With a stored id, that id is sent again on every create.
     */
    private void registrationDeviceToGCM() {

        SENDER_ID = getResources().getString(R.string.sender_id);

        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regId = FUtils.getRegistrationId(getApplicationContext());

            if (regId.isEmpty()) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        // Only reports whether an id exists at this point. A fresh background registration has not
        // finished yet, so it logs "missing" then.
        Log.d(TAG, "Registration ID " + (regId == null || regId.isEmpty() ? "missing" : "present"));
    }

    /**
     * The register call does network work, so it runs on a background thread. The new id and the
     * app version are saved to shared preferences, and the id is sent from that same thread. An
     * IOException becomes the message that onPostExecute logs on the main thread.
     */
    private void registerInBackground() {
        // We use AsyncTask to registering the device in background:
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";

                try {
                    // gcm is fetched here if it is still null, so this method also works when
                    // called without registrationDeviceToGCM having set it.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }

                    // Registering the current device and got the registration ID:
                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered";

                    // Store the registration ID and app version, then send the ID to the backend:
                    FUtils.setStringInSharedPreferences("registration_id", regId, getApplicationContext());
                    int appVersion = FUtils.getAppVersion(getApplicationContext());
                    FUtils.setIntInSharedPreferences("appVersion", appVersion, getApplicationContext());
                    sendRegistrationIdToBackend();
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.d(TAG, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Registers the device on the backend.
     */
    private void sendRegistrationIdToBackend() {
        FUtils.registerDevice(this);
    }

    @Override
    public void dialogOk() {
        Log.d(TAG, "dialogOk");
        try {
            // Opens this package's store page through the market scheme. If no app can handle it,
            // the exception is caught and the don't-show-again flag is left unset, so the prompt
            // can appear again.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            hideAppRateDialog(true);
        } catch (Exception e) {
            Log.d(TAG, "Error open market for rate!");
        }
    }

    @Override
    public void dialogCancel() {
        Log.d(TAG, "dialogCancel");
        // Declining also sets the flag, so the prompt will not return.
        hideAppRateDialog(true);
    }

    @Override
    public void dialogNeutral() {
        // Leaves the preference untouched.
        Log.d(TAG, "dialogNeutral");
    }

    private void hideAppRateDialog(boolean val) {
        // Mode 0 is a private preferences file. The apprater file and its dontshowagain key are
        // the names this method writes; commit writes synchronously.
        final SharedPreferences prefs = this.getSharedPreferences("apprater", 0);
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("dontshowagain", val);
            editor.commit();
        }
    }

    public AppBarLayout getAppBarLayout() {
        return appBarLayout;
    }

    /**
     * An inner class, so it can use the activity's resources, tabLayout and application context.
     * Page order comes entirely from the tabs_tag array.
     */
    public class CollectionPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fixed when the adapter is built; changing the resource array later does not change the
         * page count.
         */
        int NUM_TABS;

        /**
         * Maps each tag to its tab icon, with TAB_POI and TAB_LIST_SHOP sharing one. getPageIcon
         * unboxes the looked-up value, so every tag in tabs_tag needs an entry here.
         */
        Map<String, Integer> tabsMap = new HashMap<>();

        private void initTabsMap() {
            tabsMap.put("TAB_HOME", R.drawable.ic_tab_home);
            tabsMap.put("TAB_SEARCH", R.drawable.ic_tab_search);
            tabsMap.put("TAB_ADD", R.drawable.ic_tab_add);
            tabsMap.put("TAB_CART", R.drawable.ic_tab_cart);
            tabsMap.put("TAB_POI", R.drawable.ic_tab_poi);
            tabsMap.put("TAB_LIST_SHOP", R.drawable.ic_tab_poi);
            tabsMap.put("TAB_WEBURL", R.drawable.ic_tab_weburl);
            tabsMap.put("TAB_CALENDAR", R.drawable.ic_tab_calendar);
            tabsMap.put("TAB_NOTIFICATIONS", R.drawable.ic_tab_notifications);
            tabsMap.put("TAB_CHAT", R.drawable.ic_tab_chat);
            tabsMap.put("TAB_MENU_APPLICATION", R.drawable.ic_tab_more);

            NUM_TABS = getResources().getStringArray(R.array.tabs_tag).length;
        }

        public CollectionPagerAdapter(FragmentManager fm) {
            super(fm);
            initTabsMap();
        }

        /**
         * Builds a new fragment for the page's tag each time it is called; a tag matching no
         * branch leaves fragment null. Several tabs use classes set in MyApplication, created by
         * reflection, which needs a public no-argument constructor. Reflection errors are printed
         * and leave fragment null, except for TAB_SEARCH, which throws.
         */
        @Override
        public Fragment getItem(int i) {
            Log.d(TAG, "getItem: " + i);

            Fragment fragment = null;
            // getPageTag(int i) returns a tag as CharSequence
            String tabTag = getPageTag(i).toString();
            if (tabTag.equals("TAB_HOME")) {

                // create custom Fragment class
                Class<? extends ListFragment> myClass = ((MyApplication) getApplicationContext()).getContentsListFragmentClass();
                LoaderParams loaderParams = ((MyApplication) getApplicationContext()).getTimelineLoaderParams();

                try {
                    // create instance of fragment  from custom class
                    fragment = (ContentsListFragment) myClass.newInstance();
                    // pass param to fragment instance
                    ((ContentsListFragment) fragment).setLoaderParams(loaderParams);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            } else if (tabTag.equals("TAB_SEARCH")) {

                MyApplication myapp = (MyApplication) getApplicationContext();

                Class<? extends ListFragment> searchByCategoryFragmentClass = myapp.getSearchByCategoryFragmentClass();

                try {
                    // getConstructor needs a public no-argument constructor. Any failure is
                    // rethrown as RuntimeException, which stops page creation.
                    Constructor<? extends ListFragment> constructor = searchByCategoryFragmentClass.getConstructor();
                    fragment = constructor.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

            } else if (tabTag.equals("TAB_ADD")) {
                fragment = new SelectCategoryWizardFragment();
            } else if (tabTag.equals("TAB_CART")) {
                // The login check runs only when the page is built; switching between the cart and
                // the login prompt happens only when getItemPosition returns POSITION_NONE for it.
                if (FUtils.isUserLogged(getBaseContext()))
                    fragment = new CartFragment();
                else
                    fragment = new CartUserNotLoggedFragment();
            } else if (tabTag.equals("TAB_POI")) {
                fragment = new TabPoiFragment();
            } else if (tabTag.equals("TAB_LIST_SHOP")) {
                // This page is also a ContentsListFragment, so getItemPosition handles it with the
                // home flag.
                fragment = new ContentsListFragment();
                LoaderParams loaderParams = ((MyApplication) getApplicationContext()).getShopsLoaderParams();
                ((ContentsListFragment) fragment).setLoaderParams(loaderParams);
            } else if (tabTag.equals("TAB_NOTIFICATIONS")) {

                // As with the cart, the logged-in choice is fixed until the page is rebuilt.
                if (FUtils.isUserLogged(getBaseContext())) {
                    try {
                        Class<? extends Fragment> notificationListFragmentClass = MyApplication.getInstance().getNotificationListFragmentClass();
                        fragment = notificationListFragmentClass.newInstance();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } else
                    fragment = new NotificationsListUserNotLoggedFragment();

            } else if (tabTag.equals("TAB_CHAT")) {
                // The logged-in and logged-out chat fragment classes both come from MyApplication,
                // so each can be replaced without changing this adapter.
                if (FUtils.isUserLogged(getBaseContext()))
                    try {
                        Class<? extends Fragment> tabChatFragmentClass = MyApplication.getInstance().getTabChatFragmentClass();
                        fragment = tabChatFragmentClass.newInstance();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                else
                    try {
                        Class<? extends Fragment> tabChatUserNotLoggedFragmentClass = MyApplication.getInstance().getTabChatUserNotLoggedFragmentClass();
                        fragment = tabChatUserNotLoggedFragmentClass.newInstance();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
            } else if (tabTag.equals("TAB_WEBURL")) {
                fragment = new TabWeburlFragment();
            } else if (tabTag.equals("TAB_CALENDAR")) {
                if (FUtils.isUserLogged(getBaseContext()))
                    fragment = new TabCalendarFragment();
                else
                    fragment = new TabCalendarUserNotLoggedFragment();
            } else if (tabTag.equals("TAB_MENU_APPLICATION")) {

                try {
                    MyApplication application = (MyApplication) getApplicationContext();
                    Class<? extends AbstractTabMenuFragment> menuApplicationFragmentClass = application.getMenuFragmentClass();
                    fragment = menuApplicationFragmentClass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_TABS;
        }

        /**
         * Reads the resource array on every call; position must be below its length or the array
         * access throws.
         */
        public CharSequence getPageTag(int position) {

            String[] tabs_tag = getResources().getStringArray(R.array.tabs_tag);

            return tabs_tag[position];
        }

        public int getPageIcon(int position) {
            String[] tabs_tag = getResources().getStringArray(R.array.tabs_tag);

            String tag = tabs_tag[position];
            // Unboxing the map value throws NullPointerException for a tag that has no icon entry.
            return tabsMap.get(tag);
        }

        @Override
        public int getItemPosition(Object object) {
            Log.d(TAG, "getItemPosition");

            // Assumes a tab is selected, since the selected tab's tag is read right away.
            int selectedTabIndex = tabLayout.getSelectedTabPosition();
            Log.i(TAG, "selectedTabIndex == " + selectedTabIndex);

            TabLayout.Tab mSelectedTab = tabLayout.getTabAt(selectedTabIndex);

            String selectedTab = mSelectedTab.getTag().toString();

            // Each flag is read and then cleared, so one flag rebuilds at most one fragment. With
            // both TAB_HOME and TAB_LIST_SHOP present, only the first ContentsListFragment checked
            // is rebuilt; the other returns the default unchanged position.
            if (object instanceof ContentsListFragment) {
                if (FUtils.isTabHomeUpdated(getBaseContext())) {
                    // la tab home è stata aggiornata: forzo la creazione del fragment
                    FUtils.setTabHomeUpdated(false, getBaseContext());
                    return POSITION_NONE;
                } else {
                    return super.getItemPosition(object);
                }

            } else if (object instanceof SearchByCategoryFastScrollFragment) {
                // Search, add, chat and menu pages are rebuilt on the first refresh after their
                // flag is set, whichever tab is selected.
                if (FUtils.isTabSearchUpdated(getBaseContext())) {
                    FUtils.setTabSearchUpdated(false, getBaseContext());
                    return POSITION_NONE;
                } else {
                    return super.getItemPosition(object);
                }
            } else if (object instanceof SelectCategoryWizardFragment) {
                if (FUtils.isTabAddUpdated(getBaseContext())) {
                    FUtils.setTabAddUpdated(false, getBaseContext());
                    return POSITION_NONE;
                } else {
                    return super.getItemPosition(object);
                }
            } else if (object instanceof ContentsListFragment) {
                return super.getItemPosition(object);
            } else if (object instanceof TabPoiFragment) {
                return super.getItemPosition(object);
            } else if (object instanceof NotificationsListFragment || object instanceof NotificationsListUserNotLoggedFragment) {

                // The plain notifications icon comes back on every refresh while the notifications
                // tab is selected, whether or not the flag is set.
                if (selectedTab.equals("TAB_NOTIFICATIONS")) {
                    // quando utente clicca sulla tab notifiche
                    // rimetto l'icona originale notifiche
                    changeIconNotificationsTab(R.drawable.ic_tab_notifications);
                }

                // The rebuild waits until the notifications tab is selected, and the flag stays
                // set until then, so selecting that tab later still rebuilds the page.
                if (FUtils.isTabNotificationsUpdated(getBaseContext())) {
                    if (selectedTab.equals("TAB_NOTIFICATIONS")) {
                        // segnalo che il controllo è stato eseguito
                        FUtils.setTabNotificationsUpdated(false, getBaseContext());
                        return POSITION_NONE;
                    } else {
                        return super.getItemPosition(object);
                    }
                } else {
                    return super.getItemPosition(object);
                }


            } else if (object instanceof TabChatFragment || object instanceof TabChatUserNotLoggedFragment) {
                if (FUtils.isTabChatUpdated(getBaseContext())) {
                    // segnalo che il controllo è stato eseguito
                    FUtils.setTabChatUpdated(false, getBaseContext());
                    return POSITION_NONE;
                } else {
                    return super.getItemPosition(object);
                }
            } else if (object instanceof CartFragment || object instanceof CartUserNotLoggedFragment) {

                // The cart uses two flags. CartUpdated controls the has-new icon, shown while
                // another tab is selected and cleared on selecting the cart. TabCartUpdated
                // controls the rebuild, which happens only while the cart tab is selected.
                if (selectedTab.equals("TAB_CART")) {
                    // quando utente clicca sulla tab carrello
                    // rimetto l'icona originale del carrello
                    changeIconTab("TAB_CART", R.drawable.ic_tab_cart);
                    // segnalo che il controllo dei nuovi messaggi è stato eseguito
                    FUtils.setCartUpdated(false, getApplicationContext());
                } else {
                    if (FUtils.isCartUpdated(getBaseContext())) {
                        changeIconTab("TAB_CART", R.drawable.ic_tab_cart_has_new);
                    }
                }

                if (FUtils.isTabCartUpdated(getBaseContext())) {
                    if (selectedTab.equals("TAB_CART")) {
                        // segnalo che la tab è stata aggiornata
                        FUtils.setTabCartUpdated(false, getBaseContext());
                        return POSITION_NONE;
                    } else {
                        return super.getItemPosition(object);
                    }
                } else {
                    return super.getItemPosition(object);
                }
            } else if (object instanceof TabCalendarFragment || object instanceof TabCalendarUserNotLoggedFragment) {

                // Like notifications, the calendar page is rebuilt only when its flag is set and
                // the calendar tab is selected.
                if (FUtils.isTabCalendarUpdated(getBaseContext())) {
                    if (selectedTab.equals("TAB_CALENDAR")) {
                        // segnalo che la tab è stata aggiornata
                        FUtils.setTabCalendarUpdated(false, getBaseContext());
                        return POSITION_NONE;
                    } else {
                        return super.getItemPosition(object);
                    }
                } else {
                    return super.getItemPosition(object);
                }
            } else if (object instanceof AbstractTabMenuFragment) {
                if (FUtils.isTabMenuApplicationUpdated(getBaseContext())) {
                    FUtils.setTabMenuApplicationUpdated(false, getBaseContext());
                    return POSITION_NONE;
                } else {
                    return super.getItemPosition(object);
                }
            }
            // Types with no branch get the default position, so they stay in place and are never
            // rebuilt by a refresh.
            return super.getItemPosition(object);
        }
    }

}
