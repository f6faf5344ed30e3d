/*
 * A chat tab that shows its chat UI only when the stored email or SMS verification flag is set.
 * Otherwise it inflates a "not verified" layout and does nothing more. In the chat case it shows a
 * progress bar and starts the chat library for the current user, then registers that user as a
 * contact. On success it places the conversation list inside tabChatLayout. It also inflates the
 * chat menu, hides its search item and handles that item by opening SearchActivity.
 */
package it.smart21.android.gootta.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.smart21.android.activities.SearchActivity;
import it.smart21.android.fragments.tab_chat.TabChatFragment;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.contacts.listeners.OnContactCreatedCallback;
import org.chat21.android.core.exception.ChatRuntimeException;
import org.chat21.android.core.users.models.IChatUser;
import org.chat21.android.ui.ChatUI;

public class GoottaTabChatFragment extends TabChatFragment {

    private static final String TAG = TabChatFragment.class.getName();

    private static final int PAGE_SIZE = 1000;

    private View rootView;
    private int page = 0;
    private ProgressBar mProgressBar;

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        boolean isEmailVerified = Utils.readEmailVerificationFromStorage(MyApp.getInstance());
        boolean isPhoneVerified = Utils.readSMSVerificationFromStorage(MyApp.getInstance());

        // One verified channel is enough. For example, email false with phone true still opens the
        // chat layout.
        if (isEmailVerified == false && isPhoneVerified == false) {
            initEmailNotVerifiedLayout(inflater, container);
        } else {
            initChatLayout(inflater, container);
        }

        setHasOptionsMenu(true); // abilita menu per il fragment

        // rootView is whichever layout the branch above inflated.
        return rootView;
    }

    /**
     * Recreating the activity runs onCreateView again, which re-reads both verification flags.
     */
    public void reload() {
        getActivity().recreate();
    }

    private void initChatLayout(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.tab_chat_fragment, container, false);
        registerViews();
        initViews();
        // The page argument is passed through, but the chat is started the same way whatever its
        // value.
        getContacts(page);
    }

    private void initEmailNotVerifiedLayout(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.tab_chat_fragment_email_not_verified, container, false);
    }

    private void registerViews() {
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
    }

    private void initViews() {
        // Stays visible until the contact is created or the chat fails to start.
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void getContacts(final int page) {
        startChat21();
    }

    private void startChat21() {
        try {
            // Starts the chat for the current user, then registers that user as a contact. The
            // conversation list opens only if that step succeeds. On any failure it is logged, the
            // progress bar is hidden and a message is shown.
            IChatUser currentUser = FUtils.getCurrentChatUser(MyApplication.getInstance());
            // ChatManager.start must come before ChatManager.getInstance() so that the instance
            // used on the next line exists for this user.
            ChatManager.start(getContext(),getString(R.string.app_name), currentUser);
            // The contact is created from the current user's own id, email, name and picture, with
            // an empty string in the fourth argument.
            ChatManager.getInstance().createContactFor(currentUser.getId(), currentUser.getEmail(), currentUser.getFullName(), "",
                    currentUser.getProfilePictureUrl(), new OnContactCreatedCallback() {
                @Override
                public void onContactCreatedSuccess(ChatRuntimeException e) {
                    if (e == null) {
                        Log.i(TAG, "chat has been initialized with success");
                        // The conversation list is added with the child fragment manager, so it
                        // lives inside this fragment's tabChatLayout container.
                        ChatUI.getInstance().openConversationsListFragment(getChildFragmentManager(), R.id.tabChatLayout);
                        mProgressBar.setVisibility(View.GONE);
                    } else {

                        Log.e(TAG, "onContactCreatedSuccess:ERROR-> " + e.getMessage());
                        Log.e(TAG, "contacts user is null");
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(MyApp.getInstance(), R.string.message_generic_exception, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "cannot start chat", e);
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), R.string.message_generic_exception, Toast.LENGTH_SHORT).show();
        }
    }

    // ====
    // MENU
    // ================
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { // Android only call this method once (the first time an Activity containing a fragment creates its menu)

        inflater.inflate(R.menu.menu_chat, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionMenu:::REMOVE SEARCH_MENU_icon");

        // remove specific item
        if(menu.findItem(R.id.actionbar_search) != null) {
            // The search item is hidden every time the menu is prepared, so it does not show in
            // this tab even though menu_chat defines it.
            menu.findItem(R.id.actionbar_search).setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemHandled = false;

        // azione da intraprendere in base all'id dell'item selezionato
        if (item.getItemId() == R.id.actionbar_search) {
            searchAction();
            isItemHandled = true;
        } else {
            // Any item other than search is passed to TabChatFragment, and its return value says
            // whether the item was handled.
            isItemHandled = super.onOptionsItemSelected(item);
        }
        return isItemHandled;
    }

    private void searchAction(){
        // The application context is used to build the intent, and the activity is launched
        // through this fragment.
        Intent intent = new Intent(MyApp.getInstance(), SearchActivity.class);
        startActivity(intent);
    }

}
