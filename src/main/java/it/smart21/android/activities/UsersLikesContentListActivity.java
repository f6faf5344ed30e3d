package it.smart21.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import it.smart21.android.R;
import it.smart21.android.fragments.UsersListFragment;
import it.smart21.android.model.UsersLikesContentLoader;

/**
 * Lists the users who liked the content given by the "ContentId" extra, in a UsersListFragment fed
 * by a UsersLikesContentLoader.
 */
public class UsersLikesContentListActivity extends AppCompatActivity {
	private static final String TAG = "UsersLikesContentListActivity";

	private UsersListFragment usersListFragment;
	private UsersLikesContentLoader loader;
	private boolean usersRequested = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String contentId = getIntent().getStringExtra("ContentId");
		Log.d(TAG, "ContentId = " + contentId);

		usersListFragment = new UsersListFragment();

		loader = new UsersLikesContentLoader(this, usersListFragment);
		loader.setContentId(contentId);
		loader.setStartPage(0);
		// The likes come in a single page, so the list never asks for a next one.
		loader.setPageSize(Integer.MAX_VALUE);
		usersListFragment.setLoader(loader);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, usersListFragment)
				.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment has its list and footer only from here on.
		if (!usersRequested) {
			usersRequested = true;
			usersListFragment.onPreNewSearch();
			loader.loadUsers();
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
