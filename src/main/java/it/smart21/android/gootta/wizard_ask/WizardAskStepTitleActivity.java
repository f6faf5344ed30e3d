/*
 * Collects the request's title and writes it into the application's temporary Content when Next is
 * tapped. onCreate opens the keyboard, sends an analytics screen view and wires the views. A
 * TextWatcher revalidates the title after each edit, and Next stays hidden until the trimmed title
 * passes FUtils.isValidString. Next starts the following step for a result. A RESULT_OK coming
 * back closes this step with RESULT_OK too, so finishing the last step unwinds the whole wizard.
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

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.model.Content;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

/**
 * Title step of the ask wizard, after the category; a title is required before going on.
 * Neighbouring steps default to the constants below and can be changed through the Wizardable
 * setters.
 */
public class WizardAskStepTitleActivity extends AppCompatActivity implements Wizardable {

    // constants
    private static final String TAG = WizardAskStepTitleActivity.class.getName();
    /**
     * The description step comes next. No previous step is set, so getPreviousStepActivity returns
     * null unless a caller sets one.
     */
    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAskStepDescriptionActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = null;

    // graphics
    private Toolbar toolbar;
    private EditText mTitle;
    private FloatingActionButton mBtnNext;
    /**
     * Next is visible only while the title passes validation, so the click does no check of its
     * own.
     */
    private View.OnClickListener onBtnNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onBtnNextClickListener");

            MyApp myapp = (MyApp)getApplicationContext();

            Content tempContent = myapp.getTempContent();
            // The title is stored untrimmed even though validation trims it: "  Bike  " passes and
            // is saved with its spaces.
            tempContent.setTitle(mTitle.getText().toString());

            // nextStepActivity is used as it stands, so setNextStepActivity can send Next to
            // another step.
            Intent intent = new Intent(getApplicationContext(), nextStepActivity);
            // This request code lets onActivityResult recognise the reply of the next step.
            startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
        }
    };
    /**
     * Nothing in this class sets it to false, so a title is always required here.
     */
    private boolean isRequired = true;

    // proprietà
    private Class<? extends Wizardable> nextStepActivity = NEXT_STEP_ACTIVITY;
    private Class<? extends Wizardable> previousStepActivity = PREVIOUS_STEP_ACTIVITY;

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, marking the span in which this step is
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
     * Sends one screen view per creation, tagged with &uid set to the username when a user is
     * logged in; it does nothing without a tracker.
     */
    protected void googleAnalyticsInit() {
        // Get tracker.
        Tracker t = ((MyApp) getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);

        if(t!=null) {
            // Set screen name.
            String username=null;
            if (FUtils.getUserLogged(this) != null)
                username = FUtils.getUserLogged(this).getUsername();

            String screenName = "WizardAddContent - Step Title";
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

        // Shows the keyboard as soon as the screen opens, since typing is the only input here.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        googleAnalyticsInit();

        // activity settings
        setTitle(R.string.wizard_add_content_step_title_activity_title);
        setContentView(R.layout.activity_wizard_ask_step_title);

        registerViews();
        initViews();
    }

    private void registerViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = (EditText)findViewById(R.id.et_title);
        mBtnNext = (FloatingActionButton)findViewById(R.id.next_step_button);
    }

    protected void initViews() {
        // The toolbar becomes the action bar before it is requested, so getSupportActionBar
        // returns it on the next line.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mBtnNext.setOnClickListener(onBtnNextClickListener);

        // Only afterTextChanged acts; the other two callbacks just log.
        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "Title - onTextChanged");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d(TAG, "Title - beforeTextChanged");
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "Title - afterTextChanged");
                // Runs after every edit, so Next appears and disappears as the user types.
                validationInput();
            }
        });

        // An empty title is refused from the start.
        validationInput();
    }

    /**
     * The Next button is shown only while FUtils.isValidString accepts the title, or always when
     * isRequired is false.
     */
    private void validationInput() {
        // Example: "   " trims to an empty string and hides Next, while "Bike" shows it if
        // isValidString accepts it.
        boolean isValid = false;

        if (isRequired) {
            if (FUtils.isValidString(mTitle.getText().toString().trim()))
                isValid = true;
        } else {
            isValid = true;
        }

        if (isValid) {
            mBtnNext.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden button takes no layout space.
            mBtnNext.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // RESULT_OK from a later step closes this step with RESULT_OK as well, unwinding the
            // wizard.
            case FUtils.ADD_A_NEW_ITEM_REQUEST:
                // Any other result, such as Back from the next step, leaves this step open with
                // the typed title.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

        }

        // The superclass still receives every result, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, leaving without setting RESULT_OK.
                onBackPressed();
                handled = true;
                break;
        }

        if (handled) return true;
        else return super.onOptionsItemSelected(item);
    }

    /**
     * Wizardable accessors for the neighbouring steps.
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
