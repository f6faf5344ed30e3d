package it.smart21.android.activities.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.activities.ShopsListNearestActivity;
import it.smart21.android.model.Shop;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.MyApplication.TrackerName;

/**
 * Place step of the add-content wizards. The user picks a place from ShopsListNearestActivity
 * (request 7); the choice is shown by name and stored in the temp content when going on.
 */
public class WizardAddContentStepPoiActivity
    extends AppCompatActivity
	implements Wizardable
{
	private static final String WIZARD_TYPE = "content";
	private static final String TAG = WizardAddContentStepPoiActivity.class.getName();

	// request code per startActivityForResult
	private static final int REQUEST_SELECT_POI = 7;
	private static final int REQUEST_NEXT_STEP = 50;

	/* STEP - INIZIO */
	public static final Class<? extends Wizardable> DEFAULT_NEXT_STEP_ACTIVITY = WizardAddContentStepValidityActivity.class;
	public static final Class<? extends Wizardable> DEFAULT_PREVIOUS_STEP_ACTIVITY = WizardAddContentStepDescriptionActivity.class;
	/* STEP - FINE */
	
	// Options
	private boolean isRequired = true;
	private Class<? extends Wizardable> nextStepActivity = DEFAULT_NEXT_STEP_ACTIVITY;
	private Class<? extends Wizardable> previousStepActivity = DEFAULT_PREVIOUS_STEP_ACTIVITY;
	
	// Place chosen, null until the user picks one
	private Shop poi = null;
	
	// GUI - INIZIO //
    private TextView      tvMessage;
	private TextView      tvHint;
	private TextView      tvValidation;
	private TextView      tvPoiName;
    // GUI - FINE //
	
	// Menu
	private Menu mOptionsMenu;
	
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
	
	protected void googleAnalyticsInit() {
        // get the app's shared tracker instance
        Tracker mTracker = ((MyApplication)getApplication()).getTracker(TrackerName.APP_TRACKER);
 
        if (mTracker == null) {
            return;
        }
        
        // User id
        String uid = null;
        if (FUtils.getUserLogged(this) != null)
	        uid = FUtils.getUserLogged(this).getUsername();
        
        // set screen name
        String screenName = "WizardAddContent - Step Poi";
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
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Analytics
        googleAnalyticsInit();
    	
    	// Set Title
    	this.setTitle(R.string.wizard_add_content_step_poi_activity_title);

        this.setContentView(R.layout.wizard_add_content_step_poi_activity);
        
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        
        // Action Bar
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        this.registerViews();
        
        // A place already chosen in this wizard is shown again.
        MyApplication myapp = (MyApplication)getApplicationContext();
        this.poi = myapp.getTempContent().getShopObject();
        if (savedInstanceState != null && savedInstanceState.containsKey("poi"))
        	this.poi = (Shop) savedInstanceState.getSerializable("poi");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("poi", poi);
    }
    
	private void registerViews()
	{
    	this.tvMessage           = (TextView)      findViewById(R.id.tv_message);
    	this.tvHint              = (TextView)      findViewById(R.id.tv_hint);
    	this.tvValidation        = (TextView)      findViewById(R.id.tv_validation);
    	this.tvPoiName           = (TextView)      findViewById(R.id.tv_poi_name);
	}
    
    /**
     * Runs from onStart. Subclasses call it first, then set their own message and hint.
     */
    protected void initViews()
    {
    	tvPoiName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPoi();
			}
		});
    	
    	if (poi != null)
    		tvPoiName.setText(poi.getName());
    	
    	this.validationInput();
    }
    
    /**
     * action_next is enabled only when a place is chosen, or always when the step is not
     * required.
     */
    private void validationInput()
    {
    	boolean isValid = false;
    	if (this.isRequired)
    	{
	    	if (poi != null && poi.getId() != null)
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
    		isValid = true;
    		tvValidation.setVisibility(View.INVISIBLE);
    	}
    	
    	// Before the menu exists, onCreateOptionsMenu validates again.
    	if (mOptionsMenu == null)
    		return;
    	MenuItem menuNextStep = mOptionsMenu.findItem(R.id.action_next);
    	menuNextStep.setEnabled(isValid);
    }
    
    /**
     * The chosen place comes back in onActivityResult under request 7 as the "PoiSelected" extra.
     */
    public void selectPoi()
    {
    	Log.d(TAG, "selectPoi");
    	Intent intent = new Intent(this, ShopsListNearestActivity.class);
    	startActivityForResult(intent, REQUEST_SELECT_POI);
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	switch(requestCode) {
    	case REQUEST_SELECT_POI:
    		if (resultCode == Activity.RESULT_OK && data != null)
    		{
    			poi = (Shop) data.getSerializableExtra("PoiSelected");
    			if (poi != null)
    				tvPoiName.setText(poi.getName());
    			validationInput();
    		}
    		break;
        // A RESULT_OK from the next step is passed to this step's caller and this step finishes,
        // so the steps close one after another. A cancel leaves this step open.
        case REQUEST_NEXT_STEP:
        	if (resultCode == Activity.RESULT_OK)
        	{
        		// The data, when present, carries the "Content" and "ContentId" of the new content.
        		if (data != null)
					setResult(Activity.RESULT_OK, data);
        		else
        			setResult(Activity.RESULT_OK);
	            finish();
        	}
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Stores the chosen place, which may be null when isRequired is false.
     */
    private void saveInput()
    {
    	MyApplication myapp = (MyApplication)getApplicationContext();
        myapp.getTempContent().setShopObject(poi);
        if (poi != null)
        	myapp.setLastPoi(poi);
    }
    
    private void goNextStep()
    {
    	Intent intent = new Intent(this, this.nextStepActivity);
		startActivityForResult(intent, REQUEST_NEXT_STEP);
    }
    
    public void actionNext()
    {
    	Log.d(TAG, "actionNext");
    	
    	// Salvo l'input
    	this.saveInput();

    	// Vado al prossimo step
    	this.goNextStep();
    }
    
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
    	boolean isOptionsSelected = true;
    	
        switch (item.getItemId())
        {
            // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	        {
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
	
	public void setTvMessageText(String text) {
		this.tvMessage.setText(text);
	}

	public void setTvHintText(String text) {
		this.tvHint.setText(text);
	}
	
	/**
	 * 
	 * @param isRequired Modifica di questo campo è richiesta (default true)
	 */
	public void setRequired(boolean isRequired) {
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

	public static String getWizardType() {
		return WIZARD_TYPE;
	}
}
