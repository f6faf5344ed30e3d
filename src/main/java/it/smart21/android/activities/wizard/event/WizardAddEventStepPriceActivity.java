/*
 * Runs the price step of the event wizard, where a price is optional and only a start price is
 * entered. The views for the validation label, end-price label and end-price field are hidden.
 * Each edit to the start price is copied into the hidden end-price field before validationInput
 * runs, so the end price always matches the start price.
 */
package it.smart21.android.activities.wizard.event;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import it.smart21.android.activities.wizard.WizardAddContentStepPriceActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddEventStepPriceActivity extends WizardAddContentStepPriceActivity implements Wizardable {
    private static final String WIZARD_TYPE = "event";

    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddEventStepPreviewActivity.class;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddEventStepValidityActivity.class;

    public WizardAddEventStepPriceActivity(){
        // Marks this step's input as not required, set before the links like the other constructor
        // calls.
        super.setRequired(false);
        super.setNextStepActivity(WizardAddEventStepPriceActivity.NEXT_STEP_ACTIVITY);
        super.setPreviousStepActivity(WizardAddEventStepPriceActivity.PREVIOUS_STEP_ACTIVITY);
    }

    /**
     * super.initViews() is not called, so only the hiding and the watcher set up here apply to
     * this step.
     */
    @Override
    protected void initViews() {
        getTvValidation().setVisibility(View.GONE);
        getTvEndPriceLabel().setVisibility(View.GONE);
        getEtEndPrice().setVisibility(View.GONE);
        // the hidden end price mirrors the start price
        getEtStartPrice().addTextChangedListener(new TextWatcher(){
            // The empty callbacks are needed to satisfy the TextWatcher interface; only
            // afterTextChanged does work.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Copying first means validationInput sees the updated end price; typing "25"
                // leaves both fields holding "25".
                getEtEndPrice().setText(getEtStartPrice().getText().toString());
                validationInput();
            }
        });
    }

    public static String getWizardType(){
        return WIZARD_TYPE;
    }
}
