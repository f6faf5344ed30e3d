/*
 * Report wizard step for the description, placed between the image step and the map step. It
 * extends the generic description step and sets report-specific message and hint texts. It also
 * hides the example link and replaces the example dialog with one showing the report example text.
 */
package it.smart21.android.activities.wizard.report;

import android.view.View;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepDescriptionActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.utils.CustomDialogFragment;

public class WizardAddReportStepDescriptionActivity extends WizardAddContentStepDescriptionActivity implements Wizardable {

	private static final String WIZARD_TYPE = "report";
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddReportStepMapActivity.class;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddReportStepImageActivity.class;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Links are set on each onStart, after the superclass onStart has finished.
		this.setNextStepActivity(NEXT_STEP_ACTIVITY);
		this.setPreviousStepActivity(PREVIOUS_STEP_ACTIVITY);
	}
	
	@Override
	protected void initViews() {
		super.initViews();

		String message = getResources().getString(R.string.wizard_add_report_step_description_message);
		super.setTvMessageText(message);
		
		String hint = getResources().getString(R.string.wizard_add_report_step_description_hint);
		// The hint is set directly on the inherited hint view rather than through setTvHintText.
		super.getTvHint().setText(hint);
		
		// remove example link
		this.getTvExampleLink().setVisibility(View.GONE);
	}
	
	@Override
	public void showExampleDialog(){
		String message = getResources().getString(R.string.wizard_add_report_step_description_example);
		String title = getResources().getString(R.string.wizard_add_content_step_description_dialog_title);
		String positiveButtonLabel = getResources().getString(R.string.wizard_add_contetn_step_description_dialog_ok);
		String negativeButtonLabel = getResources().getString(R.string.wizard_add_content_step_description_dialog_cancel);
		// Title and button labels come from the generic content description strings; only the
		// message is report-specific. The two flags are passed as given to the dialog factory.
		CustomDialogFragment myDialog = CustomDialogFragment.newInstance(title, message, positiveButtonLabel, negativeButtonLabel, false, true);	    
	    myDialog.show(getSupportFragmentManager(), "Esempio");
	}
	
	
	
	public static String getWizardType(){
		return WIZARD_TYPE;
	}
}
