/*
 * First step of the photo wizard, where the image is picked. It reuses the generic image step,
 * points forward to the title step and sets the photo prompt once the inherited views are set up.
 */
package it.smart21.android.activities.wizard.photo;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepImageActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddPhotoStepImageActivity extends WizardAddContentStepImageActivity implements Wizardable {
	
	private static final String WIZARD_TYPE = "photo";
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddPhotoStepTitleActivity.class;
	/**
	 * Null because no step comes before the image step in this chain.
	 */
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = null;
	
	public WizardAddPhotoStepImageActivity(){
		super();
		this.setNextStepActivity(NEXT_STEP_ACTIVITY);
		this.setPreviousStepActivity(PREVIOUS_STEP_ACTIVITY);
	}
	
	@Override
	protected void initViews() {		
		super.initViews();		
		String message = getResources().getString(R.string.wizard_add_photo_step_image_message);
		super.setTvMessageText(message);	
	}
	
	public static String getWizardType(){
		return WIZARD_TYPE;
	}
}
