package it.smart21.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import it.smart21.android.R;
import it.smart21.android.fragments.ContentsListFragment;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.utils.FUtils;

/**
 * Full-screen paged list of contents: a ContentsListFragment built from the "LoaderParams" extra,
 * under the "ActivityTitle" extra.
 */
public class ContentsListActivity extends AppCompatActivity {
	private static final String TAG = "ContentsListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String title = getIntent().getStringExtra("ActivityTitle");
		if (title != null) {
			setTitle(title);
		}

		// The profile screens reload their liked contents on 40, since likes may change from here.
		setResult(FUtils.VIEW_CONTENTS_COMPLETED);

		// On a re-creation the fragment manager restores the fragment with its arguments.
		if (savedInstanceState == null) {
			LoaderParams loaderParams = (LoaderParams) getIntent().getSerializableExtra("LoaderParams");
			ContentsListFragment fragment = new ContentsListFragment();
			fragment.setLoaderParams(loaderParams);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, fragment)
					.commit();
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
