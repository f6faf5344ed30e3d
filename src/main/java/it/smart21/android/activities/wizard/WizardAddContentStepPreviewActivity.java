package it.smart21.android.activities.wizard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.activities.SelectFacebookPageActivity;
import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import it.smart21.android.model.FacebookPage;
import it.smart21.android.model.Property;
import it.smart21.android.model.User;
import it.smart21.android.uploads.manager.UploadPendant;
import it.smart21.android.uploads.manager.UploadsPendantManager;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.FacebookUtils;
import it.smart21.android.utils.ImageUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.MyApplication.TrackerName;
import it.smart21.android.utils.OnContentUploadedCallback;
import it.smart21.android.utils.StorageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Last step of the add-content wizards: shows the temp content built by the previous steps and
 * publishes it. Saving queues the content in the UploadsPendantManager, which uploads it; the step
 * waits for the upload and answers RESULT_OK with the "Content" and its new "ContentId".
 */
public class WizardAddContentStepPreviewActivity
    extends FragmentActivity
	implements Wizardable, OnContentUploadedCallback
{
	private static final String WIZARD_TYPE = "content";
	private static final String TAG = WizardAddContentStepPreviewActivity.class.getName();
	
	/* STEP - INIZIO */
	public static final Class<? extends Wizardable> DEFAULT_NEXT_STEP_ACTIVITY = null;
	public static final Class<? extends Wizardable> DEFAULT_PREVIOUS_STEP_ACTIVITY = WizardAddContentStepPriceActivity.class;
	/* STEP - FINE */
	
	// Sides for drawIcon
	public static final int POSITION_LEFT = ImageUtils.POSITION_LEFT;
	
	// request code per startActivityForResult
	private static final int REQUEST_FACEBOOK_PAGE = 60;
	
	private Class<? extends Wizardable> nextStepActivity = DEFAULT_NEXT_STEP_ACTIVITY;
	private Class<? extends Wizardable> previousStepActivity = DEFAULT_PREVIOUS_STEP_ACTIVITY;
	
	// Content shown and published
	protected Content content;
	
	// Facebook sharing choice
	protected boolean isFacebookSharingSelected = false;
	protected FacebookPage facebookPage = null;
	
	// GUI - INIZIO //
	private TextView      tvMessage;
	private ImageView     ivContent;
	private TextView      tvTitle;
	private TextView      tvDescription;
	private View          boxPoi;
	private TextView      tvPoiName;
	private View          boxValidity;
	private TextView      tvStartDate;
	private TextView      tvEndDate;
	private View          boxPrice;
	private TextView      tvStartPrice;
	private TextView      tvDiscount;
	private TextView      tvEndPrice;
	private View          boxContacts;
	protected EditText    etPhone;
	private EditText      etEMail;
	private View          boxSharing;
	private TextView      tvSharingFacebookPage;
	// GUI - FINE //
	
	private boolean isViewsInitialized = false;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		// Filled once, after the subclass onCreate has set its layout, so the user's input is kept
		// when coming back from the Facebook page choice.
		if (!isViewsInitialized) {
			isViewsInitialized = true;
			this.initViews();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Google Analytics
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	protected void googleAnalyticsInit() {
        // get the app's shared tracker instance
        Tracker mTracker = ((MyApplication)getApplication()).getTracker(TrackerName.APP_TRACKER);
 
        if (mTracker == null) {
            return;
        }
        
        // User id
        String uid = null;
        if (FUtils.getUserLogged(this) != null)
	        uid = FUtils.getUserLogged(this).getUsername();
        
        // set screen name
        String screenName = "WizardAddContent - Step Preview";
        mTracker.setScreenName(screenName);
 
        // send a screen view, including the user id when available
        if (uid != null)
        {
	        ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
	        builder.set("&uid", uid);
	        mTracker.send(builder.build());
        }
        else
	        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
	
    /**
     * Subclasses with their own layout call super.onCreate first, then set their layout and call
     * registerViews and initFacebookPage again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Google Analytics
        googleAnalyticsInit();
    	
    	// Set Title
    	this.setTitle(R.string.wizard_add_content_step_preview_activity_title);

        this.setContentView(R.layout.wizard_add_content_step_preview_activity);
        
        // Action Bar
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Must follow setContentView so findViewById resolves.
        this.registerViews();
        
        this.initFacebookPage();
    }
    
    /**
     * Looks up the views shared by every preview layout.
     */
	protected void registerViews()
	{
		this.tvMessage             = (TextView)  findViewById(R.id.tv_message);
		this.ivContent             = (ImageView) findViewById(R.id.iv_content);
		this.tvTitle               = (TextView)  findViewById(R.id.tv_title);
		this.tvDescription         = (TextView)  findViewById(R.id.tv_description);
		this.boxPoi                =             findViewById(R.id.box_poi);
		this.tvPoiName             = (TextView)  findViewById(R.id.tv_poi_name);
		this.boxValidity           =             findViewById(R.id.box_validity);
		this.tvStartDate           = (TextView)  findViewById(R.id.tv_start_date);
		this.tvEndDate             = (TextView)  findViewById(R.id.tv_end_date);
		this.boxPrice              =             findViewById(R.id.box_price);
		this.tvStartPrice          = (TextView)  findViewById(R.id.tv_start_price);
		this.tvDiscount            = (TextView)  findViewById(R.id.tv_discount);
		this.tvEndPrice            = (TextView)  findViewById(R.id.tv_end_price);
		this.boxContacts           =             findViewById(R.id.box_contacts);
		this.etPhone               = (EditText)  findViewById(R.id.et_phone);
		this.etEMail               = (EditText)  findViewById(R.id.et_email);
		this.boxSharing            =             findViewById(R.id.box_sharing);
		this.tvSharingFacebookPage = (TextView)  findViewById(R.id.tv_sharing_facebook_page);
	}
	
	/**
	 * Fills the preview from the temp content. Subclasses replace it with their own.
	 */
	protected void initViews()
	{
		MyApplication myApp = (MyApplication) getApplicationContext();
		this.content = myApp.getTempContent();
		
		// Immagine categoria
		loadCategoryImage(content.getCategoryObject());
		
		// Messaggio
		setTvMessageText(getResources().getString(R.string.wizard_add_content_step_preview_message));
		
		// Immagine
		loadContentImage();
		
		// Titolo e descrizione
		tvTitle.setText(content.getTitle());
		tvDescription.setText(content.getDescription());
		
		// Poi: hidden when no place was chosen
		if (content.getShopObject() != null) {
			tvPoiName.setText(content.getShopObject().getName());
			drawIcon(tvPoiName, R.color.grey_400, R.drawable.ic_place_white_36dp, POSITION_LEFT);
			boxPoi.setVisibility(View.VISIBLE);
		} else {
			boxPoi.setVisibility(View.GONE);
		}
		
		// Validità
		if (FUtils.isValidString(content.getStartDate()) && FUtils.isValidString(content.getEndDate())) {
			tvStartDate.setText(String.format(getResources().getString(R.string.wizard_add_content_step_preview_start_date), content.getStartDate()));
			tvEndDate.setText(String.format(getResources().getString(R.string.wizard_add_content_step_preview_end_date), content.getEndDate()));
			boxValidity.setVisibility(View.VISIBLE);
		} else {
			boxValidity.setVisibility(View.GONE);
		}
		
		// Prezzo
		setPrice();
		
		// Telefono: the last phone given is proposed again
		String phone = myApp.getLastPhone();
		if (phone != null)
			etPhone.setText(phone);
		
		// Facebook page button
		tvSharingFacebookPage.setEnabled(isUserLoggedWithFacebook());
	}
	
	/**
	 * Shows start price, discount and final price; the box is hidden when there is no valid
	 * start price.
	 */
	protected void setPrice()
	{
		try {
			String strStartPrice = content.getStartPrice();
			String strEndPrice = content.getEndPrice();
			double startPrice = Double.parseDouble(strStartPrice);
			double endPrice = Double.parseDouble(strEndPrice);
			double discount = ((startPrice - endPrice) / startPrice) * 100;
			if (Double.isNaN(discount) || Double.isInfinite(discount)) {
				// Zero start price: no discount can be shown
				boxPrice.setVisibility(View.GONE);
				return;
			}
			
			tvStartPrice.setText(String.format(getResources().getString(R.string.wizard_add_content_step_preview_start_price), strStartPrice));
			tvEndPrice.setText(String.format(getResources().getString(R.string.wizard_add_content_step_preview_end_price), strEndPrice));
			tvDiscount.setText(String.format(Locale.getDefault(), getResources().getString(R.string.wizard_add_content_step_preview_discount), discount));
			boxPrice.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// Missing or non numeric prices
			boxPrice.setVisibility(View.GONE);
		}
	}
	
	/**
	 * No page is chosen at first; tapping the sharing text opens the page choice.
	 */
	protected void initFacebookPage()
	{
		this.isFacebookSharingSelected = false;
		this.facebookPage = null;
		
		tvSharingFacebookPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WizardAddContentStepPreviewActivity.this, SelectFacebookPageActivity.class);
				startActivityForResult(intent, REQUEST_FACEBOOK_PAGE);
			}
		});
	}
	
	protected boolean isUserLoggedWithFacebook()
	{
		return FacebookUtils.getAccessToken() != null;
	}
	
	/**
	 * Category icon from the image repository of the service host.
	 */
	protected void loadCategoryImage(Category category)
	{
		ImageView ivCategory = (ImageView) findViewById(R.id.iv_category);
		if (category == null || ivCategory == null) {
			if (ivCategory != null)
				ivCategory.setVisibility(View.GONE);
			return;
		}
		String imageCategoryUrl = getResources().getString(R.string.service_host) +
				"/imagerepo/service/images/search?url=/" +
				getResources().getString(R.string.tenant) +
				"/category" + category.getId() + "/icon.png";
		AQuery aq = new AQuery(this);
		aq.id(ivCategory).image(imageCategoryUrl, true, false, 0, 0);
	}
	
	/**
	 * The image chosen in the image step, saved on file under the content's image UUID; hidden
	 * when there is none.
	 */
	protected void loadContentImage()
	{
		Bitmap image = null;
		if (content.getImageUUID() != null)
			image = StorageUtils.getBitmapFromFile(content.getImageUUID(), this);
		if (image != null) {
			ivContent.setImageBitmap(image);
			ivContent.setVisibility(View.VISIBLE);
		} else {
			ivContent.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Tints the drawable with the color and sets it on the given side (POSITION_*) of the view.
	 */
	protected void drawIcon(TextView view, int colorRes, int drawableRes, int position)
	{
		Drawable drawable = ImageUtils.changeDrawableColor(this, colorRes, drawableRes);
		ImageUtils.setDrawablePosition(view, drawable, position);
	}
	
	/**
	 * Adds or replaces a property of the content, by id.
	 */
	protected void addProperty(Property property)
	{
		Map<String, Property> properties = content.getProperties();
		if (properties == null) {
			properties = new HashMap<String, Property>();
			content.setProperties(properties);
		}
		properties.put(property.get_id(), property);
	}
	
	/**
	 * Collects the contacts (phone, e-mail) and the Facebook sharing choice into the content.
	 */
	protected void saveInput()
	{
		MyApplication myApp = (MyApplication) getApplicationContext();
		
		// Telefono
		String phone = etPhone.getText().toString();
		if (etPhone.getVisibility() == View.VISIBLE && boxContacts.getVisibility() == View.VISIBLE
				&& FUtils.isValidString(phone)) {
			List<String> values = new ArrayList<String>();
			values.add(phone);
			addProperty(new Property("phone", "telefono", values));
			myApp.setLastPhone(phone);
		}
		
		// Email
		String email = etEMail.getText().toString();
		if (etEMail.getVisibility() == View.VISIBLE && FUtils.isEmailValid(email)) {
			List<String> values = new ArrayList<String>();
			values.add(email);
			addProperty(new Property("email", "email", values));
		}
		
		// Facebook sharing
		content.setFacebookSharing(isFacebookSharingSelected);
		content.setFacebookPage(facebookPage);
	}
	
	/**
	 * Queues the content in the UploadsPendantManager and starts its upload for the logged user.
	 */
	protected void saveContent()
	{
		Log.d(TAG, "saveContent");
		MyApplication myApp = (MyApplication) getApplicationContext();
		UploadsPendantManager manager = myApp.getUploadPendantManager();
		
		String id = UUID.randomUUID().toString();
		// State 0: waiting; the manager moves it to 1 while uploading.
		UploadPendant uploadPendant = new UploadPendant(id, content, 0);
		manager.add(uploadPendant);
		
		User userAsking = FUtils.getUserLogged(this);
		manager.executeUpload(id, userAsking, this);
	}
	
	/**
	 * Saves and waits for the upload. If the user stops waiting, the step closes anyway and the
	 * upload stays in the pending list.
	 */
	protected void actionSave()
	{
		Log.d(TAG, "actionSave");
		
		this.saveInput();
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage(getResources().getString(R.string.wizard_add_content_step_preview_progress));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		progressDialog.show();
		
		this.saveContent();
	}
	
	/**
	 * Called by the UploadsPendantManager when the upload succeeded.
	 */
	@Override
	public void onContentUploaded(Content content, String contentId)
	{
		Log.d(TAG, "onContentUploaded: " + contentId);
		// Subclasses that close right after saving are already finishing.
		if (isFinishing())
			return;
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		Intent data = new Intent();
		data.putExtra("Content", content);
		data.putExtra("ContentId", contentId);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_FACEBOOK_PAGE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				facebookPage = (FacebookPage) data.getSerializableExtra("FacebookPageSelected");
				isFacebookSharingSelected = (facebookPage != null);
				if (facebookPage != null)
					tvSharingFacebookPage.setText(facebookPage.getName());
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A single save action
		getMenuInflater().inflate(R.menu.add_event_activity_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOptionsSelected = true;
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_save:
				this.actionSave();
				break;
			default:
				isOptionsSelected = super.onOptionsItemSelected(item);
		}
		return isOptionsSelected;
	}
	
	/**
	 * GETTER / SETTER
	 */
	
	public void setTvMessageText(String text) {
		this.tvMessage.setText(text);
	}
	
	public TextView getTvMessage() {
		return tvMessage;
	}

	public ImageView getIvContent() {
		return ivContent;
	}

	public TextView getTvTitle() {
		return tvTitle;
	}

	public TextView getTvDescription() {
		return tvDescription;
	}

	public View getBoxPoi() {
		return boxPoi;
	}

	public TextView getTvPoiName() {
		return tvPoiName;
	}

	public View getBoxValidity() {
		return boxValidity;
	}

	public View getBoxPrice() {
		return boxPrice;
	}

	public TextView getTvStartPrice() {
		return tvStartPrice;
	}

	public TextView getTvDiscount() {
		return tvDiscount;
	}

	public TextView getTvEndPrice() {
		return tvEndPrice;
	}

	public View getBoxContacts() {
		return boxContacts;
	}

	public EditText getEtPhone() {
		return etPhone;
	}

	public EditText getEtEMail() {
		return etEMail;
	}

	public View getBoxSharing() {
		return boxSharing;
	}

	public TextView getTvSharingFacebookPage() {
		return tvSharingFacebookPage;
	}
	
	@Override
	public Class<? extends Wizardable> getPreviousStepActivity() {
		return this.previousStepActivity;
	}

	@Override
	public void setPreviousStepActivity(Class<? extends Wizardable> previousStepActivity) {
		this.previousStepActivity = previousStepActivity;
	}

	@Override
	public Class<? extends Wizardable> getNextStepActivity() {
		return this.nextStepActivity;
	}

	@Override
	public void setNextStepActivity(Class<? extends Wizardable> nextStepActivity) {
		this.nextStepActivity = nextStepActivity;
	}

	public static String getWizardType() {
		return WIZARD_TYPE;
	}
}
