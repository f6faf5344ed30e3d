/*
 * Shows a banner with two buttons that open the ask wizard or the add-item screen, but only when
 * the SMS phone check stored on the device has passed; otherwise a dialog explains why. When the
 * add-item screen returns OK with data, the published content becomes a Subscription that is sent
 * to the notification service. Its HTTP callback hands the response to a JSON parser task, and the
 * subscriber list that task returns is joined and sent as a single push alert. When the ask wizard
 * returns OK, the support account is looked up by username and a chat with it is started. The
 * contentId field links the result handler to the later push-building step.
 */
package it.smart21.android.gootta.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.smart21.android.activities.AddItemActivity;
import it.smart21.android.activities.SearchActivity;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.service_notification.models.Subscription;
import it.smart21.android.gootta.service_notification.service.I_ServiceNotification;
import it.smart21.android.gootta.service_notification.service.OnHttpGETListener;
import it.smart21.android.gootta.service_notification.task.OnJSONParsedCallback;
import it.smart21.android.gootta.service_notification.task.PublishJSONParserTask;
import it.smart21.android.gootta.service_notification.utils.StringUtils;
import it.smart21.android.gootta.utils.Constants;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.gootta.wizard_ask.WizardAskStepCategoriesListActivity;
import it.smart21.android.model.Content;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.model.UsersSearchByUsernameLoader;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;
import java.util.List;

import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple {@link Fragment} subclass.
 */
public class TabBannerFragment extends ListFragment {

    private static final String TAG = TabBannerFragment.class.getName();

    private ImageView mBanner;

    private TextView mWizardAskBtn;
    private TextView mWizardGiveBtn;

    // addItem request type
    private final static String TYPE_AD = "annuncio";
    /**
     * Passed to getPhoneNotConfirmedDialog to pick its message: TYPE_AD comes from the give button
     * and TYPE_REQUEST from the ask button.
     */
    private final static String TYPE_REQUEST = "richiesta";

    /**
     * Id of the most recently published content, set in onActivityResult and read by
     * createPushObject only later, when the subscriber callback fires.
     */
    private String contentId;

    // user loader
    private UserServiceLoader loaderUser = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_banner, container, false);

        // The fields must be set here first, because initViews and initListeners read them.
        registerViews(rootView);

        initViews();

        initListeners();

        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // called.
        setHasOptionsMenu(true);

        return rootView;
    }

    private void registerViews(View rootView) {
        Log.i(TAG, "registerViews");
        mBanner = (ImageView) rootView.findViewById(R.id.viewBanner);
        mWizardAskBtn = (TextView) rootView.findViewById(R.id.btn_ask);
        mWizardGiveBtn = (TextView) rootView.findViewById(R.id.btn_give);
    }

    private void initViews() {
        Drawable placeholder = getResources().getDrawable(R.drawable.banner);

        // The local banner drawable is used as the placeholder, center-cropped into mBanner.
        Glide.with(getActivity())
                .load("")
                .placeholder(placeholder)
                .centerCrop()
                .into(mBanner);
    }

    private void initListeners() {
        Log.i(TAG, "initListeners");
        mWizardAskBtn.setOnClickListener(onWizardAskClickListener);
        mWizardGiveBtn.setOnClickListener(onWizardGiveClickListener);
    }

    private View.OnClickListener onWizardAskClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onWizardAskClickListener");

            // The button is disabled only while this handler runs and is enabled again at its end,
            // after the wizard has started or the dialog has been shown.
            mWizardAskBtn.setEnabled(false);

            // The flag is read from storage on every click, so a verification done elsewhere
            // applies without recreating this fragment.
            boolean isPhoneVerified = Utils.readSMSVerificationFromStorage(MyApp.getInstance());

            if (isPhoneVerified) {
                // Replaces any temporary Content held by MyApp with a new empty one before the
                // wizard opens.
                Content tempContent = new Content();
                MyApp myapp = (MyApp) getActivity().getApplicationContext();
                myapp.setTempContent(tempContent);
                Intent intent = new Intent(getActivity().getApplicationContext(), WizardAskStepCategoriesListActivity.class);
                // Started for result so that onActivityResult can react to REQUEST_CODE_ASK with
                // RESULT_OK by opening the support chat.
                startActivityForResult(intent, Constants.REQUEST_CODE_ASK);
            } else {
                getPhoneNotConfirmedDialog(TabBannerFragment.TYPE_REQUEST);
            }

            mWizardAskBtn.setEnabled(true);

        }
    };

    private View.OnClickListener onWizardGiveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onWizardGiveClickListener");

            mWizardGiveBtn.setEnabled(false);

            boolean isPhoneVerified = Utils.readSMSVerificationFromStorage(MyApp.getInstance());

            if (isPhoneVerified) {
                Intent intent = new Intent(getActivity(), AddItemActivity.class);
                // An OK result for ADD_A_NEW_ITEM_REQUEST starts the subscription publish in
                // onActivityResult.
                startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
            } else {
                getPhoneNotConfirmedDialog(TabBannerFragment.TYPE_AD);
            }

            mWizardGiveBtn.setEnabled(true);
        }
    };

    /**
     * Builds and shows the dialog in one step, and the callers ignore the returned dialog. A type
     * that matches neither constant keeps the single-space message, and the only button just
     * dismisses the dialog.
     */
    private AlertDialog getPhoneNotConfirmedDialog(final String type) {
        String message = " ";
        if (type.compareTo(TYPE_AD) == 0) {
            message = getString(R.string.phone_not_verified_dialog_ad_message);
        } else if ((type.compareTo(TYPE_REQUEST) == 0)) {
            message = getString(R.string.phone_not_verified_dialog_request_message);
        }

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.phone_not_verified_dialog_title))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                .show();

        return alertDialog;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_banner, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionMenu:::REMOVE ARCHIVED_chat_MENU_icon");
        // The archived item may be missing from this menu, so it is hidden only when it is found.
        if (menu.findItem(R.id.action_archived) != null)
            menu.findItem(R.id.action_archived).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Only the search action is handled here; every other item goes to the superclass, and its
        // return value is passed on.
        if (item.getItemId() == R.id.actionbar_search) {
            this.searchAction();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private void searchAction() {
        Intent intent = new Intent(MyApp.getInstance(), SearchActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // An OK add-item result with null data is ignored. Otherwise the extras named Content and
        // ContentId are read, and the id is kept in the field for the push that is built later.
        if (requestCode == FUtils.ADD_A_NEW_ITEM_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "RESULT_OK");
            if (data != null) {
                Content publishedContent = (Content) data.getSerializableExtra("Content");
                String publishedContentId = data.getStringExtra("ContentId");
                contentId = publishedContentId;

                Log.i(TAG, "publishedContentId == " + publishedContentId);
                Log.i(TAG, "publishedContent == " + publishedContent.toString());

                // Builds a subscription located at the content's position and registers it with
                // the notification service; the reply arrives in onContentInsertCallback.
                Subscription subscription = createSubscription(publishedContent, publishedContentId);
                Log.i(TAG, "subscription == " + subscription.toString());

                MyApp.getInstance().getServiceNotification().publish(onContentInsertCallback, subscription);
            }
        }

        // After the ask wizard finishes OK, the support account id from resources is looked up and
        // a chat with that account is opened.
        if (requestCode == Constants.REQUEST_CODE_ASK && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "RESULT_OK");
            // add support user to chat
            loadAndShowUserInfo(getResources().getString(R.string.chat_support_account_id));
        }
    }

    private OnHttpGETListener onContentInsertCallback = new OnHttpGETListener() {

        @Override
        public void onHttpGETDone(String response, int type) {
            Log.i(TAG, "onContentInsertCallback");
            // Only a response of type 30 that is a valid string is parsed; anything else is
            // dropped without a message. PublishJSONParserTask reports its result to
            // onSubscribersParsed.
            if (type == 30 && FUtils.isValidString(response)) {
                Log.i(TAG, "response == " + response);
                new PublishJSONParserTask(MyApp.getInstance(), onSubscribersParsed).execute(response);
            }
        }
    };

    private OnJSONParsedCallback<List<String>> onSubscribersParsed = new OnJSONParsedCallback<List<String>>() {

        @Override
        public void onJSONParsed(List<String> data) {
            // An empty list sends no push. For example, u1 and u2 build "u1,u2," and the trailing
            // comma is then removed to give "u1,u2", which becomes the push's "to" value.
            if (data.size() > 0) {
                String subscribers = "";
                for (String subscriber : data) {
                    Log.i(TAG, "subscriber == " + subscriber);
                    subscribers += subscriber + ",";
                }
                subscribers = StringUtils.removeLastChar(subscribers, ',');
                Log.i(TAG, "subscribers == " + subscribers);

                JSONArray pushObject = createPushObject(subscribers);
                sendPush(pushObject);
            }
        }
    };

    /**
     * Builds a one-element JSONArray that holds a single push object. Each put is wrapped on its
     * own, so a failure on one key is logged and the remaining keys are still added.
     */
    private JSONArray createPushObject(String to) {
        JSONArray jsonArray = new JSONArray();
        JSONObject json = new JSONObject();

        try {
            // add tenant
            json.put("tenant", getString(R.string.tenant));
        } catch (JSONException err) {
            Log.e(TAG, "cannot add tenant. " + err.getMessage());
        }

        try {
            // add authorization
            json.put("auth", "Basic " + MyApp.getInstance().getUserLogged().getBasicAuth());
        } catch (JSONException err) {
            Log.e(TAG, "cannot add tenant. " + err.getMessage());
        }

        try {
            // add type
            json.put("type", "alert");
        } catch (JSONException err) {
            Log.e(TAG, "cannot add type. " + err.getMessage());
        }

        try {
            // add to
            json.put("to", to);
        } catch (JSONException err) {
            Log.e(TAG, "cannot add to. " + err.getMessage());
        }

        try {
            // add message
            json.put("message", "Nuova donazione da " + getString(R.string.app_name));
        } catch (JSONException err) {
            Log.e(TAG, "cannot add message. " + err.getMessage());
        }

        try {
            // add historyvisible
            json.put("historyvisible", false);
        } catch (JSONException err) {
            Log.e(TAG, "cannot add historyvisible. " + err.getMessage());
        }

        try {
            // add content id
            json.put("contentId", contentId);
        } catch (JSONException err) {
            Log.e(TAG, "cannot add contentId. " + err.getMessage());
        }

        // the push object carries the user's credentials, so it is not logged
        Log.i(TAG, "json created for == " + to);
        jsonArray.put(json);
        Log.i(TAG, "jsonArray size == " + jsonArray.length());

        return jsonArray;
    }

    private void sendPush(JSONArray pushObject) {
        // The reply is handled by onPushSentCallback, which only logs it.
        MyApp.getInstance().getServiceNotification().sendPush(MyApp.getInstance(), onPushSentCallback, pushObject);
    }

    private OnHttpGETListener onPushSentCallback = new OnHttpGETListener() {

        @Override
        public void onHttpGETDone(String response, int requestCode) {
            // Only responses tagged with SEND_PUSH_CODE are logged; all others are ignored.
            if (requestCode == I_ServiceNotification.SEND_PUSH_CODE) {
                Log.i(TAG, "response == " + response);
            }
        }
    };

    /**
     * Builds the subscription from the logged user's username, the shop's coordinates parsed from
     * strings as floats, a radius from an integer resource, and a channel made as
     * categoryId/contentId; for example, category 7 with content abc gives "7/abc".
     * Float.parseFloat throws if a coordinate is not numeric.
     */
    private Subscription createSubscription(Content publishedContent, String contentId) {
        Subscription subscription = new Subscription(MyApp.getInstance());
        subscription.setAppId(getString(R.string.app_name));
        // Logged User username
        subscription.setSubscriber(FUtils.getUserLogged(MyApp.getInstance()).getUsername());
        // Content position coordinates
        subscription.setLat(Float.parseFloat(publishedContent.getShopObject().getLat()));
        subscription.setLon(Float.parseFloat(publishedContent.getShopObject().getLon()));
        subscription.setRadius(getResources().getInteger(R.integer.default_content_request_radius));
        subscription.setChannel(publishedContent.getCategoryObject().getId() + "/" + contentId);

        return subscription;
    }

    /**
     * Each call creates a new loader, replaces loaderUser and starts loading; the results arrive
     * in the delegate set in initUserLoader.
     */
    private void loadAndShowUserInfo(String userDetailToLoad) {
        initUserLoader(userDetailToLoad);
        // load users
        loaderUser.loadUsers();
    }

    private void initUserLoader(String userDetailToLoad) {
        Log.d(TAG, "==>> initUserLoader");
        UserLoaderDelegate userLoaderDelegate = new UserLoaderDelegate() {
            @Override
            public void usersLoaded(List<User> users, String message) {
                Log.d(TAG, "User info loaded!!!");
                // A non-null message is shown to the user and no chat starts. Otherwise, the first
                // user in the list becomes the only chat contact, with the username used as both
                // its id and its full name.
                if (message != null) {
                    FUtils.printMessage(getContext(), message, 0);
                } else {
                    if (users != null) {
                        // create user info
                        User retrievedUser = users.get(0);
                        IChatUser contact = new ChatUser();
                        contact.setId(retrievedUser.getUsername());
                        contact.setFullName(retrievedUser.getUsername());
                        contact.setEmail(retrievedUser.getEmail());
                        contact.setProfilePictureUrl(retrievedUser.getPhoto());
                        List<IChatUser> contacts = new ArrayList<>();
                        contacts.add(contact);
                        // start new chat with support
                        startChat(contacts);
                    }
                }
            }
        };

        UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(getContext());
        loader.setUsername(userDetailToLoad);
        // since you searched for a single username, you want the only user with that username
        loader.setStartPage(0);
        loader.setPageSize(1);
        // The delegate is set on the loader's DAO before loadUsers runs, so it is in place when
        // the results arrive.
        loader.getUserDAO().setDelegate(userLoaderDelegate);
        this.loaderUser = loader;
    }

    /**
     * Takes the current chat user from the application and opens the support chat with the given
     * contacts.
     */
    private void startChat(List<IChatUser> contacts) {
        IChatUser currentUser = FUtils.getCurrentChatUser(getActivity().getApplication());
        FUtils.startChatWithSupport(getActivity().getApplication(), currentUser, contacts);
    }
}
