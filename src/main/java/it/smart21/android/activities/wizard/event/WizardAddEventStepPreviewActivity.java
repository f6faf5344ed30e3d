/*
 * Runs the final step of the event wizard: it has no next step and goes back to price. It
 * overrides how the price box is filled. For content whose category otype is "photo", the box is
 * hidden. Otherwise only the formatted start price is shown, and the end price and discount views
 * are hidden.
 */
package it.smart21.android.activities.wizard.event;

import android.view.View;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPreviewActivity;
import it.smart21.android.activities.wizard.Wizardable;

public class WizardAddEventStepPreviewActivity extends WizardAddContentStepPreviewActivity implements Wizardable {
    private static final String WIZARD_TYPE = "event";

    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = null;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddEventStepPriceActivity.class;

    public WizardAddEventStepPreviewActivity(){
        super.setNextStepActivity(WizardAddEventStepPreviewActivity.NEXT_STEP_ACTIVITY);
        super.setPreviousStepActivity(WizardAddEventStepPreviewActivity.PREVIOUS_STEP_ACTIVITY);
    }

    /**
     * Event prices have a single value, so only the start price is shown; for example, a start
     * price of "10" is passed to the preview start-price format string.
     */
    @Override
    protected void setPrice() {
        if(content.getCategoryObject().getOtype().equals("photo")){
            getBoxPrice().setVisibility(View.GONE);
        }else{
            getBoxPrice().setVisibility(View.VISIBLE);
            try{
                String strStartPrice = content.getStartPrice();
                String startPriceTxt = String.format(getResources().getString(R.string.wizard_add_content_step_preview_start_price), strStartPrice);
                getTvStartPrice().setText(startPriceTxt);
                // The discount text is set to "0" but hidden on the next lines, so it never shows.
                getTvDiscount().setText("0");
                getTvEndPrice().setVisibility(View.GONE);
                getTvDiscount().setVisibility(View.GONE);
            }catch (Exception e) {
                getBoxPrice().setVisibility(View.GONE);
            }
        }
    }

    public static String getWizardType(){
        return WIZARD_TYPE;
    }
}
