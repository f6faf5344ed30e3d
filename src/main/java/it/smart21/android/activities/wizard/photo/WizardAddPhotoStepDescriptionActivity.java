/*
 * Photo wizard step that collects the description, placed between the title step and the
 * point-of-interest step. The base description activity does the work; this subclass supplies only
 * the step links and the photo-specific prompt.
 */
package it.smart21.android.activities.wizard.photo;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepDescriptionActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddPhotoStepDescriptionActivity extends WizardAddContentStepDescriptionActivity implements Wizardable {
	
	private static final String WIZARD_TYPE = "photo";
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddPhotoStepPoiActivity.class;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddPhotoStepTitleActivity.class;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Links are set on every onStart, after the superclass has run its own onStart.
		this.setNextStepActivity(NEXT_STEP_ACTIVITY);
		this.setPreviousStepActivity(PREVIOUS_STEP_ACTIVITY);
	}
	
	@Override
	protected void initViews() {
		super.initViews();

		String message = getResources().getString(R.string.wizard_add_photo_step_description_message);
		super.setTvMessageText(message);
	}
	
	public static String getWizardType(){
		return WIZARD_TYPE;
	}
}
