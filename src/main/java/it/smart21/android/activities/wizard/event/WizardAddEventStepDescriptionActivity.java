/*
 * Runs the description step of the event wizard, using the same flow as the deal one. On each
 * start it fixes the previous link to the title step. If the poiId string resource is empty, the
 * place step follows. If it is set, the validity step follows and loadPoiShop is called. An
 * example dialog is built entirely from string resources, including an event-specific example
 * text.
 */
package it.smart21.android.activities.wizard.event;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepDescriptionActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.utils.CustomDialogFragment;

public class WizardAddEventStepDescriptionActivity extends WizardAddContentStepDescriptionActivity implements Wizardable {
    private static final String WIZARD_TYPE = "event";

    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY_POI = WizardAddEventStepPoiActivity.class;
    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY_NO_POI = WizardAddEventStepValidityActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddEventStepTitleActivity.class;

    @Override
    protected void onStart() {
        super.onStart();
        initViews();
        setPreviousStepActivity(PREVIOUS_STEP_ACTIVITY);
        // poiId comes from resources, not from wizard input, and the check runs again on every
        // start.
        boolean locationAlreadySet = !getResources().getString(R.string.poiId).equals("");
        if(!locationAlreadySet){
            setNextStepActivity(NEXT_STEP_ACTIVITY_POI);
        }else{
            setNextStepActivity(NEXT_STEP_ACTIVITY_NO_POI);
            // loadPoiShop runs only when the place step will be skipped.
            loadPoiShop();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        String message = getResources().getString(R.string.wizard_add_event_step_description_message);
        super.setTvMessageText(message);
    }

    @Override
    public void showExampleDialog() {
        String message = getResources().getString(R.string.wizard_add_event_step_description_example);
        String title = getResources().getString(R.string.wizard_add_content_step_description_dialog_title);
        String positiveButtonLabel = getResources().getString(R.string.wizard_add_contetn_step_description_dialog_ok);
        String negativeButtonLabel = getResources().getString(R.string.wizard_add_content_step_description_dialog_cancel);
        CustomDialogFragment myDialog = CustomDialogFragment.newInstance(title, message, positiveButtonLabel, negativeButtonLabel, false, true);
        // The dialog fragment is added under the tag "Esempio".
        myDialog.show(getSupportFragmentManager(), "Esempio");
    }

    /**
     * Static accessor; every event step returns the same "event" value.
     */
    public static String getWizardType(){
        return WIZARD_TYPE;
    }
}
