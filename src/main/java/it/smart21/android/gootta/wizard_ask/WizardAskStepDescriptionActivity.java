/*
 * Collects the free-text description of a request in the ask wizard and writes it into the
 * application's shared temp content before moving on. The Next button is shown or hidden from the
 * text after each edit. A tap on Next appends the request tag to the text, stores it and starts
 * the next step for ADD_A_NEW_ITEM_REQUEST. When that step returns RESULT_OK, this screen does the
 * same and closes, so the chain of wizard screens unwinds. Views are found in onCreate and wired
 * in onStart, so onCreate must run first.
 */
package it.smart21.android.gootta.wizard_ask;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.Content;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

public class WizardAskStepDescriptionActivity extends AppCompatActivity implements Wizardable {

    // constants
    private static final String TAG = WizardAskStepDescriptionActivity.class.getName();
    /**
     * Default neighbours in the wizard; the instance fields start from these and can be replaced
     * through the Wizardable setters.
     */
    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAskStepPoiActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAskStepTitleActivity.class;
    private static final String WIZARD_TYPE = "photo";
    /**
     * Appended to the user's text with its leading space, so "broken lamp" is stored as "broken
     * lamp #Richiesta".
     */
    private static final String HASH_TYPE = " #Richiesta";

    // graphics
    private Toolbar toolbar;
    private TextView mTitle;
    private EditText mDescription;
    private FloatingActionButton mBtnNext;
    private View.OnClickListener onBtnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onBtnNextClickListener");

            MyApp myapp = (MyApp)getApplicationContext();

            Content tempContent = myapp.getTempContent();
            // The temp content object returned by the application is changed in place; nothing
            // else here saves the description.
            tempContent.setDescription(mDescription.getText().toString() +  HASH_TYPE);

            // Uses the instance field, so a caller that set another next step through
            // setNextStepActivity is routed there.
            Intent intent = new Intent(getApplicationContext(), nextStepActivity);
            startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
        }
    };
    /**
     * When true, Next appears only for text that FUtils.isValidString accepts; when false, it
     * appears after any edit.
     */
    private boolean isRequired = true;

    // proprietà
    private Class<? extends Wizardable> nextStepActivity = NEXT_STEP_ACTIVITY;
    private Class<? extends Wizardable> previousStepActivity = PREVIOUS_STEP_ACTIVITY;

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // Runs after onCreate has found the views, so the toolbar, button and text field used in
        // initViews are already set.
        initViews();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    protected void googleAnalyticsInit() {
        // Get tracker.
        Tracker t = ((MyApp) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        if(t!=null) {
            // Set screen name.
            String username=null;
            if (FUtils.getUserLogged(this) != null)
                username = FUtils.getUserLogged(this).getUsername();

            String screenName = "WizardAddContent - Step Description";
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

        // Asks for the soft keyboard to be shown when this window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        googleAnalyticsInit();

        // activity settings
        setTitle(R.string.wizard_add_content_step_description_activity_title);
        // setContentView must come before registerViews, because findViewById returns null without
        // an inflated layout.
        setContentView(R.layout.activity_wizard_ask_step_description);

        registerViews();
    }

    private void registerViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (TextView)findViewById(R.id.title);
        mDescription = (EditText)findViewById(R.id.description);
        mBtnNext = (FloatingActionButton)findViewById(R.id.next_step_button);
    }

    protected void initViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mBtnNext.setOnClickListener(onBtnNextClickListener);

        mDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "Description - onTextChanged");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "Description - beforeTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "Description - afterTextChanged");
                // Validation runs only after an edit, so the button keeps the visibility the
                // layout gives it until the first change.
                validationInput();
            }
        });
    }

    private void validationInput() {
        boolean isValid = false;

        // Valid means FUtils.isValidString accepts the current text. The result only toggles the
        // button's visibility; it does not block the tap itself.
        if (isRequired) {

            int minDescriptionLength = getResources().getInteger(R.integer.new_deal_min_description_length);
            if (FUtils.isValidString(mDescription.getText().toString()))
                isValid = true;

        } else {
            isValid = true;
        }


        if (isValid) {
            // GONE rather than INVISIBLE, so a hidden button takes no space and cannot be tapped.
            mBtnNext.setVisibility(View.VISIBLE);
        } else {
            mBtnNext.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // RESULT_OK from a later step means the wizard finished, so this step reports
            // RESULT_OK upward and closes. Any other result leaves the user here to edit the text
            // again.
            case FUtils.ADD_A_NEW_ITEM_REQUEST:
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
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
     * These Wizardable accessors expose the step order held in the two fields; in this class, only
     * nextStepActivity is read, by the Next listener.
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
