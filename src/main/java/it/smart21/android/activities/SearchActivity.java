package it.smart21.android.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.fragments.ContentsListFragment;
import it.smart21.android.fragments.ShopsListFragment;
import it.smart21.android.fragments.UsersListFragment;
import it.smart21.android.loaders.ContentsByTextLoaderParams;
import it.smart21.android.model.ShopsSearchByTextLoader;
import it.smart21.android.model.User;
import it.smart21.android.model.UsersSearchByTextLoader;
import it.smart21.android.utils.FUtils;

/**
 * Free-text search: the typed text is looked for among the contents, the users or the places,
 * as chosen, and the results are shown in the matching list fragment.
 */
public class SearchActivity extends AppCompatActivity {
	private static final String TAG = "SearchActivity";

	private EditText etSearchText;
	private RadioGroup rgSearchType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_text_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		etSearchText = (EditText) findViewById(R.id.etSearchText);
		rgSearchType = (RadioGroup) findViewById(R.id.rgSearchType);

		etSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		// Changing the kind of result repeats the search for the same text.
		rgSearchType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				search();
			}
		});
	}

	private void search() {
		String text = etSearchText.getText().toString().trim();
		if (text.length() == 0) {
			return;
		}
		Log.d(TAG, "search: " + text);

		int pageSize = getResources().getInteger(R.integer.contentsList_page_size);
		User userAsking = FUtils.getUserLogged(this);
		// A search location chosen by the user wins over the device's current location.
		Location searchLocation = FUtils.getSearchLocation(this);
		Location location = (searchLocation != null) ? searchLocation : FUtils.getCurrentLocation(this);

		int checkedId = rgSearchType.getCheckedRadioButtonId();
		if (checkedId == R.id.rbSearchUsers) {
			UsersListFragment fragment = new UsersListFragment();
			UsersSearchByTextLoader loader = new UsersSearchByTextLoader(this, fragment);
			loader.setSearchText(text);
			loader.setStartPage(0);
			loader.setPageSize(pageSize);
			loader.setCurrentLocation(location);
			fragment.setLoader(loader);
			showResults(fragment);
			fragment.onPreNewSearch();
			loader.loadUsers();
		} else if (checkedId == R.id.rbSearchShops) {
			ShopsListFragment fragment = new ShopsListFragment();
			ShopsSearchByTextLoader loader = new ShopsSearchByTextLoader(this, fragment);
			loader.setSearchText(text);
			loader.setStartPage(0);
			loader.setPageSize(pageSize);
			loader.setCurrentLocation(location);
			loader.setUserAsking(userAsking);
			fragment.setLoader(loader);
			showResults(fragment);
			fragment.onPreNewSearch();
			loader.loadShops();
		} else {
			// The contents list builds and starts its own loader from the params.
			ContentsListFragment fragment = new ContentsListFragment();
			fragment.setLoaderParams(new ContentsByTextLoaderParams(text, 0, pageSize, userAsking, location));
			showResults(fragment);
		}
	}

	/**
	 * Puts the fragment in place at once, so its list exists before its loader starts.
	 */
	private void showResults(android.support.v4.app.Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.searchResultsContainer, fragment)
				.commitNow();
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
