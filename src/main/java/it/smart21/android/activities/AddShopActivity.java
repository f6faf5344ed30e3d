/*
 * Creates a place from the typed name and hands it back to the caller. createShop disables the
 * button, shows the progress bar and starts a ShopCreateLoader with the name, the current location
 * and the logged user. shopsLoaded, the delegate callback, restores the controls and either
 * returns the first shop or shows the error. The loader is kept in a field so onDestroy can cancel
 * a request still running when the screen goes away.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.model.Shop;
import it.smart21.android.model.ShopCreateLoader;
import it.smart21.android.model.ShopLoaderDelegate;
import it.smart21.android.utils.FUtils;

import java.util.List;

/**
 * Creates a custom place at the current location, named after the "PoiName" extra (the user may
 * change it), and returns the created shop as "PoiSelected" with RESULT_OK.
 */
public class AddShopActivity extends AppCompatActivity implements ShopLoaderDelegate {
	private static final String TAG = "AddShopActivity";

	private EditText etShopName;
	private Button btnCreateShop;
	private ProgressBar pbCreateShop;

	/**
	 * Null until the first tap on the create button. Each tap replaces it with a new loader, and
	 * only the latest one is cancelled in onDestroy.
	 */
	private ShopCreateLoader loader = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_shop_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		etShopName = (EditText) findViewById(R.id.etShopName);
		btnCreateShop = (Button) findViewById(R.id.btnCreateShop);
		pbCreateShop = (ProgressBar) findViewById(R.id.pbCreateShop);

		// Without this extra the field stays empty and the default title is kept. The title
		// resource is a format string filled with the name.
		String name = getIntent().getStringExtra("PoiName");
		if (name != null) {
			etShopName.setText(name);
			setTitle(String.format(getResources().getString(R.string.add_custom_poi_title), name));
		}

		btnCreateShop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createShop();
			}
		});
	}

	private void createShop() {
		// Trimmed, so a name made only of spaces counts as empty: "   " becomes "" and no request
		// is made.
		String name = etShopName.getText().toString().trim();
		// A place needs a name.
		if (name.length() == 0) {
			return;
		}
		Log.d(TAG, "createShop: " + name);

		// The button stays disabled until shopsLoaded, so repeated taps cannot start several
		// creations at once.
		btnCreateShop.setEnabled(false);
		pbCreateShop.setVisibility(View.VISIBLE);

		loader = new ShopCreateLoader(this, this);
		loader.setName(name);
		loader.setCurrentLocation(FUtils.getCurrentLocation(this));
		loader.setUserAsking(FUtils.getUserLogged(this));
		loader.loadShops();
	}

	@Override
	public void shopsLoaded(List<Shop> shops, String errorMessage) {
		Log.d(TAG, "shopsLoaded");
		pbCreateShop.setVisibility(View.GONE);
		btnCreateShop.setEnabled(true);

		// Only the first shop of the answer is returned. With no error and a null or empty list,
		// nothing happens beyond re-enabling the button, so the user can try again.
		if (errorMessage == null && shops != null && shops.size() > 0) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("PoiSelected", shops.get(0));
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		} else if (errorMessage != null) {
			FUtils.printMessage(this, errorMessage, Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onDestroy() {
		// The loader exists only after a tap, so a screen closed without creating anything has
		// nothing to cancel.
		if (loader != null) {
			loader.cancelOperation();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like Back. The activity finishes without a result being set, so the
				// caller gets RESULT_CANCELED.
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
