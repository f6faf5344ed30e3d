/*
 * Wizard step that collects a content title and allows moving on only when the title's length
 * reaches a minimum read from resources. onCreate sets up analytics, the layout, the toolbar and
 * the view references. onStart attaches a text watcher that reruns validationInput on every edit,
 * and onCreateOptionsMenu stores the menu and validates once so the next item starts in the right
 * state. Choosing next copies the title into the application's shared temp content and starts the
 * next step for a result. A RESULT_OK from that step is passed back to this step's caller, and
 * this step finishes.
 */
package it.smart21.android.activities.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.MyApplication.TrackerName;

/**
 * Unlike the price step, this step has no confirmation dialog. Next saves and moves on directly.
 */
public class WizardAddContentStepTitleActivity
    extends AppCompatActivity
	implements Wizardable
{
	private static final String WIZARD_TYPE = "content";
	private static final String TAG = WizardAddContentStepTitleActivity.class.getName();

	/* STEP - INIZIO */
	public static final Class<? extends Wizardable> DEFAULT_NEXT_STEP_ACTIVITY = WizardAddContentStepDescriptionActivity.class;
	/**
	 * The defaults place this step after the image step and before the description step.
	 */
	public static final Class<? extends Wizardable> DEFAULT_PREVIOUS_STEP_ACTIVITY = WizardAddContentStepImageActivity.class;
	/* STEP - FINE */
	
	// Options
	private boolean isRequired = true;
	/**
	 * goNextStep reads this. setNextStepActivity can redirect the wizard before next is pressed.
	 */
	private Class<? extends Wizardable> nextStepActivity = DEFAULT_NEXT_STEP_ACTIVITY;
	/**
	 * This class only stores and returns this value.
	 */
	private Class<? extends Wizardable> previousStepActivity = DEFAULT_PREVIOUS_STEP_ACTIVITY;
	
	// GUI - INIZIO //
    private TextView      tvMessage;
	private TextView      tvHint;
	private TextView      tvValidation;
	private EditText      etTitle;
    // GUI - FINE //
	
	// Menu
	private Menu mOptionsMenu;
	
	/**
	 * The watcher is attached here. etTitle was already bound by registerViews during onCreate,
	 * which runs earlier.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		// Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		this.initViews();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	/**
	 * Sets the screen name and sends one screen view. The view carries &uid only when a user is
	 * logged in.
	 */
	protected void googleAnalyticsInit() {
        // get the app's shared tracker instance
        Tracker mTracker = ((MyApplication)getApplication()).getTracker(TrackerName.APP_TRACKER);
 
        // Without a tracker, no hit is sent.
        if (mTracker == null) {
            return;
        }
        
        // User id
        String uid = null;
        if (FUtils.getUserLogged(this) != null)
	        uid = FUtils.getUserLogged(this).getUsername();
        
        // set screen name
        String screenName = "WizardAddContent - Step Title";
        mTracker.setScreenName(screenName);
 
        // send a screen view, including the user id when available
        if (uid != null)
        {
	        ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
	        builder.set("&uid", uid);
	        mTracker.send(builder.build());
        }
        else
	        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
	
    /**
     * The layout must be set before the toolbar and the other views are looked up with
     * findViewById.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Analytics
        googleAnalyticsInit();
    	
    	// Set Title
    	this.setTitle(R.string.wizard_add_content_step_title_activity_title);

        this.setContentView(R.layout.wizard_add_content_step_title_activity);
        
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar is called first so that getSupportActionBar returns the toolbar's
        // bar for enabling the up button.
        this.setSupportActionBar(toolbar);
        
        // Action Bar
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        this.registerViews();
    }
    
	private void registerViews()
	{
    	this.tvMessage           = (TextView)      findViewById(R.id.tv_message);
    	this.tvHint              = (TextView)      findViewById(R.id.tv_hint);
    	this.tvValidation        = (TextView)      findViewById(R.id.tv_validation);
    	this.etTitle             = (EditText)      findViewById(R.id.et_title);
	}
    
    protected void initViews()
    {
    	// Only afterTextChanged validates. The other two callbacks only log.
    	etTitle.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                Log.d(TAG, "Title - afterTextChanged");
                validationInput();
            }

			@Override
			public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
				Log.d(TAG, "Title - beforeTextChanged");
			}

			@Override
			public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
				Log.d(TAG, "Title - onTextChanged");
			}
        });
    }
    
    /**
     * Leaves the menu item alone until onCreateOptionsMenu has stored mOptionsMenu, which it does
     * just before its own call here. The text watcher also runs this on every edit.
     */
    private void validationInput()
    {
    	// Validazione dati
    	boolean isValid = false;
    	if (this.isRequired)
    	{
    		// The minimum comes from an integer resource, so it can be changed without code edits.
    		// With a minimum of 5, "Sale" (4 characters) keeps next disabled and "Sales" enables
    		// it.
    		int min_title = getResources().getInteger(R.integer.new_deal_min_title_length);
	    	// The check counts the characters in the EditText, so leading and trailing spaces
	    	// count toward the minimum.
	    	if (etTitle.length() >= min_title)
	    	{
	    		isValid = true;
	    		tvValidation.setVisibility(View.INVISIBLE);
	    	}
	    	else
	    	{
	    		isValid = false;
	    		tvValidation.setVisibility(View.VISIBLE);
	    	}
    	}
    	else
    	{
    		// When the step is not required, any title, even an empty one, passes.
    		isValid = true;
    		tvValidation.setVisibility(View.INVISIBLE);
    	}
    	
    	if (mOptionsMenu == null)
    		return;
    	MenuItem menuNextStep = mOptionsMenu.findItem(R.id.action_next);
    	if (isValid)
    		menuNextStep.setEnabled(true);
    	else
    		menuNextStep.setEnabled(false);
    }
    
	/**
	 * Acts only on ADD_A_NEW_ITEM_REQUEST with RESULT_OK. It forwards the result and finishes, so
	 * a successful later step closes this one as well.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	switch(requestCode) {
        case FUtils.ADD_A_NEW_ITEM_REQUEST:
        	if (resultCode == Activity.RESULT_OK)
        	{
        		// Next Step
        		if (data != null)
        		{
        			// The Content and ContentId extras are read and put back on the same intent
        			// before it is passed up.
        			data.putExtra("Content", data.getSerializableExtra("Content"));
        			data.putExtra("ContentId", data.getStringExtra("ContentId"));
					setResult(Activity.RESULT_OK, data);
        		}
        		else
        			setResult(Activity.RESULT_OK);
	            finish();
        	}
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Writes the current text, possibly empty, into the temp content that later steps share.
     */
    private void saveInput()
    {
    	MyApplication myapp = (MyApplication)getApplicationContext();
        myapp.getTempContent().setTitle(etTitle.getText().toString());
    }
    
    /**
     * Started for a result so the next step's outcome comes back through onActivityResult.
     */
    private void goNextStep()
    {
    	Intent intent = new Intent(this, this.nextStepActivity);
		startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
    }
    
    /**
     * The title is saved before navigating, so the next step already sees it.
     */
    public void actionNext()
    {
    	Log.d(TAG, "actionNext");
    	
    	// Salvo l'input
    	this.saveInput();

    	// Vado al prossimo step
    	this.goNextStep();
    }
    
	/**
	 * The menu is stored before the menu inflation and the first validation, so validationInput
	 * can set the next item's initial enabled state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    
		// Save
		mOptionsMenu = menu;
		
		// Inflate the menu; this adds items to the action bar if it is present.
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.wizard_add_content_step_generic_activity_menu, menu);
	    
	    // Validazione dell'input
	    this.validationInput();
	    
	    return true;
	}

	/**
	 * The home button goes back, the next item runs actionNext, and anything else falls through to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		// Variabili
    	boolean isOptionsSelected = true;
    	
        //  Gestisco il click sul OptionsMenu
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	        {
	        	// Torno a cio' che avevo selezionato
	            onBackPressed();
	            break;
	        }
	        case R.id.action_next:
	        {
	        	this.actionNext();
	            break;
	        }
	        default:
	        {
	            isOptionsSelected = super.onOptionsItemSelected(item);
	        }
        }
	    return isOptionsSelected;
	}
	
	/**
	 * GETTER / SETTER
	 */
	
	public TextView getTvMessage() {
		return tvMessage;
	}

	public TextView getTvHint() {
		return tvHint;
	}

	public TextView getTvValidation() {
		return tvValidation;
	}

	public EditText getEtTitle() {
		return etTitle;
	}

	public void setTvMessageText(String text) {
		this.tvMessage.setText(text);
	}

	public void setTvHintText(String text) {
		this.tvHint.setText(text);
	}

	public void setTvValidationText(String text) {
		this.tvValidation.setText(text);
	}

	public void setEtTitleText(String text) {
		this.etTitle.setText(text);
	}

	public void setEtTitleHint(String text) {
		this.etTitle.setHint(text);
	}
	
	/**
	 * 
	 * @return Informa se la modifica di questo campo è richiesta
	 */
	public boolean isRequired() {
		return isRequired;
	}

	/**
	 * 
	 * @param isRequired Modifica di questo campo è richiesta (default true)
	 */
	public void setRequired(boolean isRequired) {
		// Takes effect at the next validationInput run, which happens on an edit or on menu
		// creation.
		this.isRequired = isRequired;
	}
	
	@Override
	public Class<? extends Wizardable> getPreviousStepActivity() {
		return this.previousStepActivity;
	}

	@Override
	public void setPreviousStepActivity(Class<? extends Wizardable> previousStepActivity) {
		this.previousStepActivity = previousStepActivity;
	}

	@Override
	public Class<? extends Wizardable> getNextStepActivity() {
		return this.nextStepActivity;
	}

	@Override
	public void setNextStepActivity(Class<? extends Wizardable> nextStepActivity) {
		this.nextStepActivity = nextStepActivity;
	}

	/**
	 * Static, so it can be read without an instance. It returns "content".
	 */
	public static String getWizardType() {
		return WIZARD_TYPE;
	}
}
