/*
 * Runs the opening step of the event wizard: there is no previous step and the next is the title
 * step. It sets an event-specific image message.
 */
package it.smart21.android.activities.wizard.event;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepImageActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddEventStepImageActivity extends WizardAddContentStepImageActivity implements Wizardable {
    private static final String WIZARD_TYPE = "event";

    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddEventStepTitleActivity.class;
    /**
     * A null previous link marks this as the start of the chain.
     */
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = null;

    /**
     * The links are set at construction and are not changed later by this class.
     */
    public WizardAddEventStepImageActivity(){
        super.setNextStepActivity(WizardAddEventStepImageActivity.NEXT_STEP_ACTIVITY);
        super.setPreviousStepActivity(WizardAddEventStepImageActivity.PREVIOUS_STEP_ACTIVITY);
    }

    @Override
    protected void initViews() {
        super.initViews();
        String message = getResources().getString(R.string.wizard_add_event_step_image_message);
        super.setTvMessageText(message);
    }

    public static String getWizardType(){
        return WIZARD_TYPE;
    }
}
