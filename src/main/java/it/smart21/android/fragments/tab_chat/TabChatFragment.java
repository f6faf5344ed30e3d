/*
 * Shows a progress bar while the chat tab is set up, then places the chat library's conversations
 * list inside this fragment. onCreateView inflates the layout, looks up and shows the progress
 * bar, and then calls getContacts. getContacts builds a contact list without the current user and
 * passes it to startChat. startChat opens the conversations list in R.id.container through the
 * child fragment manager, and logs any exception instead of rethrowing it.
 */
package it.smart21.android.fragments.tab_chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.chat21.android.core.contacts.synchronizers.ContactsSynchronizer;
import org.chat21.android.core.users.models.IChatUser;
import org.chat21.android.ui.ChatUI;

public class TabChatFragment extends Fragment {

    private static final String TAG = TabChatFragment.class.getName();
    private static final int PAGE_SIZE = 1000;

    private View rootView;
    private ProgressBar mProgressBar;

    private int page = 0;

    public TabChatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.tab_chat_fragment, container, false);

        registerViews();
        initViews();

        // This runs synchronously inside onCreateView, so the conversations fragment is requested
        // before the root view is returned.
        getContacts(page);

        return rootView;
    }

    private void registerViews() {
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
    }

    private void initViews() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void getContacts(int page) {
        ContactsSynchronizer contactsSynchronizer = null;
        List<IChatUser> contacts = contactsSynchronizer != null
                ? contactsSynchronizer.getContacts() : new ArrayList<IChatUser>();

        // removes current user from contacts
        IChatUser currentUser = FUtils.getCurrentChatUser(MyApplication.getInstance());
        // The match relies on IChatUser equality, and remove(Object) drops only the first matching
        // entry.
        if (contacts.contains(currentUser)) {
            contacts.remove(currentUser);
        }

        startChat(contacts);
    }

    private void startChat(List<IChatUser> contacts) {
        try {
            IChatUser currentUser = FUtils.getCurrentChatUser(MyApplication.getInstance());

            // The child fragment manager nests the conversations list in this fragment, so it
            // follows this fragment's lifecycle and needs R.id.container inside rootView.
            ChatUI.getInstance().openConversationsListFragment(getChildFragmentManager(), R.id.container);
        } catch (Exception e) {
            Log.e(TAG, "cannot start chat");
        }
    }

}
