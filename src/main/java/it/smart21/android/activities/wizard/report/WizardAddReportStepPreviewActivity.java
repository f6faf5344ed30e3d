/*
 * Last report wizard step: a preview of the draft report with a static map of its location, and a
 * confirmation dialog before saving. onCreate inflates a report-specific layout. registerViews
 * then binds the views, including the map image view, and initViews fills them from the
 * application's temporary content. Title, phone, point-of-interest, validity, price and sharing
 * are hidden, while the category image, content image, description and map are shown. Saving runs
 * only when the user confirms, after which the activity returns RESULT_OK and closes.
 */
package it.smart21.android.activities.wizard.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPreviewActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import it.smart21.android.utils.MyApplication;

public class WizardAddReportStepPreviewActivity extends WizardAddContentStepPreviewActivity implements Wizardable{
	
    private static final String WIZARD_TYPE = "report";
    private static final String TAG = WizardAddReportStepPreviewActivity.class.getName();
    public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = null;
    public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddReportStepMapActivity.class;
    
    /**
     * Target of the map image; bound in registerViews and filled by loadMapIntoImageview.
     */
    private ImageView ivLocation;
    
    public WizardAddReportStepPreviewActivity() {
		super();
		this.setNextStepActivity(NEXT_STEP_ACTIVITY);
		this.setPreviousStepActivity(PREVIOUS_STEP_ACTIVITY);
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		googleAnalyticsInit();  
		this.setTitle(R.string.wizard_add_content_step_preview_activity_title);
		this.setContentView(R.layout.wizard_add_report_step_preview_activity);
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		// registerViews must run before initViews, because initViews loads the map into
		// ivLocation, which is null until registerViews binds it.
		this.registerViews();
		this.initViews();
	}
    
    @Override
	protected void registerViews() {
		super.registerViews();
		ivLocation = (ImageView) findViewById(R.id.iv_location);
	}
    
    @Override
	protected void initViews() {
		MyApplication myApp = (MyApplication) getApplicationContext();
		content = myApp.getTempContent();

		// Category image
		Category category = content.getCategoryObject();
		loadCategoryImage(category);
				
		String message = getResources().getString(R.string.wizard_add_photo_step_preview_message);
		super.setTvMessageText(message);	
		
		// Hide phone
		this.getEtPhone().setVisibility(View.GONE);
		
		// Image
		loadContentImage();
		
		// Hide title
		this.getTvTitle().setVisibility(View.GONE);
		
		// Description
		String description = content.getDescription();
		this.getTvDescription().setText(description);
		
		// Hide shop
		this.getTvPoiName().setVisibility(View.GONE);
		
		// Map
		loadMapIntoImageview(content);
		
		// Hide box validity
		this.getBoxValidity().setVisibility(View.GONE);
		
		// Hide box price
		this.getBoxPrice().setVisibility(View.GONE);

		// Hide sharing box
		this.getBoxSharing().setVisibility(View.GONE);
	}
    
    /**
     * Builds a Google Static Maps request with a blue marker at the shop coordinates. lat and lon
     * are concatenated as strings, so their exact text goes into the URL. %7C is the
     * percent-encoded pipe that separates the marker options.
     */
    private String getMapPositionUrl(Content content){	
		String lat = content.getShopLat();
		String lon = content.getShopLon();
		
		String postionUrl = "http://maps.googleapis.com/maps/api/staticmap?zoom=19&scale=2&size=3000x3000&maptype=roadmap&markers=color:blue%7Clabel:%7C"+ lat +","+ lon;
		Log.i(TAG, "getMapPositionUrl(Content content) - positionUrl == " + postionUrl);
		return postionUrl;
	}
    
    private void loadMapIntoImageview(Content content){
		AQuery aq = new AQuery(this);
		// Both caches are off, so AQuery downloads the map again each time the view is initialised
		// instead of reusing a stored image.
		boolean memCache = false;
		boolean fileCache = false;
		aq.id(ivLocation).image(getMapPositionUrl(content), memCache, fileCache);
	}
    
    public static String getWizardType(){
		return WIZARD_TYPE;
	}    
    
    /**
     * On confirmation the draft is saved, the caller receives RESULT_OK and the activity finishes.
     */
    private DialogInterface.OnClickListener positiveDialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			saveContent();
			setResult(Activity.RESULT_OK);
			finish();
		}
	};
	
	private DialogInterface.OnClickListener negativeDialogListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancelling only closes the dialog; the preview stays open and nothing is saved.
			dialog.cancel();
		}
	};
    
    @Override
	protected void actionSave(){
    	Log.d(TAG, "actionSave");
    	AlertDialog confirmDialog = new AlertDialog.Builder(this)
	        .setTitle(getString(R.string.wizard_add_report_step_preview_dialog_title))
	        .setMessage(getString(R.string.wizard_add_report_step_preview_dialog_message))
	        .setPositiveButton(getString(R.string.wizard_add_report_step_preview_dialog_confirm), positiveDialogListener)
	        .setNegativeButton(getString(R.string.wizard_add_report_step_preview_dialog_cancel), negativeDialogListener)
	        .create();
    	confirmDialog.show();
	}
}
