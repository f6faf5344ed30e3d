/*
 * Hosts the chat fragment chosen by login state. The application object supplies one fragment
 * class for a logged user and another for a guest, and onCreate instantiates the chosen class by
 * reflection into the container. The choice is made only when the activity is first created. After
 * a re-creation, the fragment manager restores the fragment already in place.
 */
package it.smart21.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

/**
 * The chat on a screen of its own: the same fragment as the chat tab, the conversations of a
 * logged user or the not-logged page otherwise.
 */
public class ChatActivity extends AppCompatActivity {
	private static final String TAG = "ChatActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			MyApplication myapp = (MyApplication) getApplicationContext();
			Class<? extends Fragment> tabChatFragmentClass = FUtils.isUserLogged(this)
					? myapp.getTabChatFragmentClass()
					: myapp.getTabChatUserNotLoggedFragmentClass();
			try {
				// newInstance needs a public no-argument constructor. Any failure is rethrown
				// unchecked, so the screen crashes instead of showing an empty container.
				Fragment fragment = tabChatFragmentClass.newInstance();
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, fragment)
						.commit();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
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
