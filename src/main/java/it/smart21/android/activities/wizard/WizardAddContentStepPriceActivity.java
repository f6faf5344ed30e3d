/*
 * Wizard step that collects a start price and an end price for new content, shows the discount
 * between them, and enables the action-bar next item only when the input passes. onCreate binds
 * the views, onStart attaches text watchers, and every edit runs validationInput, which parses
 * both prices, picks a message and colour band, and updates the next item once onCreateOptionsMenu
 * has stored the menu. Choosing next either shows a confirmation dialog when the start price is
 * empty, or saves both raw strings into the application's shared temp content and starts the next
 * step for a result. When that step returns RESULT_OK, this activity passes the data back to its
 * own caller and finishes.
 */
package it.smart21.android.activities.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import it.smart21.android.model.CustomDialogDelegate;
import it.smart21.android.utils.CustomDialogFragment;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.MyApplication.TrackerName;

/**
 * Wizardable exposes the next and previous step classes through setters. CustomDialogDelegate
 * supplies confirm(), which actionNext also calls directly when a start price is present.
 */
public class WizardAddContentStepPriceActivity
    extends FragmentActivity
	implements Wizardable, CustomDialogDelegate
{
	private static final String TAG = "WizardAddContentStepPriceActivity";
	private static final String WIZARD_TYPE = "content";

	/* STEP - INIZIO */
	public static final Class<? extends Wizardable> DEFAULT_NEXT_STEP_ACTIVITY = WizardAddContentStepPreviewActivity.class;
	/**
	 * The defaults place this step after the validity step and before the preview step.
	 */
	public static final Class<? extends Wizardable> DEFAULT_PREVIOUS_STEP_ACTIVITY = WizardAddContentStepValidityActivity.class;
	/* STEP - FINE */
	
	// Options
	private boolean isRequired = true;
	/**
	 * goNextStep reads this. It starts at the default and can be replaced through
	 * setNextStepActivity before next is pressed.
	 */
	private Class<? extends Wizardable> nextStepActivity = DEFAULT_NEXT_STEP_ACTIVITY;
	/**
	 * This class only stores and returns this value. Nothing in it navigates back with it.
	 */
	private Class<? extends Wizardable> previousStepActivity = DEFAULT_PREVIOUS_STEP_ACTIVITY;
	
	// GUI - INIZIO //
    private TextView      tvMessage;
	private TextView      tvHint;
	private TextView      tvValidation;
	private TextView      tvStartPriceLabel;
	private EditText      etStartPrice;
	private TextView      tvEndPriceLabel;
	private EditText      etEndPrice;
	/**
	 * Hidden whenever the discount cannot be computed or comes out negative.
	 */
	private TextView      tvDiscount;
    // GUI - FINE //
	
	// Menu
	private Menu mOptionsMenu;
	
	/**
	 * initViews runs here rather than in onCreate. The EditText references it uses were filled by
	 * registerViews, which runs during onCreate and so always before this.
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
	 * Sends one screen view per onCreate. The hit carries the logged user's username as &uid when
	 * a user is logged in.
	 */
	protected void googleAnalyticsInit() {
        // get the app's shared tracker instance
        Tracker mTracker = ((MyApplication)getApplication()).getTracker(TrackerName.APP_TRACKER);
 
        // Without a tracker, no screen name is set and no hit is sent.
        if (mTracker == null) {
            return;
        }
        
        // User id
        String uid = null;
        if (FUtils.getUserLogged(this) != null)
	        uid = FUtils.getUserLogged(this).getUsername();
        
        // set screen name
        String screenName = "WizardAddContent - Step Price";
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
     * setContentView must come before registerViews, because findViewById only searches the layout
     * that is already set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Analytics
        googleAnalyticsInit();
    	
    	// Set Title
    	this.setTitle(R.string.wizard_add_content_step_price_activity_title);

        this.setContentView(R.layout.wizard_add_content_step_price_activity);
        
        // Action Bar
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
        this.registerViews();
    }
    
	private void registerViews()
	{
    	this.tvMessage           = (TextView)      this.findViewById(R.id.tv_message);
    	this.tvHint              = (TextView)      this.findViewById(R.id.tv_hint);
    	this.tvValidation        = (TextView)      this.findViewById(R.id.tv_validation);
    	this.tvStartPriceLabel   = (TextView)      this.findViewById(R.id.tv_start_price_label);
    	this.etStartPrice        = (EditText)      this.findViewById(R.id.et_start_price);
    	this.tvEndPriceLabel     = (TextView)      this.findViewById(R.id.tv_end_price_label);
    	this.etEndPrice          = (EditText)      this.findViewById(R.id.et_end_price);
    	this.tvDiscount          = (TextView)      this.findViewById(R.id.tv_discount);
	}
    
	protected void initViews()
	{
		// Only afterTextChanged triggers validation. The before and on callbacks only log.
		etStartPrice.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable editable)
            {
                Log.d(TAG, "StartPrice - afterTextChanged");
                validationInput();
            }

			@Override
			public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
				Log.d(TAG, "StartPrice - beforeTextChanged");
			}

			@Override
			public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
				Log.d(TAG, "StartPrice - onTextChanged");
			}
        });
		
		etEndPrice.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable editable)
            {
                Log.d(TAG, "EndPrice - afterTextChanged");
                validationInput();
            }

			@Override
			public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
				Log.d(TAG, "EndPrice - beforeTextChanged");
			}

			@Override
			public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
				Log.d(TAG, "EndPrice - onTextChanged");
			}
        });
	}
    
    /**
     * Shows a message for the current prices and returns whether next may be enabled. For example,
     * start 100 and end 60 give a discount of 40, which is valid with the medium message. Start
     * 100 and end 120 give -20, which is invalid. An empty or unparsable start price gives the
     * same message as a zero start price.
     */
    protected void validationInput()
    {
    	boolean isValid = false;
    	if (this.isRequired)
    	{
    		double iStartPrice = 0;
    		double iEndPrice   = 0;
    		String strStartPrice = this.etStartPrice.getText().toString();
    		String strEndPrice   = this.etEndPrice.getText().toString();
    		
    		try {
    			// An empty string also throws NumberFormatException here, so a blank start field
    			// lands in the outer handler.
    			iStartPrice = Double.parseDouble(strStartPrice);
    			// Rejecting zero here also keeps the discount division below from dividing by
    			// zero.
    			if (iStartPrice == 0)
    			{
    				this.tvValidation.setText(R.string.wizard_add_content_step_price_validation);
					int color = getResources().getColor(R.color.textColorHighlight);
    				tvValidation.setTextColor(color);
    				tvDiscount.setVisibility(View.INVISIBLE);
    				isValid = false;
    			}
    			else
    			{
	    			try {
	        			// A blank or unparsable end price is caught by the inner handler, which
	        			// shows the discount-not-valid message.
	        			iEndPrice = Double.parseDouble(strEndPrice);
	        			// The discount is a percentage of the start price: (100 - 75) / 100 * 100
	        			// = 25.
	        			double discount = ((iStartPrice - iEndPrice) / iStartPrice) * 100;
	    				String textDiscount = String.format(getResources().getString(R.string.wizard_add_content_step_price_discount), discount);
	        			this.tvDiscount.setText(textDiscount);
	    				this.tvDiscount.setVisibility(View.VISIBLE);
	        			// This is negative only when the end price is above the start price.
	        			if (discount < 0)
	        			{
	        				this.tvValidation.setText(R.string.wizard_add_content_step_price_validation_price_not_valid);
	    					int color = getResources().getColor(R.color.textColorHighlight);
	        				tvValidation.setTextColor(color);
	        				tvDiscount.setVisibility(View.INVISIBLE);
	        				isValid = false;
	        			}
	        			else
	        			{
	        				isValid = true;
	
	        				// Messaggio di convalida dello sconto
	        				if (discount <= 30)
	        				{
	        					this.tvValidation.setText(R.string.wizard_add_content_step_price_validation_discount_low);
	        					int color = getResources().getColor(R.color.textColorDiscountLow);
	        					tvValidation.setTextColor(color);
	        				}
	        				else if (discount > 30 && discount <= 50)
	        				{
	        					this.tvValidation.setText(R.string.wizard_add_content_step_price_validation_discount_medium);
	        					int color = getResources().getColor(R.color.textColorDiscountMedium);
	        					tvValidation.setTextColor(color);
	        				}
	        				else
	        				{
	        					this.tvValidation.setText(R.string.wizard_add_content_step_price_validation_discount_high);
	        					int color = getResources().getColor(R.color.textColorDiscountHigh);
	        					tvValidation.setTextColor(color);
	        				}
	        			}
	        		} catch (NumberFormatException nfe)
	        		{
	        			this.tvValidation.setText(R.string.wizard_add_content_step_price_validation_discount_not_valid);
	    				int color = getResources().getColor(R.color.textColorHighlight);
	    				tvValidation.setTextColor(color);
	    				tvDiscount.setVisibility(View.INVISIBLE);
	    				isValid = false;
	    			}
	    		}
    		} catch (NumberFormatException nfe)
    		{
    			this.tvValidation.setText(R.string.wizard_add_content_step_price_validation);
				int color = getResources().getColor(R.color.textColorHighlight);
				tvValidation.setTextColor(color);
				tvDiscount.setVisibility(View.INVISIBLE);
				isValid = false;
			}
    	}
    	else
    	{
			// When the step is not required, any input is accepted and the message is hidden.
			isValid = true;
			tvValidation.setVisibility(View.INVISIBLE);
    	}
    	
    	// The menu step waits for mOptionsMenu. onCreateOptionsMenu assigns it before it calls this
    	// method, and the text watchers call it again later.
    	if (mOptionsMenu == null)
    		return;
    	MenuItem menuNextStep = mOptionsMenu.findItem(R.id.action_next);
    	if (isValid)
    		menuNextStep.setEnabled(true);
    	else
    		menuNextStep.setEnabled(false);
    }
    
	/**
	 * Only results for ADD_A_NEW_ITEM_REQUEST with RESULT_OK are acted on. In that case this step
	 * forwards the result and finishes, so a successful later step closes each step that started
	 * it in turn.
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
        			// that is handed to setResult.
        			data.putExtra("Content", data.getSerializableExtra("Content"));
        			data.putExtra("ContentId", data.getStringExtra("ContentId"));
					setResult(Activity.RESULT_OK, data);
        		}
        		else
        			setResult(Activity.RESULT_OK);
	            // setResult is called before finish so the caller receives the result.
	            finish();
        	}
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Stores the raw text without parsing, so an empty field is saved as an empty string.
	 */
	private void saveInput()
	{
		MyApplication myapp = (MyApplication)getApplicationContext();
		myapp.getTempContent().setStartPrice(etStartPrice.getText().toString());
		myapp.getTempContent().setEndPrice(etEndPrice.getText().toString());
	}
	
	/**
	 * This starts the next step for a result, so its outcome returns through onActivityResult.
	 */
	private void goNextStep()
	{
		Intent intent = new Intent(this, this.nextStepActivity);
		startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
	}
	
	/**
	 * Saving must precede navigation, so the next step sees the updated prices in the shared temp
	 * content.
	 */
	@Override
	public void confirm() {
		
		// Salvo le modifiche fatte
		this.saveInput();
		
		// Go Next Step
		this.goNextStep();
	}
	
    /**
     * Next is enabled only after validation passes while isRequired is true, and validation fails
     * on an empty start price. So the dialog branch here is reached when isRequired is false.
     */
    public void actionNext()
    {
    	Log.d(TAG, "actionNext");

    	String strStartPrice = this.etStartPrice.getText().toString();
    	if (strStartPrice == null || strStartPrice.equals(""))
    	{
    		// Dialog di conferma
	    	String title           = this.getResources().getString(R.string.wizard_add_content_step_price_dialog_title);
			String message         = this.getResources().getString(R.string.wizard_add_content_step_price_dialog_message);
			String positiveBtnText = this.getResources().getString(R.string.wizard_add_content_step_price_dialog_ok);
			String negativeBtnText = this.getResources().getString(R.string.wizard_add_content_step_price_dialog_cancel);
			CustomDialogFragment myDialog = CustomDialogFragment.newInstance(title, message, positiveBtnText, negativeBtnText, true, true);
			myDialog.show(getSupportFragmentManager(), "Attenzione");
    	}
    	else
    	{
			// Confirm
			this.confirm();
    	}
    }
    
	/**
	 * The menu is stored before validationInput runs, so the first validation can set the next
	 * item's state. Returning true shows the menu.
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
	 * The home button goes back, the next item runs actionNext, and any other item is handled by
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

	public TextView getTvStartPriceLabel() {
		return tvStartPriceLabel;
	}

	public EditText getEtStartPrice() {
		return etStartPrice;
	}

	public TextView getTvEndPriceLabel() {
		return tvEndPriceLabel;
	}

	public EditText getEtEndPrice() {
		return etEndPrice;
	}

	public TextView getTvDiscount() {
		return tvDiscount;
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

	public void setTvStartPriceLabelText(String text) {
		this.tvStartPriceLabel.setText(text);
	}

	public void setEtStartPriceHint(String text) {
		this.etStartPrice.setHint(text);
	}

	public void setEtStartPriceText(String text) {
		this.etStartPrice.setText(text);
	}

	public void setTvEndPriceLabelText(String text) {
		this.tvEndPriceLabel.setText(text);
	}

	public void setEtEndPriceHint(String text) {
		this.etEndPrice.setHint(text);
	}

	public void setEtEndPriceText(String text) {
		this.etEndPrice.setText(text);
	}

	public void setTvDiscountText(String text) {
		this.tvDiscount.setText(text);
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
		// The new value takes effect the next time validationInput runs, which happens on an edit
		// or on menu creation.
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
	 * Static, so it can be read without an instance. It returns the same "content" type as the
	 * other content steps.
	 */
	public static String getWizardType() {
		return WIZARD_TYPE;
	}
}
