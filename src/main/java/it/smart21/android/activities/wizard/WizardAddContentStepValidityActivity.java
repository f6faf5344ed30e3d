/*
 * Runs the wizard step where the user picks a start and an end of validity for a new content item.
 * It checks them as they change and enables the next-step menu action only when both parse and the
 * start is strictly earlier than the end. Text reaches the two fields through a date-time dialog
 * or the public setters, and the watchers added in initViews re-run validationInput on each
 * change; that method also needs the options menu to exist. On next, the parsed dates are written
 * as strings into the temporary content held by MyApplication, and the following step is started
 * for a result. When a later step reports RESULT_OK, this step passes that result back and
 * finishes, so the chain of steps closes in turn.
 */
package it.smart21.android.activities.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.utils.DateTimeDialogFragment;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.Date;
import java.util.Locale;

public class WizardAddContentStepValidityActivity extends FragmentActivity implements Wizardable {

	private static final String TAG = "WizardAddContentStepValidityActivity";
	private static final String WIZARD_TYPE = "content";
	
	public static final Class<? extends Wizardable> DEFAULT_NEXT_STEP_ACTIVITY = WizardAddContentStepPriceActivity.class;
	public static final Class<? extends Wizardable> DEFAULT_PREVIOUS_STEP_ACTIVITY = WizardAddContentStepPoiActivity.class;
	/**
	 * Navigation targets start from the defaults but can be replaced through the Wizardable
	 * setters. goNextStep launches whatever nextStepActivity holds at that moment.
	 */
	private Class<? extends Wizardable> nextStepActivity = WizardAddContentStepValidityActivity.DEFAULT_NEXT_STEP_ACTIVITY;
	private Class<? extends Wizardable> previousStepActivity = WizardAddContentStepValidityActivity.DEFAULT_PREVIOUS_STEP_ACTIVITY;
	/**
	 * Stays true because setRequired refuses every change, so validationInput always takes the
	 * checking branch.
	 */
	private  boolean isRequired = true;
	
	// Variabili oggetti View
	private TextView tvMessage;
	private TextView tvValidation;
	private TextView tvValidityFromLabel;
	private TextView tvValidityFrom;
	private TextView tvValidityToLabel;
	private TextView tvValidityTo;

	/**
	 * Holds the last values parsed by validationInput, or null when a field failed to parse.
	 * saveInput reads these fields, so they are only as current as the latest validation.
	 */
	private Date startDate;
	private Date endDate;
	
	/**
	 * Set in onCreateOptionsMenu. validationInput dereferences it to toggle the next action, so
	 * validation must not run before the menu exists.
	 */
	private Menu mOptionsMenu;
	
	@Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);     
        
        // Attached on every start, after onCreate has put back any saved text, so that restoring
        // the text does not fire validationInput.
        initViews();
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);        
    }
	
	protected void googleAnalyticsInit() {
    	// Get tracker.
        Tracker t = ((MyApplication) getApplication()).getTracker(
            MyApplication.TrackerName.APP_TRACKER);
        // When the tracker is null, no hit is sent. When a user is logged in, the username goes
        // with the screen view as the &uid field.
        if (t != null) {
	        	// Send a screen view.
	        	String tracker_uid = null;
	        	if (FUtils.getUserLogged(this) != null)
	        		tracker_uid = FUtils.getUserLogged(this).getUsername();
	        	String screenName = "WizardAddContent - Step Validity";
	        	t.setScreenName(screenName);
	    		if (tracker_uid != null)
	    			t.send(new HitBuilders.ScreenViewBuilder().set("&uid", tracker_uid).build());
	    		else
	    			t.send(new HitBuilders.ScreenViewBuilder().build());
        }   
    }
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Runs on every creation, so a recreation such as after rotation reports the screen view
        // again.
        googleAnalyticsInit();
        
        setTitle(R.string.wizard_add_content_step_validity_activity_title);
        
        setContentView(R.layout.wizard_add_content_step_validity_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Registrazione View
        registerViews();
        // Dates picked before the activity was recreated (the watchers are not added yet)
        if (savedInstanceState != null) {
        	tvValidityFrom.setText(savedInstanceState.getCharSequence("validityFrom"));
        	tvValidityTo.setText(savedInstanceState.getCharSequence("validityTo"));
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the displayed text rather than the Date fields so that onCreate can put the picked
        // values back. The dates are parsed from that text again when validation next runs.
        outState.putCharSequence("validityFrom", tvValidityFrom.getText());
        outState.putCharSequence("validityTo", tvValidityTo.getText());
    }
    
    /**
     * Registrazione View
     */
    private void registerViews() {
    	// Message
        tvMessage = (TextView) findViewById(R.id.tv_message);
        // Validation
        tvValidation = (TextView) findViewById(R.id.tv_validation);
        // Start Message
        tvValidityFromLabel = (TextView) findViewById(R.id.tv_validity_from_label);
        // Start date
        tvValidityFrom = (TextView) findViewById(R.id.tv_validity_from);
        // End Message
        tvValidityToLabel = (TextView) findViewById(R.id.tv_validity_to_label);
        // End date
        tvValidityTo = (TextView) findViewById(R.id.tv_validity_to);
    }
    
	protected void initViews() {
		tvValidityFrom.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d(TAG, "Start date - onTextChanged");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.d(TAG, "Start date - beforeTextChanged");
			}
			
			// Only afterTextChanged acts; the other two callbacks just log.
			public void afterTextChanged(Editable s) {
				Log.d(TAG, "Start date - afterTextChanged");
				// Validation
				validationInput();
			}
		});
		
		tvValidityTo.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.d(TAG, "End date - onTextChanged");
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				Log.d(TAG, "End date - beforeTextChanged");
			}
			
			public void afterTextChanged(Editable s) {
				Log.d(TAG, "End date - afterTextChanged");
				// Validation
				validationInput();
			}
		});
	}
	
	/**
	 * Parses both fields with the pattern dd/MM/yyyy HH:mm in the Italian locale, and any
	 * exception from a parse leaves that date null. It then shows one of four messages, or hides
	 * the message and enables next. For example, a start of 10:00 and an end of 09:00 on the same
	 * day both parse, but the start is not before the end, so the ordering message shows and next
	 * is disabled. Equal values fail too, because before is strict.
	 */
	private void validationInput() {
		boolean isValid = false;
		
		if (isRequired) {
			// Get Start Date
			String dealStart = tvValidityFrom.getText().toString();
			try {
				startDate = FUtils.convertStringToDate(dealStart, "dd/MM/yyyy HH:mm", Locale.ITALY);
			} catch (Exception e) {
				startDate = null;
			}
			// Get End Date
			String dealEnd = tvValidityTo.getText().toString();
			try {
				endDate = FUtils.convertStringToDate(dealEnd, "dd/MM/yyyy HH:mm", Locale.ITALY);
			} catch (Exception e) {
				endDate = null;
			}
						
			// The checks run in this order, so a single missing date gets its own message and the
			// ordering check runs only when both dates are present.
			if (startDate == null && endDate == null) {
				// Errore
				tvValidation.setText(
						R.string.wizard_item_step_validity_date_validation);
				tvValidation.setVisibility(View.VISIBLE);
			} else if (startDate == null) {
				// Errore
				tvValidation.setText(
						R.string.wizard_item_step_validity_start_date_validation);
				tvValidation.setVisibility(View.VISIBLE);	
			} else if (endDate == null) {
				// Errore
				tvValidation.setText(
						R.string.wizard_item_step_validity_end_date_validation);
				tvValidation.setVisibility(View.VISIBLE);
			} else {
				// Controllo date
				if (startDate.before(endDate)) {
					// Nessun errore
					tvValidation.setVisibility(View.INVISIBLE);	
					isValid = true;
				} else {
					// Errore
					tvValidation.setText(
						R.string.wizard_item_step_validity_dates_validation);
					tvValidation.setVisibility(View.VISIBLE);
				}
			}
		} else {
			isValid = true;
			tvValidation.setVisibility(View.INVISIBLE);	
		}
		
		// Cofigurazione azioni
		MenuItem menuNextStep = mOptionsMenu.findItem(R.id.action_next); 
		// A disabled item is not delivered to onOptionsItemSelected, so the menu cannot reach
		// actionNext while the dates are invalid.
		if (isValid) {
			menuNextStep.setEnabled(true);
		} else {
			menuNextStep.setEnabled(false);
		}
	}
    
	/*
	 * Start a new activity by specifying the activity will start 
	 * and the request code, then check the result of the operation 
	 * returned by this callback (non il valore inserito).
	 * 
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request started by goNextStep is handled. On RESULT_OK from the next step, this
		// activity passes the result on, with the Content and ContentId extras when data is
		// present, and finishes; each step in the chain does the same until the wizard's caller
		// receives it. Any other result code, such as when the user goes back, leaves this step
		// open for editing.
		switch(requestCode) {
			case FUtils.ADD_A_NEW_ITEM_REQUEST:
				// Back button and confirmation
				if(resultCode == Activity.RESULT_OK){
                    if (data != null) {
                    	// The life cycle of each activity in Android is controlled 
                		// by the Android system itself, you need a way to keep the 
                		// information that was edited by the user available to the 
                		// activities that may be initialized after pressing the 
                		// back button, the confirmation button or exiting the application.                        		
                		
                		// Restoring information from the received intent 
                		// data to the initiating activity
                		data.putExtra("Content", data.getSerializableExtra("Content"));
                		data.putExtra("ContentId", data.getStringExtra("ContentId"));
                    	// Propagate result - Pass result to the calling activity
                        setResult(Activity.RESULT_OK, data);
                    } else {
                    	// Propagate result
                        setResult(Activity.RESULT_OK);
                    }
                    finish();                   
                }
               	break;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Salvataggio dei dati inseriti
	 */
	private void saveInput() {
		// The application object holds the content being built across the steps, and this step
		// adds only the start and end. The stored strings use dd/MM/yyyy HH:mm Z in the default
		// locale, which adds a time-zone offset that the displayed text lacks.
		MyApplication myapp = (MyApplication)getApplicationContext();
		// Get Start Date
		String strStart = FUtils.convertDateToString(startDate, "dd/MM/yyyy HH:mm Z", Locale.getDefault());
		// Get End Date
		String strEnd = FUtils.convertDateToString(endDate, "dd/MM/yyyy HH:mm Z", Locale.getDefault());
		// Salvataggio
		myapp.getTempContent().setStartDate(strStart);
		myapp.getTempContent().setEndDate(strEnd);
	}
	
	/**
	 * Vai allo step successivo
	 */
	private void goNextStep() {
		Intent intent = new Intent(this, nextStepActivity);
		// Uses the same request code that onActivityResult checks, so a completed later step
		// unwinds through this activity.
		startActivityForResult(intent, FUtils.ADD_A_NEW_ITEM_REQUEST);
	}
	
	/**
	 * Saves before launching so the next step already finds these dates in the shared content.
	 */
	public void actionNext() {
		Log.d(TAG, "actionNext");
		
		// Salvataggio
		saveInput();
		
		// Go
		goNextStep();
	}
    
    /**
     * The view passed in must be a TextView, or the cast fails. It is handed to the dialog through
     * setMyTextView, and once its text changes, the watcher runs validation again.
     */
    public void selectStartDate(View view) {
    	DialogFragment newFragment = DateTimeDialogFragment.newInstance(1, 4);
    	((DateTimeDialogFragment) newFragment).setMyTextView((TextView)view); 
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }
    
    public void selectEndDate(View view) {
    	// Differs from selectStartDate only in the second argument to newInstance. Both dialogs
    	// share the datePicker tag.
    	DialogFragment newFragment = DateTimeDialogFragment.newInstance(1, 5);
    	((DateTimeDialogFragment) newFragment).setMyTextView((TextView)view);
        newFragment.show(getSupportFragmentManager(), "datePicker");	
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inizializzazione menu option
    	mOptionsMenu = menu;

        // This is a convenient class for making it easy for an activity 
    	// to instantiate menu item views from XML files include in the resources.
        MenuInflater inflater = getMenuInflater();
        // Validation runs right after inflation, the first point where the next item exists, so
        // its enabled state matches the restored or empty fields from the start.
        inflater.inflate(R.menu.wizard_add_content_step_generic_activity_menu, menu);
        
        // Validation
        validationInput();
        return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for the two handled items, and any other item goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
        	// The up arrow enabled in onCreate acts like the back key, so it leaves this activity
        	// instead of starting previousStepActivity.
        	case android.R.id.home:
        		onBackPressed();
        	  	break;
        	case R.id.action_next:
        		actionNext();
        		break;
            default:
            	result = super.onOptionsItemSelected(item);
            	break;
        }
		return result;
	}

	public TextView getTvMessage() {
		return tvMessage;
	}
	
	public TextView getTvValidation() {
		return tvValidation;
	}

	public TextView getTvValidityFromLabel() {
		return tvValidityFromLabel;
	}

	public TextView getTvValidityFrom() {
		return tvValidityFrom;
	}

	public TextView getTvValidityToLabel() {
		return tvValidityToLabel;
	}

	public TextView getTvValidityTo() {
		return tvValidityTo;
	}

	public void setTvMessageText(String message) {
		tvMessage.setText(message);
	}
	
	public void setTvValidationText(String message) {
		tvValidation.setText(message);
	}
	
	public void setTvValidityFromLabelText(String message) {
		tvValidityFromLabel.setText(message);
	}
	
	/**
	 * Once initViews has run, setting text on either validity field fires its watcher, so these
	 * two setters also re-run validation.
	 */
	public void setTvValidityFromText(String message) {
		tvValidityFrom.setText(message);
	}
	
	public void setTvValidityToLabelText(String message) {
		tvValidityToLabel.setText(message);
	}
	
	public void setTvValidityToText(String message) {
		tvValidityTo.setText(message);
	}
	
	public boolean isRequired() {
		return isRequired;
	}

	/**
	 * Questo step è sempre obbligatorio
	 */
	public void setRequired(boolean isRequired) {
		// Throws on every call, whatever the argument, which keeps the step mandatory.
		throw new UnsupportedOperationException("This step is required!");
	}
	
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

	/**
	 * Static so a caller can compare a wizard type string without an instance. It returns content.
	 */
	public static String getWizardType() {
		return WIZARD_TYPE;
	}	
}
