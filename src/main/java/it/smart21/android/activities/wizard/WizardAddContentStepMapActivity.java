package it.smart21.android.activities.wizard;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

/**
 * Wizard step where the user pans the map to the shop's position. On Next, the map centre is
 * stored as the shop coordinates in the temporary content, and the preview step starts.
 */
public class WizardAddContentStepMapActivity extends Activity implements Wizardable,OnMapReadyCallback { 
    // ------------------------------------------------------------------------
    // CONSTANT
    // ------------------------------------------------------------------------
	private static final String WIZARD_TYPE = "content"; 
	private static final String TAG = WizardAddContentStepMapActivity.class.getSimpleName();
	public static final Class<? extends Wizardable> DEFAULT_NEXT_STEP_ACTIVITY = WizardAddContentStepPreviewActivity.class;
	public static final Class<? extends Wizardable> DEFAULT_PREVIOUS_STEP_ACTIVITY = WizardAddContentStepDescriptionActivity.class;
	
	// request code per startActivityForResult
	private static final int REQUEST_NEXT_STEP = 50;
	
	// ------------------------------------------------------------------------
    // PROPERTIES
    // ------------------------------------------------------------------------
	private Class<? extends Wizardable> nextStepActivity = DEFAULT_NEXT_STEP_ACTIVITY;
	private Class<? extends Wizardable> previousStepActivity = DEFAULT_PREVIOUS_STEP_ACTIVITY;

	 // ------------------------------------------------------------------------
    // WIDGET
    // ------------------------------------------------------------------------
    private TextView tvMessage;
    private MapFragment mapFragment;
    private GoogleMap map; // null finché onMapReady non è stato chiamato
    private boolean cameraPlaced; // true dopo il primo posizionamento della camera
    
    // ------------------------------------------------------------------------
	// BEGIN Life Cycle
	// ------------------------------------------------------------------------
    @Override
    protected void onStart() {
    	super.onStart();
    	GoogleAnalytics.getInstance(this).reportActivityStart(this);
    	// initViews also runs from onMapReady. The first of the two that finds the map set shows it,
    	// once, because initViews skips showMap while map is null or already positioned.
    	initViews();
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
    protected void googleAnalyticsInit(){
   		Tracker t = ((MyApplication) this.getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
   	
   		//Set screen name.
   		if (t != null) {
   			String username = null;
   			if (FUtils.getUserLogged(this) != null) 
   				username = FUtils.getUserLogged(this).getUsername();
   			String screenName = "WizardAddContent - Step Poi";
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
        googleAnalyticsInit();
        
        // Imposto il titolo della activity
    	setTitle(R.string.wizard_add_content_step_map_activity_title);
    	
    	// Settare contentView prima di registerViews()
        setContentView(R.layout.wizard_add_content_step_map_activity);

        //Abilita l'icona app con la freccia ad indicare che l'utente è in una sottosezione
    	getActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	//aggiungo le callback ai widget
    	registerViews();
    	
    }
        
	// ------------------------------------------------------------------------
  	// BEGIN Init Widgets and my CallBack
  	// ------------------------------------------------------------------------
	private void registerViews(){
		tvMessage = (TextView)findViewById(R.id.tv_message);
		// Richiede la mappa al MapFragment in modo asincrono
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// The fragment comes from the layout, so this must follow setContentView. onMapReady is
		// called later on the main thread.
		mapFragment.getMapAsync(this);
	}
    
    /**
     * Called when the map is ready: keeps a reference to it and shows the place.
     */
    @Override
    public void onMapReady(GoogleMap map) {
            // Store the map before initViews, which checks it.
            this.map = map;
            initViews();
    }

	// ------------------------------------------------------------------------
  	// BEGIN my CallBack Map
  	// ------------------------------------------------------------------------
	protected void initViews (){
		//ottengo l'oggetto MyApplication contenente i paramteri utilizzati per effetuare update,insert
		MyApplication myapp = (MyApplication) getApplicationContext();
		
		//recupero la posizione del negozio se già presente dalla copia temporaneo del contenuto
		String lat = myapp.getTempContent().getShopLat();
		// Both values must be present and parse as doubles. They are normally the strings
		// saveInput wrote, such as "45.4642". Anything unparseable throws NumberFormatException.
		String lon = myapp.getTempContent().getShopLon();
		Location location;
		if (lat == null || lon == null){
			// If either coordinate is missing, the map is centred on the device's current location
			// instead.
			location = FUtils.getCurrentLocation(this);
		}
		else {
			// The provider name is only a label for a location built from stored values.
			location = new Location("Place");
	    	location.setLatitude(Double.parseDouble(lat));
			location.setLongitude(Double.parseDouble(lon));
		}
		
		if (map != null && !cameraPlaced) {
			showMap(map, location);
			cameraPlaced = true;
		}
	}
	private void showMap(GoogleMap map, Location location){
		// Zoom 13 frames a town-sized area. Exactly (0,0) is treated as an unknown position, so
		// zoom 0 shows the whole world instead.
		float zoom = 13;
		if ((location.getLatitude() == 0) && (location.getLongitude() == 0))
			zoom = 0;
 	    
 	    LatLng poi_LatLon = new LatLng(location.getLatitude(), location.getLongitude());
 	    // The Maps API requires a granted location permission here and throws SecurityException
 	    // without one.
 	    map.setMyLocationEnabled(true);
    	map.moveCamera(CameraUpdateFactory.newLatLngZoom(poi_LatLon, zoom));

    	// Both buttons are hidden, so the user positions the map with gestures only.
    	map.getUiSettings().setZoomControlsEnabled(false);
    	map.getUiSettings().setMyLocationButtonEnabled(false);
	}
	
	//chiamato da actionNext
	private void saveInput (){
		if (map != null){
			//ottengo l'oggetto MyApplication contenente i paramteri utilizzati per effetuare update,insert
			MyApplication myapp = (MyApplication) getApplicationContext();
				
			//recupero il centro della mappa
			LatLng lat_lon = map.getCameraPosition().target;
			
			// String.valueOf keeps the full double, so initViews can parse it back unchanged; for
			// example, 45.4642 becomes "45.4642".
			String lat = String.valueOf(lat_lon.latitude);
			String lon = String.valueOf(lat_lon.longitude);
			String message = "Place: lat="+lat+" - lon="+lon;
			Log.d(TAG,message);
			
			myapp.getTempContent().setShopLat(lat);
			myapp.getTempContent().setShopLon(lon);
		}
		else {
			Log.e(TAG, "map is null");
		}
	}
	
	private void goNextStep(){
		Intent intent = new Intent(this, nextStepActivity);
		startActivityForResult(intent, REQUEST_NEXT_STEP);
	}

	// chiamata quando la nextStepActivity ritona alla barra di navigazione l'esito positivo
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
			case REQUEST_NEXT_STEP:
				// Only success closes this step, so the wizard unwinds. Back or cancel from the
				// next step returns here with the map as it was.
				if (resultCode == RESULT_OK){
					setResult(RESULT_OK);
					finish();
				}
	       		 break;
		}
		
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.wizard_add_content_step_generic_activity_menu, menu);
    	MenuItem menuNextStep = menu.findItem(R.id.action_next);
    	// Next is always enabled; there is no check on the map position.
    	menuNextStep.setEnabled(true);
    	
        return true;
    }    
    
    // ------------------------------------------------------------------------
  	// BEGIN Global Activity
  	// ------------------------------------------------------------------------
    // Called from within the event handler of the Menu.  
  	public void actionNext() {
  		Log.d(TAG,"actionNext");
  		
  		// Save first so the next step reads the coordinates just chosen.
  		saveInput();
  		goNextStep();
  	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
        int itemId = item.getItemId();
        // The action bar's Up arrow behaves like the back key.
        if (itemId == android.R.id.home) {
        	onBackPressed();
        	result = true;
        } else if (itemId == R.id.action_next) {
        	actionNext();
        	result = true;
        }  else {
        	result = super.onOptionsItemSelected(item);
        }
        return result;
	}
    // ------------------------------------------------------------------------
  	// END Global Activity
  	// ------------------------------------------------------------------------
    
    // ------------------------------------------------------------------------
  	// BEGIN METHOD of the activity
  	// ------------------------------------------------------------------------
    public TextView getTvMessage() {
 		return this.tvMessage;
 	}
    
    // ------------------------------------------------------------------------
    // BEGIN Gestione del flusso dei Wizard
    // ------------------------------------------------------------------------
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
