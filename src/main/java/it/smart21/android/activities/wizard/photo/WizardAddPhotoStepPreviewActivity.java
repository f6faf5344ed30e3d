/*
 * Last photo wizard step, showing a read-only preview of the content being built. initViews does
 * not call the superclass version. It reads the temporary content held by the application object
 * and fills the category image, content image, title and description. The point-of-interest box
 * shows only when a shop is attached, and the contacts, validity and price boxes are hidden.
 */
package it.smart21.android.activities.wizard.photo;

import android.view.View;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPreviewActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.model.Category;
import it.smart21.android.model.Shop;
import it.smart21.android.utils.MyApplication;

public class WizardAddPhotoStepPreviewActivity extends WizardAddContentStepPreviewActivity implements Wizardable{
    
	private static final String WIZARD_TYPE = "photo";
	/**
	 * Null marks this as the last step; the previous link goes back to the point-of-interest step.
	 */
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = null;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddPhotoStepPoiActivity.class;
	
	public WizardAddPhotoStepPreviewActivity() {
		super();
		this.setNextStepActivity(NEXT_STEP_ACTIVITY);
		this.setPreviousStepActivity(PREVIOUS_STEP_ACTIVITY);
	}
	
	@Override
	protected void initViews() {
		MyApplication myApp = (MyApplication) getApplicationContext();
		// The inherited content field is replaced with the shared draft, so the helper loads below
		// read from that same object.
		content = myApp.getTempContent();

		// Category image
		Category category = content.getCategoryObject();
		loadCategoryImage(category);
				
		String message = getResources().getString(R.string.wizard_add_photo_step_preview_message);
		super.setTvMessageText(message);	
		
		// Hide contacts
		this.getBoxContacts().setVisibility(View.GONE);
		
		// Image
		loadContentImage();
		
		// Title
		String title = content.getTitle();
		this.getTvTitle().setText(title);
		
		// Description
		String description = content.getDescription();
		this.getTvDescription().setText(description);
		
		// Poi
		Shop poi = content.getShopObject();
		// Without a shop, the name and its box are both set GONE, so no empty row remains.
		if(poi != null){
			String poi_name = content.getShopObject().getName();
			this.getTvPoiName().setText(poi_name);
			this.getTvPoiName().setVisibility(View.VISIBLE);
			
			drawIcon(this.getTvPoiName(), R.color.grey_400, R.drawable.ic_place_white_36dp, POSITION_LEFT);
			
			this.getBoxPoi().setVisibility(View.VISIBLE);
		} else {
			this.getTvPoiName().setVisibility(View.GONE);
			this.getBoxPoi().setVisibility(View.GONE);
		}
			
		
		
		// Hide box validity
		this.getBoxValidity().setVisibility(View.GONE);		
		
		// Hide box price
		this.getBoxPrice().setVisibility(View.GONE);	
		
		// Facebook sharing
		if(isUserLoggedWithFacebook()){
			// The Facebook page option is clickable only for users logged in through Facebook;
			// otherwise it stays visible but disabled.
			this.getTvSharingFacebookPage().setEnabled(true);
		} else {
			this.getTvSharingFacebookPage().setEnabled(false);
		}
	}
	
	public static String getWizardType(){
		return WIZARD_TYPE;
	}
}
