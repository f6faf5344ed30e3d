/*
 * Final confirmation step of the "ad" wizard, which here also collects a trip: departure place,
 * destination, expected duration and departure date. initViews reads the temporary Content kept in
 * the application object and fills the preview, hiding title, place name, validity and price. On
 * save, saveInput turns the phone, and the email when it is valid, into properties and reads the
 * trip fields and date. validationInput then rewrites the content's title and description. Only
 * when every trip field is filled does actionSave store the content, return RESULT_OK and finish.
 */
package it.smart21.android.activities.wizard.ad;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.activities.wizard.WizardAddContentStepPreviewActivity;
import it.smart21.android.activities.wizard.Wizardable;
import it.smart21.android.model.Content;
import it.smart21.android.model.Property;
import it.smart21.android.utils.DateTimeDialogFragment;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.StorageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WizardAddAdStepPreviewActivity extends
		WizardAddContentStepPreviewActivity implements Wizardable {
	
	private static final String WIZARD_TYPE = "ad";
	private static final String TAG = WizardAddAdStepPreviewActivity.class.getName();
	
	/**
	 * No next step: this is the last screen, and saving closes it instead of moving on.
	 */
	public static final Class<? extends Wizardable> NEXT_STEP_ACTIVITY = null;
	public static final Class<? extends Wizardable> PREVIOUS_STEP_ACTIVITY = WizardAddAdStepDescriptionActivity.class;
	
	// VIEWS
	private EditText etLocationFrom;
	private EditText etLocationTo;
	private EditText etDuration;
	private TextView tvDepartureDate;
	
	/**
	 * Raw trip values copied from the inputs by saveInput and checked by validationInput.
	 */
	private String locationFrom;
	private String locationTo;
	private String duration;
	private String date;
	/**
	 * Parsed departure date, set by isValidDate; null when the text can't be parsed.
	 */
	private Date startDate;
	
	/**
	 * Never changed in the shown code, so isValidDate always parses the departure field.
	 */
	private boolean isRequired = true;
	
	/**
	 * Result of the last saveInput; actionSave saves only when it is true.
	 */
	private boolean isValidInput;
	
	
	/**
	 * Step links are fixed at construction, before any lifecycle callback runs.
	 */
	public WizardAddAdStepPreviewActivity() {
		// Next activity
		setNextStepActivity( NEXT_STEP_ACTIVITY );
		
		// Previous activity
		setPreviousStepActivity( PREVIOUS_STEP_ACTIVITY );
	}
	
	/** <p>Initialize the activity</p> */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		// Let the parent do his job first
		super.onCreate(savedInstanceState);
		
		// GoogleAnalyticsController init
        googleAnalyticsInit();
        
        // Titolo
		setTitle( R.string.wizard_add_content_step_preview_activity_title );
		
		// Content view
        setContentView( R.layout.wizard_add_ad_step_preview_activity );
        
        // Home as up
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Registro le views
        registerViews();
        
        // Inizializza pagina Facebook dell'utente
        initFacebookPage();
        
	}
	
	/** <p>Register layout views</p> */
	@Override
	protected void registerViews() {
		
		// The parent registers its shared views first; the four trip fields below are then looked
		// up in the ad layout set in onCreate, which must contain their ids.
		super.registerViews();
		
		this.etLocationFrom = (EditText)	findViewById( R.id.et_location_from );
		this.etLocationTo = 	(EditText)	findViewById( R.id.et_location_to );
		this.etDuration = 		(EditText)	findViewById( R.id.et_duration );
		this.tvDepartureDate = 	(TextView)	findViewById( R.id.tv_departure_date );
		
	}
	

	/**
	 * <p>Init content views</p>
	 */
	@Override
	protected void initViews() {
		
		// Recupero l'oggetto temporaneo Content dalla memoria
		MyApplication myApp = (MyApplication) getApplicationContext();
		// Same temporary object filled by the earlier steps; the rest of this method and saveInput
		// modify it directly.
		this.content = myApp.getTempContent();
		
		// Telefono
		String phone = myApp.getLastPhone();
		// Prefills the phone field only when the application remembers a previous number.
		if (phone != null) 
			getEtPhone().setText( phone );
		
		// Email
		getEtEMail().setVisibility(View.VISIBLE);
		
		// Crea messaggio
		getTvMessage().setText(R.string.wizard_ad_step_preview_confirm_message);
		
		// Immagine categoria
		loadCategoryImage( content.getCategoryObject() );
		
		// Immagine
		loadContentImage( content );
		
		// Titolo
		getTvTitle().setVisibility(View.GONE);
		
		// Descrizione
		String description = content.getDescription();
		getTvDescription().setText(description);
		
		// Nome poi
		getTvPoiName().setVisibility(View.GONE);
		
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
	
	/** <p>Carica immagine allegata</p>*/
	protected void loadContentImage( Content content ) {
		
		try {
			
			Bitmap image = StorageUtils.getBitmapFromFile(
					content.getImageUUID(),
					this
			);
			
			// If no bitmap could be loaded, image is null and this call throws, which lands in the
			// catch below.
			final int original_image_height_px = image.getHeight();
			final int original_image_width_px = image.getWidth();
			
			final double scale = 0.5; // 50%
			final int display_width_pixel = getResources().getDisplayMetrics().widthPixels;
			// The image is shown at half the screen width with its aspect ratio kept; for example,
			// a 1080 px wide screen gives 540 px.
			final int new_image_width_px = (int) Math.round( display_width_pixel * scale );
			
			// The product is divided as integers, so the fraction is dropped before Math.round
			// sees it; an 800×600 bitmap at 541 px wide gives 600 * 541 / 800 = 405.
			final int new_image_height_px =
					Math.round( original_image_height_px * new_image_width_px / original_image_width_px );
			
			// Modifica le dimensioni delle view
			getIvContent().getLayoutParams().width = new_image_width_px;
			// Layout params are changed before the bitmap is set, so the view takes the computed
			// size.
			getIvContent().getLayoutParams().height = new_image_height_px;
			
			// Carica l'immagine
			AQuery aq = new AQuery(this);
			aq.
			  id(R.id.iv_content).
			  image(image);
			
		} catch (Exception e) {
			
			// Any failure while reading or sizing the image hides the image view.
			getIvContent().setVisibility(View.GONE);
			
		}
		
	}
	
	/**
	 * <p>Save content and close</p>
	 */
	@Override
	protected void actionSave() {
		
		// Saving goes ahead only after saveInput has refreshed isValidInput; with any empty trip
		// field nothing is saved and the screen stays open.
		Log.d( TAG, "actionSave" );
		
		// Input
		saveInput();
		
		// Verifica validità
		if ( this.isValidInput ) {
			
			// Crea il contenuto
			saveContent();
		
			// Setta risultato
			setResult( RESULT_OK );
			
			// Chiudi activity
			finish();
			
		}
		
	}
	
	/** 
	 * <p>Recupera i campi relativi al telefono, all'email, al viaggio
	 * e alla data di partenza eventualmente rilasciati
	 * dall'utente
	 * </p>
	 */
	@Override
	protected void saveInput() {
		
		// Telefono
		String id = "phone";
		String displayName = "telefono";
		// The phone property is added even when the text is empty, unlike the email below, which
		// is added only if FUtils.isEmailValid accepts it.
		String text = etPhone.getText().toString();
		List<String> mValues = new ArrayList<String>();
		mValues.add( text );
		Property property = new Property( id, displayName, mValues );
		
		// Aggiungi ad AD
		addProperty( property );
		
		// Facebook sharing
		content.setFacebookSharing( isFacebookSharingSelected );
		// The sharing choice and the page come from fields of the parent, not from this screen's
		// views.
		content.setFacebookPage( facebookPage );
		
		// Email
		String email = getEtEMail().getText().toString();
		if (FUtils.isEmailValid(email)) {
		
			// email
			id = "email";
			displayName = "email";
			mValues = new ArrayList<String>();
			mValues.add( email );
			property = new Property( id, displayName, mValues );
			
			// Aggiungi ad AD
			addProperty( property );
			
		}
		
		// Plain text of the three trip fields; emptiness is judged later by validationInput.
		this.locationFrom = etLocationFrom.getText().toString();
		this.locationTo = etLocationTo.getText().toString();
		this.duration = etDuration.getText().toString();
		
		this.date = null;
		// The date is read from the departure text view with time, then stored back with the day
		// part only; an unreadable value becomes the empty string, which makes validation fail.
		if ( isValidDate() ) {
			this.date = FUtils.convertDateToString( startDate, "dd/MM/yyyy", Locale.getDefault() );
		} else {
			this.date = "";
			Log.e( TAG, "la data di partenza non è valida" );
		}
		
		
		// Verifica validità
		this.isValidInput = validationInput();
		
	}
	
	/**
	 * <p>Check input field not null</p>
	 */
	private boolean validationInput() {
		
		// Any null or empty value among the four stops the save and leaves the content's title and
		// description unchanged.
		if ( !isValidString( this.locationFrom ) ||
				 !isValidString( this.locationTo ) ||
				 !isValidString( this.duration ) ||
				 !isValidString( this.date ) ) {
				
			Log.e( TAG, "non tutti i campi sono valorizzati" );
			return false;
			
		} else {
			
			// Modifica Titolo
			String title = "Destinazione: " + this.locationTo + " - Partenza: " + this.locationFrom;
			// The title is built from the destination and departure texts.
			content.setTitle( title );
			
			// Modifica campi descrizione
			String description = 
			"Partenza: " + this.locationFrom + "\n" +
			"Destinazione: " + this.locationTo + "\n" +
			"Data di partenza: " + this.date + "\n" +
			"Durata prevista del viaggio: " + this.duration + "\n" +
			this.content.getDescription();
			
			// The trip details are placed, one per line, in front of the description already
			// stored in the content.
			this.content.setDescription( description );
			
			return true;
			
		}
		
	}
	
	/**
	 * <p>Controlla validità data di partenza</p>
	 */
	private boolean isValidDate() {
		
		boolean isValid;
		
		if ( this.isRequired ) {
			
			String departureDate = this.tvDepartureDate.getText().toString();
			
			// Converte la data
			try {
				
				// Parsing uses the Italian locale, while saveInput formats the result with the
				// device locale; both patterns are purely numeric.
				this.startDate = FUtils.
						convertStringToDate(
								departureDate,
								"dd/MM/yyyy HH:mm",
								Locale.ITALY
						);
				
			} catch ( Exception e ) {
				
				// Any parse exception is treated like an absent date.
				this.startDate = null;
				
			}
			
			if ( this.startDate == null )
				isValid = false;
			else
				isValid = true;
			
		} else {
			
			isValid = true;
		
		}
		
		return isValid;
		
	}
	
	/**
	 * <p>Controlla se la stringa è definita</p>
	 */
	private boolean isValidString( String string ) {
		
		boolean isValidInput = false;
			
			
		// True only for a non-null string with at least one character; whitespace alone still
		// counts as filled.
		if ( ( string != null ) && 
				( string.length() != 0 ) &&
				( string.compareToIgnoreCase( "" ) != 0 ) ) {
			
			isValidInput = true;
		
		}
		
		return isValidInput;
		
	}
	
	
	/**
	 * <p>Select departure date</p>
	 */
	public void selectDepartureDate( View v ) {
		
		DialogFragment newFragment = 
				DateTimeDialogFragment.newInstance(
						1,
						4
		);
				
		((DateTimeDialogFragment)newFragment).setMyTextView((TextView) v);
		// The clicked view is handed to the fragment before it is shown under the tag
		// "datePicker".
		newFragment.show( getSupportFragmentManager(), "datePicker" );
	
	}
	
	/**
	 * Static accessor for the wizard type shared by the "ad" steps.
	 */
	public static String getWizardType() {
		return WIZARD_TYPE;
	}
	
}
