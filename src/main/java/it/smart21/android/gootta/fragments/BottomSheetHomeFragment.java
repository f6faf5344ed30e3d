/*
 * A bottom sheet that offers to start a search or a new "ask" request. The only button wired to a
 * listener is search, which opens the search screen and closes the sheet. The ask listener creates
 * an empty Content in the app, starts the category wizard from the parent fragment and closes the
 * sheet. When the wizard returns OK, the support account named by a string resource is looked up
 * by username, and a support chat is started with the first user found.
 */
package it.smart21.android.gootta.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.activities.GoottaSearchActivity;
import it.smart21.android.gootta.utils.MyApp;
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

public class BottomSheetHomeFragment extends BottomSheetDialogFragment {

    public static final String TAG = BottomSheetHomeFragment.class.getName();

    private Button mBtnAsk;
    private Button mBtnSearch;

    private UserServiceLoader loaderUser = null;

    /**
     * This factory is package-private, so only classes in this package create the sheet through
     * it.
     */
    static BottomSheetHomeFragment newInstance() {
        Log.i(TAG, "newInstance");
        return new BottomSheetHomeFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bottom_sheet_home, container, false);
        registerViews(rootView);
        initViews();
        return rootView;
    }

    /**
     * Only the search button is looked up here, so mBtnAsk stays null.
     */
    private void registerViews(View rootView) {
        Log.i(TAG, "registerViews");
        mBtnSearch = (Button) rootView.findViewById(R.id.btn_search);
    }

    private void initViews() {
        Log.i(TAG, "initViews");
        mBtnSearch.setOnClickListener(onBtnSearchClickListener);
    }

    private View.OnClickListener onBtnAskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onBtnAskClickListener");
            Content tempContent = new Content();
            // The new Content is stored on the application object before the wizard starts, so
            // that the wizard's screens can reach it there.
            MyApp myapp = (MyApp) getActivity().getApplication();
            myapp.setTempContent(tempContent);
            Intent intent = new Intent(getActivity(), WizardAskStepCategoriesListActivity.class);
            // The request is started from the parent fragment with ADD_A_NEW_ITEM_REQUEST. Calling
            // getParentFragment() requires the sheet to be shown inside another fragment.
            BottomSheetHomeFragment.this.getParentFragment().startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
            BottomSheetHomeFragment.this.getDialog().dismiss();
        }
    };

    private View.OnClickListener onBtnSearchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onBtnSearchClickListener");
            Intent intent = new Intent(getActivity(), GoottaSearchActivity.class);
            BottomSheetHomeFragment.this.startActivity(intent);
            BottomSheetHomeFragment.this.getDialog().dismiss();
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // Only a RESULT_OK reply to ADD_A_NEW_ITEM_REQUEST triggers the support lookup. Any other
        // request code or result is just logged.
        if (requestCode == FUtils.ADD_A_NEW_ITEM_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "RESULT_OK");

            loadAndShowUserInfo(getResources().getString(R.string.chat_support_account_id));
        }
    }

    /**
     * initUserLoader must run first because it assigns loaderUser, which loadUsers() is then
     * called on.
     */
    private void loadAndShowUserInfo(String username){
        initUserLoader(username);
        loaderUser.loadUsers();
    }

    private void initUserLoader(String username) {
        Log.d(TAG, "==>> initUserLoader");
        UserLoaderDelegate userLoaderDelegate = new UserLoaderDelegate() {
            @Override
            public void usersLoaded(List<User> users, String error_message) {
                Log.d(TAG, "User info loaded!!!");
                if (error_message != null) {
                    FUtils.printMessage(getContext(), error_message, Toast.LENGTH_SHORT);
                }
                else{
                    if (users != null && !users.isEmpty()){
                        // take the first item
                        User retrievedUser = users.get(0);

                        // ___ BEGIN create ChatUser ___
                        IChatUser contact = new ChatUser();
                        // Both the chat id and the full name come from the username, so the
                        // contact shows its username as its name.
                        contact.setId(retrievedUser.getUsername());
                        contact.setFullName(retrievedUser.getUsername());
                        contact.setEmail(retrievedUser.getEmail());
                        contact.setProfilePictureUrl(retrievedUser.getPhoto());

                        List<IChatUser> contacts = new ArrayList<>();
                        contacts.add(contact);
                        startChat(contacts);
                    }
                }
            }
        };

        UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(getContext());
        loader.setUsername(username);
        // Page 0 with a page size of 1 asks for the first match only, which is the single user the
        // delegate then uses.
        loader.setStartPage(0);
        loader.setPageSize(1);
        loader.getUserDAO().setDelegate(userLoaderDelegate);
        loaderUser = loader;
    }

    private void startChat(List<IChatUser> contacts){
        // The current chat user is read from the application at the moment the chat starts, not
        // when the sheet was created.
        IChatUser currentUser = FUtils.getCurrentChatUser(getActivity().getApplication());
        FUtils.startChatWithSupport(getActivity().getApplication(), currentUser, contacts);
    }
}
