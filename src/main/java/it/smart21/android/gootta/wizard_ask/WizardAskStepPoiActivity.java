/*
 * Lets the user pick the place a request refers to, shows it on a static map and stores it in the
 * application's shared temp content. A tap on the place row starts the nearest-shops list for
 * CHOOSE_A_SHOP_REQUEST. The returned shop is kept in poi, and its name is written to the label,
 * which triggers validation; a map image is then loaded from its coordinates. Next appears only
 * once poi has an id, and a tap on it saves poi and starts the next step for
 * ADD_A_NEW_ITEM_REQUEST. A RESULT_OK coming back from that step finishes this screen too,
 * unwinding the wizard.
 */
package it.smart21.android.gootta.wizard_ask;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import it.smart21.android.activities.ShopsListNearestActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.MapUtils;
import it.smart21.android.model.Content;
import it.smart21.android.model.Shop;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import org.chat21.android.utils.image.ImageUtils;

public class WizardAskStepPoiActivity extends AppCompatActivity implements Wizardable {

    // constants
    private static final String TAG = WizardAskStepPoiActivity.class.getName();
    /**
     * The instance fields start from these constants: Next leads to the preview step and back is
     * the description step. Both can be replaced through the Wizardable setters.
     */
    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAskStepPreviewActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAskStepDescriptionActivity.class;

    // properties
    private Shop poi = null;

    // graphics
    private TextView mTitle;
    private TextView mHint;
    private TextView tvPoiName;
    private ImageView mMap;
    private FloatingActionButton mNextStepBtn;
    /**
     * Saves before starting the next step so that step can read the place from temp content.
     */
    private View.OnClickListener onNextStepClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveInput();

            Intent intent = new Intent(getApplicationContext(), nextStepActivity);
            startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
        }
    };
    /**
     * When true, Next needs a picked place with a non-null id; when false, it is always shown.
     */
    private boolean isRequired = true;

    // proprietà
    private Class<? extends Wizardable> nextStepActivity = NEXT_STEP_ACTIVITY;
    private Class<? extends Wizardable> previousStepActivity = PREVIOUS_STEP_ACTIVITY;

    @Override
    protected void onStart() {
        super.onStart();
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
        Tracker t = ((MyApplication) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        if(t!=null) {
            // Set screen name.
            String username=null;
            if (FUtils.getUserLogged(this) != null)
                username = FUtils.getUserLogged(this).getUsername();

            String screenName = "WizardAddContent - Step Poi";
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

        // Runs before setContentView; it uses only the tracker and the logged-in user, not any
        // views.
        googleAnalyticsInit();

        setTitle(R.string.wizard_add_content_step_poi_activity_title);
        setContentView(R.layout.activity_wizard_ask_step_poi);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        registerViews();
        // registerViews must come before initViews, which dereferences every field it sets.
        initViews();
    }

    private void registerViews() {
        mTitle = (TextView)findViewById(R.id.title);
        mHint = (TextView) findViewById(R.id.hint);
        tvPoiName = (TextView) findViewById(R.id.tv_poi_name);
        mNextStepBtn = (FloatingActionButton) findViewById(R.id.next_step_button);
        mMap = (ImageView) findViewById(R.id.map);
    }

    protected void initViews() {
        mNextStepBtn.setOnClickListener(onNextStepClickListener);

        mTitle.setText(R.string.wizard_ask_step_poi_title);
        mHint.setText(R.string.wizard_ask_step_poi_hint);

        // The place icon, passed through ImageUtils.changeDrawableColor with grey_400, is drawn at
        // the start of the name label.
        Drawable poiNameDrawable = ImageUtils.changeDrawableColor(this, R.color.grey_400, R.drawable.ic_place_white_36dp);
        tvPoiName.setCompoundDrawablesWithIntrinsicBounds(poiNameDrawable, null, null, null);

        // The label is not typed into; its text changes only through setText in onActivityResult,
        // and this watcher turns that change into a validation pass.
        tvPoiName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "Poi - onTextChanged");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "Poi - beforeTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "Poi - afterTextChanged");
                validationInput();
            }
        });

        // No place is picked yet: Next stays hidden.
        validationInput();
    }

    private void showMap(LatLng position) {
        // Builds a static map image URL centred on the point, using the zoom, size, type and
        // marker colour constants from MapUtils.
        String url = MapUtils.getStaticMapUrl(
                position.latitude,
                position.longitude,
                MapUtils.MAP_ZOOM,
                MapUtils.MAP_WIDTH,
                MapUtils.MAP_HEIGHT,
                20,
                MapUtils.MAP_TYPE,
                MapUtils.MAP_MARKER_COLOR);

        // Glide loads the image asynchronously, so the view is made visible at once and fills in
        // when the download completes.
        Glide.with(this).load(url).into(mMap);
        mMap.setVisibility(View.VISIBLE);
    }

    private void validationInput() {
        boolean isValid = false;

        if (isRequired) {
            // A shop without an id keeps Next hidden even when its name is shown.
            if (poi != null && poi.getId() != null) {
                isValid = true;
            }
        } else {
            isValid = true;
        }


        if (isValid) {
            mNextStepBtn.setVisibility(View.VISIBLE);
        } else {
            mNextStepBtn.setVisibility(View.GONE);
        }

    }

    private void saveInput() {
        // update tempContent
        MyApplication myapp = (MyApplication)getApplicationContext();
        Content tempContent = myapp.getTempContent();
        // Next is shown only with a valid poi, so this normally stores the picked shop; the temp
        // content object is updated in place.
        tempContent.setShopObject(poi);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Cancelling the shop list leaves any earlier pick and map unchanged.
            case FUtils.CHOOSE_A_SHOP_REQUEST:
                if (resultCode == RESULT_OK) {
                    // poi is assigned before setText because setText fires the watcher and
                    // validationInput reads poi. In the other order, the check would see the
                    // previous value.
                    poi = (Shop)data.getSerializableExtra("PoiSelected");
                    tvPoiName.setText(poi.getName());

                    // getLat and getLon must hold decimal strings such as "45.46"; parseDouble
                    // throws NumberFormatException on other text and NullPointerException on null.
                    showMap(new LatLng(Double.parseDouble(poi.getLat()), Double.parseDouble(poi.getLon())));
                }
                break;

            case FUtils.ADD_A_NEW_ITEM_REQUEST:
                // A later step finished the wizard, so this step passes RESULT_OK up and closes.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the nearest-shops list for a result; the chosen shop comes back in onActivityResult
     * under CHOOSE_A_SHOP_REQUEST with the key "PoiSelected".
     */
    public void onSelectPoiClick(View view) {
        Log.d(TAG, "Poi click");

        Intent intent = new Intent(WizardAskStepPoiActivity.this, ShopsListNearestActivity.class);
        startActivityForResult(intent, FUtils.CHOOSE_A_SHOP_REQUEST);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts as back, returning to whichever screen started this one.
                onBackPressed();
                handled = true;
                break;
        }

        if (handled) return true;
        else return super.onOptionsItemSelected(item);
    }

    /**
     * These accessors hold the step order; only nextStepActivity is read here, by the Next
     * listener.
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
