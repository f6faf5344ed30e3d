/*
 * Place step of the "cover" wizard, between the image and preview steps. Its views come from the
 * parent. initViews chooses the question text from the category of the temporary content kept in
 * the application, then sets a fixed cover hint.
 */
package it.smart21.android.activities.wizard.cover;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPoiActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.utils.MyApplication;

public class WizardAddCoverStepPoiActivity extends
		WizardAddContentStepPoiActivity implements Wizardable {
	
	private static final String WIZARD_TYPE  = "cover";
	private static final String TAG = WizardAddCoverStepPoiActivity.class.getName();
	
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = WizardAddCoverStepPreviewActivity.class;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddCoverStepImageActivity.class;
	
	
	public WizardAddCoverStepPoiActivity() {
		// Next activity
		setNextStepActivity( NEXT_STEP_ACTIVITY );
		
		// Previous activity
		setPreviousStepActivity( PREVIOUS_STEP_ACTIVITY );
	}
	
	
	@Override
	protected void initViews() {
		
		super.initViews();
		
		MyApplication myapp = (MyApplication) getApplicationContext();
		
		String message;
		// The category path is compared without regard to case; for that one path a fixed literal
		// question replaces the string resource. The temporary content and its category must be
		// non-null here, or a NullPointerException is thrown.
		if (myapp.getTempContent().getCategoryObject().getPath().compareToIgnoreCase("/salve/parcheggi") == 0)
		{
			message = "Dove si trova il parcheggio?";
		}
		else
		{
			message = getResources().getString( R.string.wizard_add_cover_step_poi_message );
		}
		
		super.setTvMessageText( message );
		
		message = getResources().getString( R.string.wizard_add_cover_step_poi_hint );
		super.setTvHintText( message );
		
	}
	
	public static String getWizardType() {
		return WIZARD_TYPE;
	}
	
}
