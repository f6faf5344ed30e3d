/*
 * Runs the last step of the deal wizard: its next link is null and it goes back to the price step.
 * It adds no view logic of its own and leaves the preview display to the base class.
 */
package it.smart21.android.activities.wizard.deal;

import it.smart21.android.activities.wizard.WizardAddContentStepPreviewActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddDealStepPreviewActivity extends WizardAddContentStepPreviewActivity implements Wizardable {
    private static final String WIZARD_TYPE = "deal";

    /**
     * A null next link marks the end of the chain.
     */
    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = null;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddDealStepPriceActivity.class;


    public WizardAddDealStepPreviewActivity(){
        super.setNextStepActivity(WizardAddDealStepPreviewActivity.NEXT_STEP_ACTIVITY);
        super.setPreviousStepActivity(WizardAddDealStepPreviewActivity.PREVIOUS_STEP_ACTIVITY);
    }


    public static String getWizardType(){
        return WIZARD_TYPE;
    }

}
