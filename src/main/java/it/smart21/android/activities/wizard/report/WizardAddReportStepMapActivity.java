/*
 * Report wizard step for placing the report on a map, between the description and preview steps.
 * The generic map step does the work; this subclass supplies the links and a report-specific
 * message.
 */
package it.smart21.android.activities.wizard.report;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepMapActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddReportStepMapActivity extends WizardAddContentStepMapActivity implements Wizardable {

	private static final String WIZARD_TYPE = "report";
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddReportStepPreviewActivity.class;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddReportStepDescriptionActivity.class;
	

	@Override
	protected void onStart() {
		super.onStart();
		this.setNextStepActivity(NEXT_STEP_ACTIVITY);
		this.setPreviousStepActivity(PREVIOUS_STEP_ACTIVITY);
	}	

	@Override
	protected void initViews() {
		super.initViews();
		
		String message = getResources().getString(R.string.wizard_add_report_step_map_message);
		// The message is written directly into the inherited message view, after super.initViews()
		// has set the views up.
		super.getTvMessage().setText(message);
	}
	
	public static String getWizardType(){
		return WIZARD_TYPE;
	}	

}
