/*
 * Title step of the photo wizard, reached from the image step and leading to the description step.
 * It keeps the generic title behaviour and adds a photo-specific message and hint.
 */
package it.smart21.android.activities.wizard.photo;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepTitleActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddPhotoStepTitleActivity extends WizardAddContentStepTitleActivity implements Wizardable {
	
	private static final String WIZARD_TYPE = "photo"; 
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddPhotoStepDescriptionActivity.class;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddPhotoStepImageActivity.class;
	
	public WizardAddPhotoStepTitleActivity(){
		super();
		// Links are assigned in the constructor, so they are in place before any lifecycle
		// callback runs.
		this.setNextStepActivity(NEXT_STEP_ACTIVITY);
		this.setPreviousStepActivity(PREVIOUS_STEP_ACTIVITY);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		String message = getResources().getString(R.string.wizard_add_photo_step_title_message);
		super.setTvMessageText(message);		
		
		message = getResources().getString(R.string.wizard_add_photo_step_title_hint);
		super.setTvHintText(message);		
	}
	
	public static String getWizardType(){
		return WIZARD_TYPE;
	}
}
