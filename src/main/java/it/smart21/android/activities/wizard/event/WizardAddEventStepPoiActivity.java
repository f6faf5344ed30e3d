/*
 * Runs the place step of the event wizard, visited only when the description step finds poiId
 * empty. It goes on to validity and back to description, and sets an event-specific message and
 * hint.
 */
package it.smart21.android.activities.wizard.event;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPoiActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddEventStepPoiActivity extends WizardAddContentStepPoiActivity implements Wizardable {
    private static final String WIZARD_TYPE = "event";

    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddEventStepValidityActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddEventStepDescriptionActivity.class;

    /**
     * Fixed links; the validity step is the one that adjusts its own back link when this step is
     * skipped.
     */
    public WizardAddEventStepPoiActivity(){
        super.setNextStepActivity(WizardAddEventStepPoiActivity.NEXT_STEP_ACTIVITY);
        super.setPreviousStepActivity(WizardAddEventStepPoiActivity.PREVIOUS_STEP_ACTIVITY);
    }

    @Override
	protected void initViews() {
		super.initViews();
		String message = 
				getResources().getString(R.string.wizard_add_event_step_poi_message);
		super.setTvMessageText(message);
		message = 
				getResources().getString(R.string.wizard_add_event_step_poi_hint);
		super.setTvHintText(message);
	}

    public static String getWizardType(){
        return WIZARD_TYPE;
    }
}
