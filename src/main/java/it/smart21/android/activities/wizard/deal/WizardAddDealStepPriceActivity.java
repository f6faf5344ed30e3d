/*
 * Runs the price step of the deal wizard, placed between validity and preview. Its only change to
 * the base price step is a deal-specific hint text.
 */
package it.smart21.android.activities.wizard.deal;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPriceActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddDealStepPriceActivity extends WizardAddContentStepPriceActivity implements Wizardable {
    private static final String WIZARD_TYPE = "deal";

    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddDealStepPreviewActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddDealStepValidityActivity.class;


    public WizardAddDealStepPriceActivity(){
        super.setNextStepActivity(WizardAddDealStepPriceActivity.NEXT_STEP_ACTIVITY);
        super.setPreviousStepActivity(WizardAddDealStepPriceActivity.PREVIOUS_STEP_ACTIVITY);
    }

    /**
     * Only the hint is set here; the message text is left as the base class sets it.
     */
    @Override
    protected void initViews() {
        super.initViews();
        String message =
                getResources().getString(R.string.wizard_add_deal_step_price_hint);
        super.setTvHintText(message);
    }

    public static String getWizardType(){
        return WIZARD_TYPE;
    }
}
