/*
 * Photo wizard step for choosing a point of interest, placed after the description step and before
 * the preview. It adds a prompt and a hint to the generic POI step and flags the step as required.
 */
package it.smart21.android.activities.wizard.photo;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPoiActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddPhotoStepPoiActivity extends WizardAddContentStepPoiActivity implements Wizardable {
	
	private static final String WIZARD_TYPE = "photo"; 
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddPhotoStepPreviewActivity.class;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddPhotoStepDescriptionActivity.class;
	
	public WizardAddPhotoStepPoiActivity(){
		super();
		// Passes true to the inherited required flag; the constructor does this before the step
		// links are set.
		this.setRequired(true);
		this.setNextStepActivity(NEXT_STEP_ACTIVITY);
		this.setPreviousStepActivity(PREVIOUS_STEP_ACTIVITY);
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		
		String message = getResources().getString(R.string.wizard_add_photo_step_poi_message);
		super.setTvMessageText(message);
		
		message = getResources().getString(R.string.wizard_add_photo_step_poi_hint);
		super.setTvHintText(message);
		
	}
	
	public static String getWizardType(){
		return WIZARD_TYPE;
	}
}
