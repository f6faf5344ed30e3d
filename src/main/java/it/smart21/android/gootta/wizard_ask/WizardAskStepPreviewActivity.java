/*
 * Shows the request that the earlier ask-wizard steps stored in the application's temporary
 * Content, and lets the user publish it. onCreate sends an analytics screen view, binds the views
 * in registerViews and fills them in initViews. initViews reads category, title, description and
 * place from the shared Content and asks MapUtils for a static map of the place. Tapping publish
 * disables the button, queues an UploadPendant under a fresh UUID in the application's
 * UploadsPendantManager, starts its upload for the logged user, then answers RESULT_OK and
 * finishes. The neighbouring step classes are plain fields behind the Wizardable accessors.
 */
package it.smart21.android.gootta.wizard_ask;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.MapUtils;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.Content;
import it.smart21.android.model.Shop;
import it.smart21.android.uploads.manager.UploadPendant;
import it.smart21.android.uploads.manager.UploadsPendantManager;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.ImageUtils;
import it.smart21.android.utils.MyApplication;

import java.util.UUID;

/**
 * Last step of the ask wizard: shows the request built by the previous steps (category, title,
 * description, place and its map) and publishes it. Publishing queues the request in the
 * UploadsPendantManager, which uploads it, and answers RESULT_OK so every step unwinds.
 */
public class WizardAskStepPreviewActivity extends AppCompatActivity implements Wizardable {

    // constants
    private static final String TAG = WizardAskStepPreviewActivity.class.getName();
    /**
     * No step follows the preview, so the next step defaults to null; the previous one is the
     * place step.
     */
    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = null;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAskStepPoiActivity.class;

    // graphics
    private TextView tvCategory;
    private TextView tvTitle;
    private TextView tvDescription;
    private TextView tvPoiName;
    private ImageView mMap;
    private FloatingActionButton mPublishBtn;
    /**
     * The order matters: publish reads the shared temporary Content before finish closes the
     * screen.
     */
    private View.OnClickListener onPublishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onPublishClickListener");
            // A second tap must not queue the request twice.
            mPublishBtn.setEnabled(false);
            publish();
            // setResult comes before finish so the caller receives RESULT_OK and can close in
            // turn, as the title step's onActivityResult does.
            setResult(RESULT_OK);
            finish();
        }
    };

    // proprietà
    private Class<? extends Wizardable> nextStepActivity = NEXT_STEP_ACTIVITY;
    private Class<? extends Wizardable> previousStepActivity = PREVIOUS_STEP_ACTIVITY;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics sees only the time this screen is
        // visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Sends one screen view each time the activity is created. The view is tagged with the logged
     * user's username as &uid when someone is logged in, and sent untagged otherwise; nothing is
     * sent when the application has no tracker.
     */
    protected void googleAnalyticsInit() {
        // Get tracker.
        Tracker t = ((MyApp) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        if(t!=null) {
            // Set screen name.
            String username=null;
            if (FUtils.getUserLogged(this) != null)
                username = FUtils.getUserLogged(this).getUsername();

            String screenName = "WizardAddContent - Step Preview";
            t.setScreenName(screenName);

            // Send a screen view.
            if(username!=null)
                t.send(new HitBuilders.ScreenViewBuilder().set("&uid", username).build());
            else
                t.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics runs before setContentView, since it needs no view.
        googleAnalyticsInit();

        setTitle(R.string.wizard_add_content_step_preview_activity_title);
        setContentView(R.layout.activity_wizard_ask_step_preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar was just set as the action bar, so getSupportActionBar returns it here; the
        // Up arrow it shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // registerViews must run first, because initViews uses every field it sets.
        registerViews();
        initViews();
    }

    private void registerViews() {
        tvCategory = (TextView) findViewById(R.id.tv_category);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvDescription = (TextView) findViewById(R.id.tv_description);
        tvPoiName = (TextView) findViewById(R.id.tv_poi_name);
        mMap = (ImageView) findViewById(R.id.map);
        mPublishBtn = (FloatingActionButton) findViewById(R.id.publish_button);
    }

    protected void initViews() {
        mPublishBtn.setOnClickListener(onPublishClickListener);

        // The temporary Content is shared by the wizard steps through the application object and
        // holds what they wrote.
        Content tempContent = ((MyApp) getApplicationContext()).getTempContent();

        // The category label is set only when a category was chosen; otherwise the view keeps its
        // layout text.
        if (tempContent.getCategoryObject() != null)
            tvCategory.setText(tempContent.getCategoryObject().getLabel());
        tvTitle.setText(tempContent.getTitle());
        tvDescription.setText(tempContent.getDescription());

        Shop poi = tempContent.getShopObject();
        if (poi != null) {
            tvPoiName.setText(poi.getName());
            // The place icon is tinted grey and drawn before the place name.
            Drawable poiNameDrawable = ImageUtils.changeDrawableColor(this, R.color.grey_400, R.drawable.ic_place_white_36dp);
            tvPoiName.setCompoundDrawablesWithIntrinsicBounds(poiNameDrawable, null, null, null);
            showMap(poi);
        } else {
            // Without a place, the name row is hidden and showMap is never called.
            tvPoiName.setVisibility(View.GONE);
        }
    }

    /**
     * The map is shown only when the place has valid coordinates.
     */
    private void showMap(Shop poi) {
        try {
            // parseDouble throws for a null or non-numeric coordinate, and the catch below then
            // hides the map. Example: lat "45.07" and lon "7.68" become center=45.070000,7.680000,
            // because MapUtils formats with %f in Locale.US.
            String url = MapUtils.getStaticMapUrl(
                    Double.parseDouble(poi.getLat()),
                    Double.parseDouble(poi.getLon()),
                    MapUtils.MAP_ZOOM,
                    MapUtils.MAP_WIDTH,
                    MapUtils.MAP_HEIGHT,
                    20,
                    MapUtils.MAP_TYPE,
                    MapUtils.MAP_MARKER_COLOR);

            // Glide loads the image asynchronously into mMap, after this method has returned.
            Glide.with(this).load(url).into(mMap);
            mMap.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Log.e(TAG, "cannot show the map: " + e.toString());
            mMap.setVisibility(View.GONE);
        }
    }

    /**
     * Queues the request in the UploadsPendantManager and starts its upload for the logged user.
     */
    private void publish() {
        MyApp myapp = (MyApp) getApplicationContext();
        UploadsPendantManager manager = myapp.getUploadPendantManager();

        // The random UUID is the only handle executeUpload receives, so the item is added under
        // that id first.
        String id = UUID.randomUUID().toString();
        // State 0: waiting; the manager moves it to 1 while uploading.
        UploadPendant uploadPendant = new UploadPendant(id, myapp.getTempContent(), 0);
        manager.add(uploadPendant);
        // getUserLogged returns null when nobody is logged in, and that value is passed on
        // unchanged.
        manager.executeUpload(id, FUtils.getUserLogged(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow is handled here; any other item goes to the superclass.
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up arrow behaves like Back; the previous step gets no RESULT_OK and stays
                // open.
                onBackPressed();
                handled = true;
                break;
        }

        if (handled) return true;
        else return super.onOptionsItemSelected(item);
    }

    /**
     * The setters let a caller replace the default neighbouring steps after the activity is
     * created.
     */
    @Override
    public Class<? extends Wizardable> getPreviousStepActivity() {
        return previousStepActivity;
    }

    @Override
    public void setPreviousStepActivity(Class<? extends Wizardable> previousStepActivity) {
        this.previousStepActivity = previousStepActivity;
    }

    @Override
    public Class<? extends Wizardable> getNextStepActivity() {
        return nextStepActivity;
    }

    @Override
    public void setNextStepActivity(Class<? extends Wizardable> nextStepActivity) {
        this.nextStepActivity = nextStepActivity;
    }
}
