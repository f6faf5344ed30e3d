package it.smart21.android.activities.wizard.ad;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepImageActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.utils.FUtils;

/**
 * First step of the ad wizard. The image can be skipped from the action bar.
 */
public class WizardAddAdStepImageActivity extends
		WizardAddContentStepImageActivity implements Wizardable {
	
	private static final String WIZARD_TYPE  = "ad";
	private static final String TAG = WizardAddAdStepImageActivity.class.getName();
	
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddAdStepDescriptionActivity.class;
	/**
	 * Null because this is the first step, so there is nothing before it.
	 */
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = null;
	
	
	public WizardAddAdStepImageActivity() {
		// Next activity
		setNextStepActivity( NEXT_STEP_ACTIVITY );
		
		// Previous activity
		setPreviousStepActivity( PREVIOUS_STEP_ACTIVITY );
	}
	
	public static String getWizardType() {
		return WIZARD_TYPE;
	}
	
	
	/** <p>Crea opzioni menu</p>*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.wizard_add_content_step_skip_activity_menu, menu );
		
		// Returning true makes the inflated skip menu visible.
		return true;
		
	}
	
	/** 
	 * <p>Richiamato quando viene selezionata una opzione del menu</p>
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		
		boolean handled = true;
		
		// Handle presses on the action bar items
		
		int id = item.getItemId();
		// Home behaves like the back button. Unknown items go to the parent, and its result is
		// returned.
		if ( id == android.R.id.home ) {
			
			// Chiude pagina
			onBackPressed();
			
		} else if ( id == R.id.action_skip ) {
			
			// Procedi al prossimo step
	        actionSkip();
	        
		} else {
			
			// Notifica il sistema
			handled = super.onOptionsItemSelected( item );
			
		}
		
		return handled;
		
	}
	
	
	/** 
	 * <p>Procede al prossimo step</p>
	 */
	public void actionSkip() {
		
		Log.d( TAG, "actionSkip" );
		
		Intent intent = new Intent(this, getNextStepActivity());
        // Opens the description step without an image, for a result with request code 50.
        startActivityForResult( intent, FUtils.ADD_A_NEW_ITEM_REQUEST );
		
	}
	
	
}
