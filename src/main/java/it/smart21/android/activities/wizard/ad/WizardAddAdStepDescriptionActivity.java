/*
 * Description step of the "ad" wizard, placed between the image step and the preview step. Each
 * time the activity starts, it registers those two neighbours with the parent. initViews fills the
 * parent's message and hint views with ad-specific texts, and showExampleDialog opens a dialog
 * holding a sample ad description.
 */
package it.smart21.android.activities.wizard.ad;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepDescriptionActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.utils.CustomDialogFragment;

public class WizardAddAdStepDescriptionActivity extends
		WizardAddContentStepDescriptionActivity implements Wizardable {
	
	/**
	 * Returned by the static getWizardType so callers can tell which wizard this step belongs to.
	 */
	private static final String WIZARD_TYPE  = "ad";
	
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddAdStepPreviewActivity.class;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddAdStepImageActivity.class;
	
	
	/** <p>Shows step specific actions</p>*/
	@Override
	protected void onStart() {
		
		// The parent's start logic runs first; the step links below are then set on every start,
		// not in a constructor as in the sibling steps.
		super.onStart();
		
		// Next activity
		super.setNextStepActivity( NEXT_STEP_ACTIVITY );
		
		// Previous activity
		super.setPreviousStepActivity( PREVIOUS_STEP_ACTIVITY );
		
	}
	
	
	/**
	 * <p>Init content views</p>
	 */
	@Override
	protected void initViews() {
		// The ad-specific message and hint are written after the parent's own view setup.
		super.initViews();
		String message = getResources().getString( R.string.wizard_add_ad_step_description_message );
		super.setTvMessageText( message );
		
		String hint = getResources().getString( R.string.wizard_add_ad_step_description_hint );
		super.getTvHint().setText( hint );
		
	}
	
	/** <p>Shows example dialog</p>*/
	@Override
	public void showExampleDialog() {
		
		String message = getResources().getString( R.string.wizard_add_ad_step_description_example );
		String title = getResources().getString( R.string.wizard_add_content_step_description_dialog_title );
		String positiveButtonLabel = getResources().getString( R.string.wizard_add_contetn_step_description_dialog_ok );
		String negativeButtonLabel = getResources().getString( R.string.wizard_add_content_step_description_dialog_cancel );
		
	    CustomDialogFragment myDialog = CustomDialogFragment.newInstance(
	    		title,
	    		message,
	    		positiveButtonLabel,
	    		negativeButtonLabel,
	    		false,
	    		true
	    );
	    // The tag identifies this dialog instance inside the support fragment manager.
	    myDialog.show(getSupportFragmentManager(), "Esempio");
	
	}
	
	public static String getWizardType() {
		return WIZARD_TYPE;
	}
	
}
