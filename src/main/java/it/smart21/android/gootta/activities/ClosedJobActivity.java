/*
 * Lists the users who held conversations about one closed job and lets the logged-in user pick one
 * to review. onCreate reads the job id and the asking user from the intent, sets up the toolbar
 * and list, then listens on that user's conversations node in Firebase. Each data change clears
 * the list and, for every conversation whose extras "Content" id matches the job id, runs a
 * one-user search for the conversation partner and appends the result. A version counter shared by
 * the listener and the load callbacks drops results from older changes. Tapping a user opens the
 * add-review screen.
 */
package it.smart21.android.gootta.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import it.smart21.android.gootta.R;
import it.smart21.android.gootta.adapters.UsersRespondersAdapter;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.model.UsersSearchByUsernameLoader;
import it.smart21.android.sdk.reviews.activities.AddReviewActivity;
import it.smart21.android.sdk.reviews.models.ReviewUser;
import it.smart21.android.sdk.reviews.service.I_ReviewsService;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.chat21.android.core.conversations.models.Conversation;

public class ClosedJobActivity extends AppCompatActivity implements OnRecyclerViewItemClickListener<User> {

    private static final String TAG = ClosedJobActivity.class.getName();
    /**
     * Holds the most recently created search loader; each conversation that matches the job
     * replaces it with a new one.
     */
    private UserServiceLoader loaderUser = null;
    private User userAsk;
    private List<User> mUsersRespondersList;
    private RecyclerView mUsersRespondersRecyclerView;
    private TextView mNoUsersRespondersFound;
    private UsersRespondersAdapter mUsersRespondersAdapter;
    private Toolbar toolbar;
    private String id;
    private DatabaseReference conversationsNode;
    private ValueEventListener conversationsListener;
    /**
     * Counts data changes on the conversations node; load callbacks compare their captured value
     * against it to tell whether their change is still the latest.
     */
    private int conversationsVersion;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_closed_job);

        id = getIntent().getExtras().getString("EXTRA_CLOSE_JOB_ID");
        userAsk = (User) getIntent().getExtras().get("EXTRA_CLOSE_JOB_USER_ASK");

        mUsersRespondersList = new ArrayList<>();
        // Must be looked up before initViews, because setAdapter toggles this view on the empty
        // list.
        mNoUsersRespondersFound = (TextView) findViewById(R.id.no_users_responders_found);

        // The views are looked up before they are set up, and the listener is attached last
        // because its callbacks call setAdapter on the ready views.
        registerViews();
        initViews();
        DatabaseReference node = getConversationNode();
        observeNodeChanges(node);
    }

    private void registerViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mUsersRespondersRecyclerView = (RecyclerView) findViewById(R.id.users_responders_list);
    }

    private void initViews() {
        initToolbar();
        initUsersRespondersRecyclerView();
    }

    private void initToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /*setup recycle view users*/
    private void initUsersRespondersRecyclerView() {
        mUsersRespondersRecyclerView.setLayoutManager(new LinearLayoutManager(MyApp.getInstance()));
        setAdapter(mUsersRespondersList);
    }

    /**
     * An empty list shows the "none found" text and hides the list. The adapter is built once, on
     * the first non-empty call; later calls only call notifyDataSetChanged on the adapter built
     * around this list.
     */
    private void setAdapter(List<User> mUsersRespondersList) {
        if (mUsersRespondersList.size() > 0) {
            mUsersRespondersRecyclerView.setVisibility(View.VISIBLE);
            mNoUsersRespondersFound.setVisibility(View.GONE);
            if (mUsersRespondersAdapter == null) {
                mUsersRespondersAdapter = new UsersRespondersAdapter(MyApp.getInstance(), mUsersRespondersList, this);
                mUsersRespondersRecyclerView.setAdapter(mUsersRespondersAdapter);
            } else {
                mUsersRespondersAdapter.notifyDataSetChanged();
            }
        } else {
            mNoUsersRespondersFound.setVisibility(View.VISIBLE);
            mUsersRespondersRecyclerView.setVisibility(View.GONE);
        }
    }

    private DatabaseReference getConversationNode() {
        // Builds the path root URL, then tenantUsers, then the tenant string and the asking user's
        // username joined by "-", then conversations.
        DatabaseReference node = FirebaseDatabase
                .getInstance()
                .getReferenceFromUrl(this.getString(R.string.root))
                .child("tenantUsers")
                .child(this.getString(R.string.tenant) + "-" + userAsk.getUsername())
                .child("conversations");
        // keepSynced(true) keeps a local copy of this node synchronised with the server.
        node.keepSynced(true);

        return node;
    }

    private void observeNodeChanges(DatabaseReference node) {

        conversationsNode = node;
        conversationsListener = node.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Log.e("Count ", "" + snapshot.getChildrenCount());
                // The list is rebuilt on each change; users loaded for an older change are dropped.
                final int version = ++conversationsVersion;
                mUsersRespondersList.clear();
                // Shows the empty state right away, while user loads for the new change are still
                // pending.
                setAdapter(mUsersRespondersList);
                for (DataSnapshot postSnapshot : snapshot.getChildren()) {
                    Conversation conversation = postSnapshot.getValue(Conversation.class);
                    Log.i(TAG, conversation.toString());
                    // Conversations without extras or without a "Content" map yield null and are
                    // skipped.
                    Map<String, Object> content = getContentFromConversation(conversation);
                    if (content != null && content.size() > 0) {
                        UserLoaderDelegate onUserLoaded = new UserLoaderDelegate() {
                            @Override
                            public void usersLoaded(List<User> users, String error_message) {
                                Log.d(TAG, "User info loaded!!!");
                                // For example, if this change captured version 1 and a newer
                                // change has since raised the counter to 2, this late result is
                                // ignored so it cannot be mixed into the rebuilt list.
                                if (version != conversationsVersion) {
                                    return;
                                }
                                if (error_message != null) {
                                    FUtils.printMessage(MyApp.getInstance(), error_message, Toast.LENGTH_SHORT);
                                } else {
                                    if (users != null) {
                                        // The search asks for one user per page, so only the first
                                        // entry is used.
                                        User userResponder = users.get(0);
                                        if (userResponder != null) {
                                            mUsersRespondersList.add(userResponder);
                                        }
                                    }
                                    setAdapter(mUsersRespondersList);
                                }
                            }
                        };

                        getUserResponderListForContentId(conversation, content, onUserLoaded);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("The read failed: ", databaseError.getMessage());
            }
        });
    }

    /**
     * Returns null when extras are null or empty or hold no "Content" entry; the entry is cast to
     * a map without a check.
     */
    private Map<String, Object> getContentFromConversation(Conversation conversation) {
        Map<String, Object> content = null;
        Map<String, Object> extras = conversation.getExtras();
        if (extras != null && extras.size() > 0) {
            content = (Map<String, Object>) extras.get("Content");
        }
        return content;
    }

    private void getUserResponderListForContentId(Conversation conversation, Map<String, Object> content, UserLoaderDelegate onUserLoaded) {
        String contentId = (String) content.get("id");
        // Comparing from the intent's id means a missing content id simply fails to match. Only
        // conversations about this job load their partner, taken from convers_with.
        if (id.equals(contentId)) {
            String userResponder = conversation.getConvers_with();
            loadAndShowUserInfo(userResponder, onUserLoaded);
        }
    }

    private void loadAndShowUserInfo(String username, UserLoaderDelegate onUserLoaded) {
        initUserLoader(username, onUserLoaded);
        loaderUser.loadUsers();
    }

    /**
     * Sets up a username search for page 0 with page size 1, and routes its results to the given
     * delegate through the loader's DAO.
     */
    private void initUserLoader(String username, UserLoaderDelegate onUserLoaded) {
        Log.d(TAG, "==>> initUserLoader");
        UsersSearchByUsernameLoader loader = new UsersSearchByUsernameLoader(this);
        loader.setUsername(username);
        loader.setStartPage(0);
        loader.setPageSize(1);
        loader.getUserDAO().setDelegate(onUserLoaded);
        this.loaderUser = loader;
    }

    @Override
    public void onRecyclerItemClicked(User user, int position) {
        Log.i(TAG, "username == " + user.getUsername() + ", at position " + position);
        startReviewActivity(user);
    }

    /**
     * Passes the tapped user as TARGET_USER and the logged-in user as LOGGED_USER, each reduced to
     * username and email.
     */
    private void startReviewActivity(User user) {
        Intent intent = new Intent(MyApp.getInstance(), AddReviewActivity.class);

        ReviewUser targetUser = new ReviewUser();
        targetUser.setUsername(user.getUsername());
        targetUser.setEmail(user.getEmail());
        intent.putExtra("TARGET_USER", targetUser);

        ReviewUser loggedUser = new ReviewUser();
        loggedUser.setUsername(MyApp.getInstance().getUserLogged().getUsername());
        loggedUser.setEmail(MyApp.getInstance().getUserLogged().getEmail());
        intent.putExtra("LOGGED_USER", loggedUser);

        startActivityForResult(intent, I_ReviewsService.REQUEST_ADD_REVIEW_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whether the review was added or not, the caller gets RESULT_OK; on success the returned
        // message is only logged.
        if (requestCode == I_ReviewsService.REQUEST_ADD_REVIEW_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                String response = data.getExtras().getString("RESULT_ADD_REVIEW_MESSAGE");
                Log.i(TAG, "response == " + response);
                setResult(RESULT_OK);
            } else {
                Log.w(TAG, "resultCode == " + resultCode);
                setResult(RESULT_OK);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_close_job, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.toolbar_action_skip) {
            // skip suggestion
            setResult(RESULT_OK);
            finish();
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops data changes from arriving after the activity is gone.
        if (conversationsNode != null && conversationsListener != null) {
            conversationsNode.removeEventListener(conversationsListener);
        }
        super.onDestroy();
    }
}
