package it.smart21.android.activities.wizard.deal;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepValidityActivity;
import it.smart21.android.activities.wizard.Wizardable;

/**
 * Validity step of the deal wizard, followed by price. Its previous link is the place step, or the
 * description step when that skips the place step.
 */
public class WizardAddDealStepValidityActivity extends WizardAddContentStepValidityActivity implements Wizardable {
    private static final String WIZARD_TYPE = "deal";

    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddDealStepPriceActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddDealStepPoiActivity.class;


    public WizardAddDealStepValidityActivity(){
        super.setNextStepActivity(WizardAddDealStepValidityActivity.NEXT_STEP_ACTIVITY);
        super.setPreviousStepActivity(WizardAddDealStepValidityActivity.PREVIOUS_STEP_ACTIVITY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With a poiId set the description step skips the place step, so it comes before this one.
        if (!getResources().getString(R.string.poiId).equals("")) {
            setPreviousStepActivity(WizardAddDealStepDescriptionActivity.class);
        }
    }

    @Override
	protected void initViews() {
		super.initViews();
		String message =
		    getResources().getString(R.string.wizard_add_deal_step_validity_message);
		super.setTvMessageText(message);
	}

    /**
     * This method is static, so each step class hides it rather than overriding it. Callers get
     * the type of whichever class they name.
     */
    public static String getWizardType(){
        return WIZARD_TYPE;
    }
}
