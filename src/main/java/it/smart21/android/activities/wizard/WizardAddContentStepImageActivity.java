/*
 * Runs the image step of a content-adding wizard: the user either takes a photo with a camera app,
 * which writes into a file prepared in advance, or picks one from the gallery. In both cases
 * onActivityResult hands the image URI to addContent. addContent decodes the image, rotates it by
 * its EXIF orientation, saves it under a random UUID and stores that UUID on the application's
 * temporary content. It then launches the next step for a result. selectedImageUri is shared
 * between dispatchTakePictureIntent and onActivityResult, because the camera result is read from
 * the file prepared before launch. When the next step reports RESULT_OK, this activity passes that
 * result up and finishes.
 */
package it.smart21.android.activities.wizard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.ImageUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

/**
 * Implementing Wizardable lets the wizard read and replace this step's next and previous step
 * classes through the four accessors at the end of the class.
 */
public class WizardAddContentStepImageActivity extends Activity implements Wizardable{
    private static final String TAG = "WizardAddContentStepImageActivity";

    // ------------------------------------------------------------------------
    // CONSTANT
    // ------------------------------------------------------------------------
	private static final String WIZARD_TYPE = "content"; 
	/**
	 * addContent and addContentNew launch whatever nextStepActivity holds; it starts from this
	 * default and setNextStepActivity can replace it before an image is chosen.
	 */
	public static final Class<? extends Wizardable> DEFAULT_NEXT_STEP_ACTIVITY = WizardAddContentStepTitleActivity.class;
	/**
	 * A null previous step marks this as the first step; getPreviousStepActivity returns null
	 * unless a caller sets one.
	 */
	public static final Class<? extends Wizardable> DEFAULT_PREVIOUS_STEP_ACTIVITY = null;
	
	// request code per startActivityForResult
	private static final int REQUEST_TAKE_PHOTO = 5;
	/**
	 * Each request code selects one branch in onActivityResult; results with any other code only
	 * reach super.
	 */
	private static final int REQUEST_SELECT_PHOTO_FROM_GALLERY = 6;
	private static final int REQUEST_NEXT_STEP = 50;
	
	// ------------------------------------------------------------------------
    // PROPERTIES
    // ------------------------------------------------------------------------
	private Class<? extends Wizardable> nextStepActivity = DEFAULT_NEXT_STEP_ACTIVITY;
	private Class<? extends Wizardable> previousStepActivity = DEFAULT_PREVIOUS_STEP_ACTIVITY;
	
	// URI che descrive il file immagine salvato, permette di stampare il path e di salvare in SD
    private Uri selectedImageUri = null;
    
    /**
     * Opened read-only on the camera path just before addContent runs and closed right after it
     * returns.
     */
    private ParcelFileDescriptor parcelFileDescriptor = null;


	 // ------------------------------------------------------------------------
    // WIDGET
    // ------------------------------------------------------------------------
    private TextView tvMessage;
    private TextView tvHint;
    private Button btnTakeAPhoto;
	private Button btnSelectAPhoto;
	
    // ------------------------------------------------------------------------
	// BEGIN Life Cycle
	// ------------------------------------------------------------------------
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so analytics sees how long the screen is
		// visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		
		// Runs on every onStart, including returns from the camera, gallery or next step; its body
		// is empty.
		initViews();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	 /**
	  * Sends one screen view per onCreate under the screen name below, so a recreated activity
	  * sends another hit. The hit carries the "&uid" field only when a logged-in user with a
	  * username exists. Nothing is sent when the application returns no tracker.
	  */
	 protected void googleAnalyticsInit(){
		Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
	
		//Set screen name.
		if (t != null) {
			String username = null;
			// getUserLogged is queried twice, once for the null check and once for the username.
			if (FUtils.getUserLogged(this) != null) 
				username = FUtils.getUserLogged(this).getUsername();
			String screenName = "WizardAddContent - Step Image";
			t.setScreenName(screenName);
			
			 if (username != null)
		   		 t.send(new HitBuilders.ScreenViewBuilder().set("&uid", username).build());
		   	 else
		    	 t.send(new HitBuilders.ScreenViewBuilder()
		 		.build() );
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView because it touches no views.
		googleAnalyticsInit();
		
		// Imposto il titolo della activity
		setTitle(R.string.wizard_add_content_step_image_activity_title);
		
		// Settare contentView prima di registerViews()
		setContentView(R.layout.wizard_add_content_step_image_activity);
		
		//Abilita l'icona app con la freccia ad indicare che l'utente è in una sottosezione
		getActionBar().setDisplayHomeAsUpEnabled(true);

		//aggiungo le callback ai widget
		registerViews();
	}
	
	// ------------------------------------------------------------------------
	// END Life Cycle
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
  	// BEGIN Init Widgets and my CallBack
  	// ------------------------------------------------------------------------
	private void registerViews(){
		tvMessage = (TextView)findViewById(R.id.tv_message);
		tvHint = (TextView)findViewById(R.id.tv_hint);
		btnTakeAPhoto = (Button)findViewById(R.id.btn_take_a_photo);
		btnSelectAPhoto = (Button)findViewById(R.id.btn_select_a_photo);
	}
	
	// ------------------------------------------------------------------------
  	// BEGIN my CallBack Widget
  	// ------------------------------------------------------------------------
	protected void initViews (){
		
	}	
	
	/**
	 * Public with a single View argument, the signature Android's layout onClick wiring needs;
	 * this class sets no click listeners itself.
	 */
	public void takeAPhotoClick(View view) {
		Log.d(TAG, "takeAPhotoClick");
		// verifica se gli siano gia stati concessi i permessi per la fotocamera (runtime)
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA); 
        // The permission result is only logged; the checks that follow decide whether capture
        // starts.
        boolean check=( (permissionCheck == PackageManager.PERMISSION_GRANTED) ? true : false );

        Log.d(TAG, "Camera permission are GRANTED??-> "+check);
        // Verifica che il dispotivo abbia una fotocamera
        if (FUtils.hasDeviceCamera(this)){
        		Log.d(TAG, "Questo dispositivo ha una fotocamera.");
        		
        		// Verifica che ci sia almeno un'app che riesca a gestire l'INTENT Action.IMAGE_CAPTURE
        		if (FUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)){
        			dispatchTakePictureIntent(REQUEST_TAKE_PHOTO);
        		}
        		else{
        			String message_no_camera_intent = getString(R.string.message_no_camera_intent);
        			Log.d(TAG, message_no_camera_intent);
        			
        			FUtils.printMessage(this, message_no_camera_intent, Toast.LENGTH_SHORT);
        		}
        	
        }
        else{
        		String message_no_camera = getString(R.string.message_no_camera);
        		Log.d(TAG, message_no_camera);
        	
        		FUtils.printMessage(this, message_no_camera, Toast.LENGTH_SHORT);
        }
    }
	
	 public void selectAPhotoClick(View view) {
		 Log.d(TAG, "selectAPhotoClick");
		 
		 //Fires an intent to spin up the "file chooser" UI and select an image.
		 Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 // The picked image's content URI comes back as the data of the result intent handled
		 // under REQUEST_SELECT_PHOTO_FROM_GALLERY.
		 startActivityForResult(intent, REQUEST_SELECT_PHOTO_FROM_GALLERY);
    }

	 
	// ------------------------------------------------------------------------
  	// BEGIN TAKE PICTURE
  	// ------------------------------------------------------------------------
	private void dispatchTakePictureIntent(int actionCode) {
		File photo = null;
		try {
			// Creo il file della foto in memoria esterna
		 	photo = FUtils.createImageFile(this);
		 	selectedImageUri=Uri.fromFile(photo);
		 	Log.d(TAG,"URI PHOTO:"+selectedImageUri.toString());
		 	
		 	if (selectedImageUri != null) { 
		 		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		 		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
		 		startActivityForResult(takePictureIntent, actionCode);
		 	}
		}
		catch(Exception e) {
			e.printStackTrace();
			String message_file_not_created = getString(R.string.message_no_camera_intent);
			// Any failure here, including failure to create the file, shows the same message as a
			// missing camera app.
			FUtils.printMessage(this, message_file_not_created, Toast.LENGTH_SHORT);
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) { 
        Log.d(TAG, "onActivityResult");

        // Only RESULT_OK is acted on in each branch; a cancelled camera or gallery leaves the user
        // on this step with no message.
        switch (requestCode) {
        	case REQUEST_TAKE_PHOTO:
        		if (resultCode == RESULT_OK) {
        			Log.d(TAG, "Foto scattata e salvata correttamente nella galleria!");
        			Log.d(TAG,"selectedURI: "+selectedImageUri);
        			
        			// The camera result intent carries no URI, so the value set in
        			// dispatchTakePictureIntent is used; if it is null the user is asked to take
        			// the photo again.
        			if (selectedImageUri != null) {
        				Log.d(TAG,"selectedImageUri != null "+selectedImageUri);
        				
        				// Add the picture take to the SDK MediaProvider DB
        				try {
        					// A failure to register the picture with the media provider is only
        					// logged; the image is still processed.
        					FUtils.galleryAddPic(selectedImageUri, this);
        				}
        				catch (Exception e) {
        					e.printStackTrace();
        				}
        				
        				try {
        					// recupero il ParcelFileDescriptor dall'Uri dell'immagine
        					parcelFileDescriptor = this.getContentResolver().openFileDescriptor(selectedImageUri, "r");
        				}
        				catch (FileNotFoundException e) {
        					e.printStackTrace();
        				}
		            	catch (Exception e) {
							e.printStackTrace();
						}
        				// Called only after the descriptor is opened, and the close below runs
        				// only after addContent has returned.
        				addContent(selectedImageUri);
        				if (parcelFileDescriptor != null) {
        					try {
        						parcelFileDescriptor.close();
        					}
        					catch (IOException e) {
        						e.printStackTrace();
        					}
        				}
        			}
        			else {
        				Log.d(TAG,"selectedImageUri = null "+selectedImageUri);
        				//warn the user
            			String message_take_photo = getString(R.string.message_take_photo);
	            		FUtils.printMessage(this, message_take_photo,Toast.LENGTH_SHORT);
        			}
	            }
            	break;
	            
        	case REQUEST_SELECT_PHOTO_FROM_GALLERY:
        		if (resultCode == RESULT_OK) {
        			Log.d(TAG, "Selezione immagine dalla galleria andata a buon fine.");

        			// Ottengo l'Uri dell'immagine selezionata
                	selectedImageUri = returnIntent.getData();
		            
		            // save on SD
		            addContent(selectedImageUri);
	            }
	            break;
	            
        	// Reached when the next step finishes. On success, the returned intent, with its
        	// "Content" and "ContentId" extras, becomes this activity's own result. Finishing then
        	// closes this step as well, so whoever started the wizard receives the outcome.
        	case REQUEST_NEXT_STEP:
        		if (resultCode == RESULT_OK) {
	                if (returnIntent != null) {
	                	returnIntent.putExtra("Content", returnIntent.getSerializableExtra("Content"));
	                	returnIntent.putExtra("ContentId", returnIntent.getStringExtra("ContentId"));
	    	
	    				setResult(RESULT_OK, returnIntent);
	            	}
	                else
	                	setResult(RESULT_OK);
                	
	                finish();
	            }
        		break;
        }
        
        // Called after the switch, so this class's handling always runs before the superclass sees
        // the result.
        super.onActivityResult(requestCode, resultCode, returnIntent);
    }
	
	/**
	 * Opens the result intent's data URI read-only and returns null only when the file is not
	 * found; the caller must close the descriptor it gets.
	 */
	private ParcelFileDescriptor getParcelFileDescriptor(Intent returnIntent) {
		Uri returnUri = returnIntent.getData();
	    ParcelFileDescriptor parcelFileDescriptor;
		try {
		    parcelFileDescriptor = getContentResolver().openFileDescriptor(returnUri, "r");
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		    Log.e("MainActivity", "File not found.");
		    return null;
		}
		
		return parcelFileDescriptor;
	}
	
	/**
	 * Maps the EXIF orientation to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
	 * ROTATE_270 gives 270. Every other value, including the mirrored ones, gives 0. A gallery's
	 * content URI is read through its file path. Any failure, such as a URI without a readable
	 * file, also yields 0, so the image is left unrotated.
	 */
	private int getOrientation(Uri imageUri) {
		int rotate=0;
	    try {
	        // Uri.decode undoes percent-encoding, so a path segment such as "My%20Photo.jpg" names
	        // the real file "My Photo.jpg" before ExifInterface opens it.
	        File imageFile = new File(Uri.decode(ImageUtils.toFileUri(imageUri, this).getPath()));
	        ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
	        int orientation = exif.getAttributeInt(
	                ExifInterface.TAG_ORIENTATION, 
	                ExifInterface.ORIENTATION_NORMAL);

	        switch (orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_270:
	            rotate = 270;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	            rotate = 180;
	            break;
	        case ExifInterface.ORIENTATION_ROTATE_90:
	            rotate = 90;
	            break;
	        }

	        Log.d(TAG, "Exif orientation: " + orientation);
	        Log.d(TAG, "Rotate image of:" + rotate + " grade");
	    } 
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    return rotate;
	}

	
	// chiamato da onActivityResult
	private void addContent(Uri selectedImageUri) {
		// Turns the chosen image into a stored, upright copy and advances the wizard; any failure
		// leaves the user on this step.
		Log.d(TAG, "addContent - START");
		Log.d(TAG, "selectedImageUri: "+selectedImageUri);
		
		try {
			Bitmap image = ImageUtils.getBitmapFromUri(selectedImageUri, this);
			
			// A fresh random identifier names the saved file and is the only link the temporary
			// content keeps to it.
			String imageID = UUID.randomUUID().toString();
			
			//Setup matrix
			Matrix matrix = new Matrix();
			// For an EXIF value of ROTATE_90, the matrix turns the image 90 degrees clockwise, so
			// a 4000x3000 bitmap becomes 3000x4000; a zero rotation yields a copy of the same
			// size.
			matrix.postRotate(getOrientation(selectedImageUri));
			// The final true enables filtering, which smooths pixels when the rotation is not a
			// multiple of the pixel grid.
			Bitmap rotateIMAGE = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
			
			StorageUtils.saveBitmapToFile(imageID, rotateIMAGE, this);
			
			MyApplication myapp = (MyApplication) getApplicationContext();
		    // The temporary content lives on the application object, so later steps read the UUID
		    // from there rather than from intent extras.
		    myapp.getTempContent().setImageUUID(imageID);
		    
			Intent intent = new Intent(this, nextStepActivity);
			// Started for a result so that the REQUEST_NEXT_STEP branch can finish this step once
			// the next one succeeds.
			startActivityForResult(intent, REQUEST_NEXT_STEP);
			
        } catch (Exception e) {
			// A decode, rotate or save failure asks the user to take the photo again.
			e.printStackTrace();
			String message_take_photo = getString(R.string.message_take_photo);
			FUtils.printMessage(this, message_take_photo, Toast.LENGTH_SHORT);
		}
		
		Log.d(TAG, "addContent - END");
	}
	
	/**
	 * Stores the image URI string itself as the image URL instead of saving a rotated copy, then
	 * advances the same way as addContent. It expects selectedImageUri to be set already.
	 */
	private void addContentNew() {
		Log.d(TAG, "addContentNew");

		MyApplication myapp = (MyApplication) getApplicationContext();
	    myapp.getTempContent().setImageURL(selectedImageUri.toString());
	    
		Intent intent = new Intent(this, nextStepActivity);
		startActivityForResult(intent, REQUEST_NEXT_STEP);
		
		Log.d(TAG, "addContent - END");
	}

	
	// ------------------------------------------------------------------------
	// BEGIN Global Activity
	// ------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

    	boolean result = false;
    	switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up behaves like Back: it finishes this step and returns a cancelled result to
				// whoever started it.
				this.onBackPressed();	//TODO, così funziona solo per questa activity il back ma non per quelle successive
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
        }
        return result;
	}
	// ------------------------------------------------------------------------
	// END Global Activity
	// ------------------------------------------------------------------------
	
	// ------------------------------------------------------------------------
	// BEGIN METHOD of the activity
	//
	// ------------------------------------------------------------------------
	public TextView getTvMessage() {
		return this.tvMessage;
	}
	
	public TextView getTvHint() {
		return tvHint;
	}
	
	public Button getBtnTakeAPhoto() {
		return this.btnTakeAPhoto;
	}
	
	public Button getBtnSelectAPhoto() {
		return btnSelectAPhoto;
	}
	
	// ------------------------------------------------------------------------
    // BEGIN Gestione dinamica dei testi dei widget
    // ------------------------------------------------------------------------
	public void setTvMessageText(String message) {
   		// Each text setter needs registerViews to have run, which happens in onCreate.
   		this.tvMessage.setText(message);
   	}
	
	public void setTvHintText(String message) {
   		this.tvHint.setText(message);
   	}
	
	public void setBtnTakeAPhotoText(String message) {
   		this.btnTakeAPhoto.setText(message);
   	}

	public void setBtnSelectAPhotoText(String message) {
   		this.btnSelectAPhoto.setText(message);
   	}

   	// ------------------------------------------------------------------------
    // BEGIN Gestione del flusso dei Wizard
    // ------------------------------------------------------------------------
	@Override
	public Class<? extends Wizardable> getPreviousStepActivity() {
		// Null by default, since this step starts the wizard.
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
		// The same "content" type string is returned for every instance, so callers need no
		// activity to read it.
		return WIZARD_TYPE;
	}

	public Uri getSelectedImageUri() {
		// Holds the last camera target or gallery pick, or null before the user has chosen an
		// image.
		return selectedImageUri;
	}
}
