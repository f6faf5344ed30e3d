/*
 * Last step of the "cover" wizard, after the place step, with no next step. initViews takes the
 * temporary content from the application and copies the selected shop's name into both title and
 * description. It then loads the category and content images and shows only the shop name, hiding
 * title, description, validity and price. The Facebook page option is enabled only for users
 * logged in with Facebook.
 */
package it.smart21.android.activities.wizard.cover;

import android.view.View;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPreviewActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.model.Category;
import it.smart21.android.utils.MyApplication;

public class WizardAddCoverStepPreviewActivity extends
		WizardAddContentStepPreviewActivity implements Wizardable {
	
	private static final String WIZARD_TYPE = "cover";
	
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = null;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddCoverStepPoiActivity.class;
	
	
	public WizardAddCoverStepPreviewActivity() {
		// Next activity
		setNextStepActivity( NEXT_STEP_ACTIVITY );
		
		// Previous activity
		setPreviousStepActivity( PREVIOUS_STEP_ACTIVITY );
	}
	
	
	/**
	 * <p>Init content views</p>
	 */
	@Override
	protected void initViews() {
		
		// Recupero l'oggetto temporaneo Content dalla memoria
		MyApplication myApp = (MyApplication) getApplicationContext();
		// Same object the earlier steps filled; its shop and category are read below without null
		// checks, so they must already be set.
		content = myApp.getTempContent();
		
		// Recupera categoria
		Category category = content.getCategoryObject();
		
		// Titolo
		String title = content.getShopObject().getName();
		content.setTitle( title );
		
		// Description
		String description = content.getShopObject().getName();
		// Title and description are stored on the content itself, since their views are hidden
		// further down.
		content.setDescription( description );
		
		
		// Immagine categoria
		loadCategoryImage( category );
		
		// Crea messaggio
		String message = getResources().getString( R.string.wizard_add_cover_step_preview_message );
		super.setTvMessageText( message );
		
		// Carica immagine
		loadContentImage( );
		
		// Titolo
		getTvTitle().setVisibility(View.GONE);
		
		// Descrizione
		getTvDescription().setVisibility(View.GONE);
		
		// Nome poi
		String poi_name = content.getShopObject().getName();
		// The shop name is the only text about the content that this screen displays.
		getTvPoiName().setText( poi_name );
		
		// Validità
		getBoxValidity().setVisibility(View.GONE);
		
		// Prezzo
		getBoxPrice().setVisibility(View.GONE);
		
		// Facebook page button
		if ( isUserLoggedWithFacebook() )
			getTvSharingFacebookPage().setEnabled(true);
		else
			getTvSharingFacebookPage().setEnabled(false);
		
	}
	
	
	public static String getWizardType() {
		return WIZARD_TYPE;
	}
	
}
