/*
 * Runs the place step of the deal wizard, reached only when the description step finds no poiId.
 * It leads on to the validity step and back to description, and sets a deal-specific message and
 * hint.
 */
package it.smart21.android.activities.wizard.deal;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPoiActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddDealStepPoiActivity extends WizardAddContentStepPoiActivity implements Wizardable {
    private static final String WIZARD_TYPE = "deal";

    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddDealStepValidityActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddDealStepDescriptionActivity.class;

    /**
     * Both links are fixed at construction; unlike the validity step, nothing here changes them
     * later.
     */
    public WizardAddDealStepPoiActivity(){
        super.setNextStepActivity(WizardAddDealStepPoiActivity.NEXT_STEP_ACTIVITY);
        super.setPreviousStepActivity(WizardAddDealStepPoiActivity.PREVIOUS_STEP_ACTIVITY);
    }

    @Override
	protected void initViews() {
		super.initViews();
		String message = 
				getResources().getString(R.string.wizard_add_deal_step_poi_message);
		super.setTvMessageText(message);
		// The message variable is reused for the hint, so the two setters must keep this order.
		message = 
				getResources().getString(R.string.wizard_add_deal_step_poi_hint);
		super.setTvHintText(message);
	}

    public static String getWizardType(){
        return WIZARD_TYPE;
    }
}
