/*
 * First step of the "cover" wizard, with no previous step and the place step next. It keeps the
 * parent's image behaviour and only swaps in a cover-specific message after the parent has set up
 * its views.
 */
package it.smart21.android.activities.wizard.cover;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepImageActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddCoverStepImageActivity extends
		WizardAddContentStepImageActivity implements Wizardable {
	
	private static final String WIZARD_TYPE  = "cover";
	
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddCoverStepPoiActivity.class;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = null;
	
	
	public WizardAddCoverStepImageActivity() {
		// Next activity
		setNextStepActivity( NEXT_STEP_ACTIVITY );
		
		// Previous activity
		setPreviousStepActivity( PREVIOUS_STEP_ACTIVITY );
	}
	
	
	/**
	 * <p>Init content views</p>
	 */
	@Override
	protected void initViews() {
		// The cover message is written after the parent's own view setup.
		super.initViews();
		String message = getResources().getString( R.string.wizard_add_cover_step_image_message );
		super.setTvMessageText( message );
	}
	
	public static String getWizardType() {
		return WIZARD_TYPE;
	}
	
}
