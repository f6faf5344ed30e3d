package it.smart21.android.activities;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.List;
import java.util.Locale;

/**
 * Chooses the position the searches use: a place typed by the user, found with the Geocoder, or
 * the current position of the device. The choice is stored in the application and the activity
 * answers RESULT_OK; going back keeps the old position.
 */
public class SelectLocationActivity extends AppCompatActivity {
	private static final String TAG = "SelectLocationActivity";

	private EditText etLocationName;
	private Button btnSearchLocation;
	private FindLocationTask findLocationTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_location_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		TextView tvSearchLocationName = (TextView) findViewById(R.id.tvSearchLocationName);
		tvSearchLocationName.setText(FUtils.getSearchLocationName(this));

		etLocationName = (EditText) findViewById(R.id.etLocationName);
		etLocationName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchLocation();
					return true;
				}
				return false;
			}
		});

		btnSearchLocation = (Button) findViewById(R.id.btnSearchLocation);
		btnSearchLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchLocation();
			}
		});

		Button btnCurrentLocation = (Button) findViewById(R.id.btnCurrentLocation);
		btnCurrentLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyApplication myapp = (MyApplication) getApplicationContext();
				setSearchLocation(FUtils.getCurrentLocation(SelectLocationActivity.this), myapp.getCurrentCity());
			}
		});
	}

	private void searchLocation() {
		String name = etLocationName.getText().toString().trim();
		if (name.length() == 0) {
			return;
		}
		Log.d(TAG, "searchLocation: " + name);
		btnSearchLocation.setEnabled(false);
		findLocationTask = new FindLocationTask();
		findLocationTask.execute(name);
	}

	private void setSearchLocation(Location location, String locationName) {
		Log.d(TAG, "setSearchLocation: " + locationName);
		MyApplication myapp = (MyApplication) getApplicationContext();
		myapp.setSearchLocation(location);
		myapp.setSearchLocationName(locationName);
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Looks the typed name up with the Geocoder off the main thread. The first address found is
	 * taken; none found leaves the screen open with a message.
	 */
	private class FindLocationTask extends AsyncTask<String, Void, Address> {
		private String name;

		@Override
		protected Address doInBackground(String... params) {
			name = params[0];
			Address address = null;
			try {
				Geocoder geocoder = new Geocoder(SelectLocationActivity.this, Locale.getDefault());
				List<Address> addresses = geocoder.getFromLocationName(name, 1);
				if (addresses != null && addresses.size() > 0) {
					address = addresses.get(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return address;
		}

		@Override
		protected void onPostExecute(Address address) {
			btnSearchLocation.setEnabled(true);
			if (address == null) {
				FUtils.printMessage(SelectLocationActivity.this, getString(R.string.select_location_not_found), Toast.LENGTH_SHORT);
				return;
			}
			Location location = new Location("searchLocation");
			location.setLatitude(address.getLatitude());
			location.setLongitude(address.getLongitude());
			String locationName = (address.getLocality() != null) ? address.getLocality() : name;
			setSearchLocation(location, locationName);
		}
	}

	@Override
	protected void onDestroy() {
		if (findLocationTask != null) {
			findLocationTask.cancel(true);
		}
		super.onDestroy();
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
