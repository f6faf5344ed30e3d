package it.smart21.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import it.smart21.android.R;
import it.smart21.android.model.Shop;

/**
 * Shows the place given by the "Poi" extra: its name and address above a map centred on it.
 */
public class GoogleMapsActivity extends AppCompatActivity implements OnMapReadyCallback {
	private static final String TAG = "GoogleMapsActivity";

	private Shop poi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_maps_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		poi = (Shop) getIntent().getSerializableExtra("Poi");
		if (poi != null) {
			setTitle(poi.getName());
			((TextView) findViewById(R.id.tvPoiName)).setText(poi.getName());
			((TextView) findViewById(R.id.tvPoiAddress)).setText(poi.getFormatted_address());
		}

		// The fragment comes from the layout, so this must follow setContentView.
		MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		if (poi == null) {
			return;
		}
		try {
			LatLng poiLatLon = new LatLng(Double.parseDouble(poi.getLat()), Double.parseDouble(poi.getLon()));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(poiLatLon, 16));
		} catch (Exception e) {
			// A place without valid coordinates leaves the map where it is.
			Log.e(TAG, "onMapReady: invalid coordinates " + poi.getLat() + "," + poi.getLon());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
