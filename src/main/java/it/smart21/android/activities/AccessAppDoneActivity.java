/*
 * Has no layout: in onCreate it sends an analytics screen view tagged with the logged-in username,
 * reports USER_ACCESS_OK and finishes at once, which is the signal AccessAppActivity waits for
 * before closing.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

public class AccessAppDoneActivity extends Activity {

	
	private static final String TAG = "AccessAppDoneActivity";
	
	@Override
	protected void onStart() {
		super.onStart();

		// Get an instance of the activity's tracker.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Stop the analytics tracking
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}


	protected void googleAnalyticsInit() {
		// Get tracker.
		Tracker t = ((MyApplication) getApplication()).getTracker(
				MyApplication.TrackerName.APP_TRACKER);

		if (t != null) {

			// LOG SCREEN
			String screenName = "AccessToApp - Login done";
			t.setScreenName(screenName);

			// get Username (UserID)
			String uid = null;
			// With no logged-in user, uid is null and the hit is sent with that null value.
			uid = (FUtils.getUserLogged(this)!=null) ? FUtils.getUserLogged(this).getUsername() : null;
			t.send(new HitBuilders.ScreenViewBuilder()
			.set("&uid", uid)
			.build());
		}	

	}
    

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");
		
		// Google Analytics
		googleAnalyticsInit();
		
		// Torno indietro
		setResult(FUtils.USER_ACCESS_OK);
		// Finishing in onCreate closes the screen before it is ever shown.
		finish();
	}

}
