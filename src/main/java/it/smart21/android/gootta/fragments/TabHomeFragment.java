/*
 * Adds a tappable banner to the shared contents list that opens a bottom sheet, and sends taps on
 * list rows to the content details screen, which MyApp supplies. Returning OK from the details
 * screen or from adding an item refreshes the list. An OK add-item result also looks up the
 * support account by username and starts a chat with it. The fragment also inflates the home menu,
 * hides the archived item and opens search from the search action.
 */
package it.smart21.android.gootta.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.smart21.android.activities.SearchActivity;
import it.smart21.android.fragments.ContentsListFragment;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.Constants;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.listview.util.ListViewFooter;
import it.smart21.android.model.Content;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.model.UsersSearchByUsernameLoader;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;

public class TabHomeFragment extends ContentsListFragment {

    private static final String TAG = TabHomeFragment.class.getName();

    // user loader
    private UserServiceLoader loaderUser = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The superclass inflates the layout, which must contain banner_content_list_box with an
        // iv_next child, or the lookups below return null.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        RelativeLayout bannerContentListBox = (RelativeLayout) rootView.findViewById(R.id.banner_content_list_box);
        bannerContentListBox.setOnClickListener(onBannerContentListBoxClickListener);

        // The next-arrow icon is tinted with the primary color before it is set as the arrow's
        // background.
        Drawable navigationDrawable = ImageUtils.changeDrawableColor(getContext(), R.color.colorPrimary, R.drawable.ic_navigate_next_white_36dp);
        ImageView ivNext = (ImageView) bannerContentListBox.findViewById(R.id.iv_next);
        ivNext.setBackground(navigationDrawable);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        if (requestCode == FUtils.ADD_A_NEW_ITEM_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "RESULT_OK");
            // add support user to chat
            this.loadAndShowUserInfo(this.getResources().getString(R.string.chat_support_account_id));
            this.refreshList();
        }

        // Returning OK from the details screen refreshes the list and opens no chat.
        if (requestCode == Constants.REQUEST_CODE_CONTENT_DETAILS && resultCode == Activity.RESULT_OK) {
            refreshList();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        Log.d(TAG, "Click on item: " + position);
        // Taps on the footer view are skipped, so position is used as an adapter index only for
        // real content rows.
        if (!(view instanceof ListViewFooter)) {
            Content selectedContent = (Content) getListAdapter().getItem(position);
            Intent intent = new Intent(getActivity(), MyApp.getInstance().getContentDetailsActivityClass());
            intent.putExtra("Content", selectedContent);
            // Started for result with REQUEST_CODE_CONTENT_DETAILS, so an OK return reaches the
            // refresh in onActivityResult.
            startActivityForResult(intent, Constants.REQUEST_CODE_CONTENT_DETAILS);
        }
    }

    private View.OnClickListener onBannerContentListBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses the child fragment manager, so the bottom sheet is tied to this fragment rather
            // than to the activity.
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            BottomSheetHomeFragment dialog = BottomSheetHomeFragment.newInstance();
            dialog.show(ft, BottomSheetHomeFragment.TAG);
        }
    };

    /**
     * Each call replaces loaderUser with a new loader for the given username and starts loading.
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
                // A non-null message is shown and no chat starts. Otherwise, the first loaded user
                // becomes the only contact, with the username used as both its id and its full
                // name.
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
        loader.getUserDAO().setDelegate(userLoaderDelegate);
        this.loaderUser = loader;
    }

    private void startChat(List<IChatUser> contacts) {
        // The current chat user and the chat launch both use the MyApp instance as their context.
        IChatUser currentUser = FUtils.getCurrentChatUser(MyApp.getInstance());
        FUtils.startChatWithSupport(MyApp.getInstance(), currentUser, contacts);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_home, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionMenu:::REMOVE ARCHIVED_chat_MENU_icon");
        // The archived item may be missing from menu_home, so it is hidden only when it is found.
        if (menu.findItem(R.id.action_archived) != null)
            menu.findItem(R.id.action_archived).setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        // Only the search action is handled here; any other item goes to the superclass, and its
        // result is returned.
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

}
