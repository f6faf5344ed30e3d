/*
 * Runs the title step of the deal wizard, which follows the image step and precedes description.
 * Its links are fixed at construction, and it sets a deal-specific message and hint over the base
 * title step.
 */
package it.smart21.android.activities.wizard.deal;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepTitleActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddDealStepTitleActivity extends WizardAddContentStepTitleActivity implements Wizardable {
    private static final String WIZARD_TYPE = "deal";

    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddDealStepDescriptionActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddDealStepImageActivity.class;

    public WizardAddDealStepTitleActivity(){
        super.setNextStepActivity(WizardAddDealStepTitleActivity.NEXT_STEP_ACTIVITY);
        super.setPreviousStepActivity(WizardAddDealStepTitleActivity.PREVIOUS_STEP_ACTIVITY);
    }

    @Override
	protected void initViews() {
		super.initViews();
		String message = 
				getResources().getString(R.string.wizard_add_deal_step_title_message);
		super.setTvMessageText(message);
		// The same local holds the message and then the hint, so each value is passed on before it
		// is overwritten.
		message = 
				getResources().getString(R.string.wizard_add_deal_step_title_hint);
		super.setTvHintText(message);
	}

    public static String getWizardType(){
        return WIZARD_TYPE;
    }
}
