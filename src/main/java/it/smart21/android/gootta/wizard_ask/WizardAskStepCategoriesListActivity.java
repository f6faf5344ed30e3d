/*
 * Shows one level of the category tree as a list in the ask wizard and walks the user down it, one
 * screen per level. onCreate takes the list from the "ChildrenCategories" extra or, when that is
 * absent, from the first level of the tree held by the application, then builds the adapter and a
 * header once. A tap by a logged-in user either opens another instance of this screen with that
 * category's children or, on a leaf, writes the category into the application's shared temp
 * content and opens the title step. Every child screen is started with ADD_A_NEW_ITEM_REQUEST, so
 * a RESULT_OK coming back finishes each level in turn.
 */
package it.smart21.android.gootta.wizard_ask;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.UploadsPendantManagerActivity;
import it.smart21.android.adapters.CategoriesListRecyclerAdapter;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import it.smart21.android.uploads.manager.UploadPendant;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.OnRecyclerViewItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class WizardAskStepCategoriesListActivity extends AppCompatActivity implements OnRecyclerViewItemClickListener<Category> {

    // constants
    private static final String TAG = WizardAskStepCategoriesListActivity.class.getName();

    // graphics
    private Toolbar toolbar;
    private LinearLayout mCategoriesListHeaderContainer;
    private RecyclerView mCategoriesList;
    private RelativeLayout viewHeaderLoaderManager;
    private RelativeLayout viewHeaderMessage;
    private CategoriesListRecyclerAdapter mCategoriesListAdapter;
    /**
     * Public listener bound to the pending-uploads label in the header; it opens the upload
     * manager screen and leaves this screen on the back stack.
     */
    public View.OnClickListener tvLoaderManagerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "tvLoaderManagerClickListener");
            Intent intent = new Intent(getApplicationContext(), UploadsPendantManagerActivity.class);
            startActivity(intent);
        }
    };

    // proprietà
    private List<Category> categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_ask_step_category_list);

        googleAnalyticsInit();

        registerViews();
        initListeners();

        // A nested level arrives with its children in the extra, while the root screen has none
        // and falls back to the first level of the shared tree. For example, a tap on a category
        // with three children starts a new instance whose extra holds those three.
        if (getIntent() != null && getIntent().getSerializableExtra("ChildrenCategories") != null) {
            categories = (ArrayList<Category>)getIntent().getSerializableExtra("ChildrenCategories");
        } else {
            categories = ((MyApp)getApplicationContext()).getCategoriesTree().getCategoriesFirstLevel();
        }

        loadCategoriesToList(categories);
    }

    protected void loadCategoriesToList(List<Category> categories) {
        // The adapter and header are built only once, so a later call with a different list
        // changes nothing. The header goes into a separate container above the RecyclerView, not
        // into the list itself.
        if (mCategoriesListAdapter == null) {
            Log.d(TAG, "loadCategoriesToList - Inizializzazione dell'adapter.");

            int layoutResourceId = R.layout.row_category_list;
            // This activity is passed as the click listener, so taps come back to
            // onRecyclerItemClicked; the string tag is handed to the adapter as its visibility
            // mode.
            mCategoriesListAdapter = new CategoriesListRecyclerAdapter(getApplicationContext(), this, categories, layoutResourceId, "CATEGORY_VISIBILITY_WIZARD");
            mCategoriesList.setAdapter(mCategoriesListAdapter);

            View header = getListviewHeader();
            mCategoriesListHeaderContainer.addView(header);
        }
    }

    private void registerViews() {
        Log.i(TAG, "registerViews");

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the home button; onOptionsItemSelected turns its press into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCategoriesListHeaderContainer = (LinearLayout)findViewById(R.id.categories_list_header_container);
        mCategoriesList = (RecyclerView)findViewById(R.id.categories_list);
        // The RecyclerView needs a layout manager before it can lay out rows from the adapter set
        // in loadCategoriesToList.
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }


    protected View getListviewHeader() {
        // Header
        int layoutResourceId = R.layout.select_category_wizard_ask_fragment_header;
        // Inflated with no parent because the caller adds it to the header container itself.
        View header = getLayoutInflater().inflate(layoutResourceId, null);

        int colorBackground = getResources().getColor(R.color.search_by_category_list_header_background);
        header.setBackgroundColor(colorBackground);

        // loaderManager
        viewHeaderLoaderManager = (RelativeLayout)header.findViewById(R.id.viewLoaderManager);
        // Both fields must be set before the two init calls below, which read them and skip their
        // work when a view is missing from the layout.
        viewHeaderMessage = (RelativeLayout)header.findViewById(R.id.viewMessage);

        initViewUploadsPendant();
        initViewMessage();

        return header;
    }

    private void initViewUploadsPendant() {
        if (viewHeaderLoaderManager != null) {
            // The pending-uploads row is shown only when the resource flag is true and the upload
            // manager reports at least one pending upload. With an empty or null list, its
            // visibility stays as the layout defines it.
            boolean isHeaderLoaderManagerVisible = getResources().getBoolean(R.bool.isVisible_selectCategoryWizard_headerLoaderManager);
            if (isHeaderLoaderManagerVisible) {
                List<UploadPendant> uploadsPendant = ((MyApp) getApplicationContext()).getUploadPendantManager().getUploadsPendant();
                if (uploadsPendant != null && uploadsPendant.size() > 0) {
                    viewHeaderLoaderManager.setVisibility(View.VISIBLE);

                    TextView tvLoaderManager = (TextView)viewHeaderLoaderManager.findViewById(R.id.tvLoaderManager);
                    tvLoaderManager.setOnClickListener(tvLoaderManagerClickListener);
                }
            }
        }
    }

    private void initViewMessage() {
        if (viewHeaderMessage != null) {
            TextView tvMessage = (TextView)viewHeaderMessage.findViewById(R.id.tvMessage);
            tvMessage.setText(getString(R.string.wizard_ask_step_category_list_title));
            viewHeaderMessage.setVisibility(View.VISIBLE);
        }
    }

    private void initListeners() {
        Log.i(TAG, "initListeners");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        // A child level or the title step finished with RESULT_OK, which means the wizard
        // completed further on. This level passes RESULT_OK up and closes, so the whole stack
        // unwinds. Any other result, such as a back press, leaves this screen open.
        switch (requestCode) {
            case FUtils.ADD_A_NEW_ITEM_REQUEST:
                if (resultCode == RESULT_OK) {
                    Log.i(TAG, "RESULT_OK");
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRecyclerItemClicked(Category category, int position) {
        Log.d(TAG, "onRecyclerItemClicked: category == "  + category.getId() + ", position == " + position);
        boolean isLogged = FUtils.isUserLogged(getApplicationContext());
        // A logged-out user is sent to the access screen. The tapped category is not kept, so
        // after logging in the user must tap it again.
        if (!isLogged) {
            Intent intent = new Intent(getApplicationContext(), AccessAppActivity.class);
            startActivity(intent);
        } else {
            categoryWizardSelected(category);
        }
    }


    private void categoryWizardSelected(Category clickedCategory) {
        Log.d(TAG, "categoryWizardSelected");

        List<Category> categoryWizardChildren = ((MyApp)getApplicationContext()).getCategoriesTree().getCategoryChildren(clickedCategory.getId());

        // Children come from the shared tree, not from the adapter's list. A category with
        // children opens one more level; a category with none is a leaf and ends category
        // selection.
        if (categoryWizardChildren.size() > 0) {
            Log.d(TAG, "La categoria selezionata ha figli.");

            Intent intent = new Intent(this, WizardAskStepCategoriesListActivity.class);
            // Copied into an ArrayList so it can go in the intent as a Serializable extra, which
            // onCreate of the new instance reads back.
            ArrayList<Category> categories = new ArrayList<>(categoryWizardChildren);
            intent.putExtra("ChildrenCategories", categories);
            startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
        }
        else {
            Log.d(TAG, "La categoria selezionata NON ha figli.");

            // update tempContent
            updateTempContent(clickedCategory);

            // The leaf category is stored in temp content before the title step starts, so later
            // steps find it there.
            Intent nextStepIntent = new Intent(getApplicationContext(), WizardAskStepTitleActivity.class);
            startActivityForResult(nextStepIntent, FUtils.ADD_A_NEW_ITEM_REQUEST);
        }
    }

    private void updateTempContent(Category category) {
        Log.d(TAG, "updateTempContent");

        MyApp myapp = (MyApp)getApplicationContext();
        // The temp content object is shared through the application and carries the user's answers
        // from step to step; setting it back keeps the application's reference on the updated
        // object.
        Content tempContent = myapp.getTempContent();
        tempContent.setCategoryObject(category);
        myapp.setTempContent(tempContent);

        // The category's otype is only logged here.
        String otype = category.getOtype();
        Log.d(TAG, "otype == " + otype);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back, returning to the previous level or step rather than a
                // declared parent.
                onBackPressed();
                handled = true;
                break;
        }

        if (handled) return true;
        else return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics sees the screen as active only
        // while it is started.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    protected void googleAnalyticsInit() {
        // Get tracker.
        Tracker t = ((MyApp) getApplicationContext()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        // With no tracker, nothing is sent. When a user is logged in, the hit carries the username
        // as the user id; otherwise it is sent without one.
        if(t!=null) {
            // Set screen name.
            String username=null;
            if (FUtils.getUserLogged(this) != null)
                username = FUtils.getUserLogged(this).getUsername();

            String screenName = "WizardAddContent - Step Image";
            t.setScreenName(screenName);

            // Send a screen view.
            if(username!=null)
                t.send(new HitBuilders.ScreenViewBuilder().set("&uid", username).build());
            else
                t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}
