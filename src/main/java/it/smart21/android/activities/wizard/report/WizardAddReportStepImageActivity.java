/*
 * First step of the report wizard. It reuses the generic image picker, links forward to the report
 * description step and takes its message from the photo image prompt string.
 */
package it.smart21.android.activities.wizard.report;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepImageActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddReportStepImageActivity extends WizardAddContentStepImageActivity implements Wizardable {
	
	private static final String WIZARD_TYPE = "report";
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddReportStepDescriptionActivity.class;
	/**
	 * Null because the report chain starts here, with no earlier step.
	 */
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = null;
	
	public WizardAddReportStepImageActivity(){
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
