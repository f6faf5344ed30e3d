/*
 * Stands in for the calendar tab when no user is logged in, offering a single button that opens
 * the access screen for a result. onActivityResult recognises that request but takes no action on
 * either success or cancel, then passes the result on to super.
 */
package it.smart21.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import it.smart21.android.R;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.utils.FUtils;

public class TabCalendarUserNotLoggedFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "TabCalendarUserNotLoggedFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		Log.d(TAG, "onCreateView");

		View vRoot = inflater.inflate(R.layout.tab_calendar_user_not_logged_fragment, container, false);
		
		setViewReference(vRoot);

		return vRoot;
	}
	
	private void setViewReference(View vRoot) {
		// The button's clicks come to this fragment, and onClick routes them by view id.
		Button btnEnter = (Button) vRoot.findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(this);
	}
	
	public void enterApplicationClick (View v) {	
		
		Intent accessAppActivity = new Intent(getActivity(),
				AccessAppActivity.class);
		
		// The request code FUtils.ENTER_APP_REQUEST lets onActivityResult match the returning
		// access screen.
		startActivityForResult(accessAppActivity, FUtils.ENTER_APP_REQUEST);
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		
		case FUtils.ENTER_APP_REQUEST:
			switch (resultCode) {
			 
			case Activity.RESULT_OK:
				
				break;
				
			case Activity.RESULT_CANCELED:
				
	        	break;
	        	
			}
		}
	
	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Only the enter button's id is handled; clicks from any other view do nothing.
		switch(v.getId()) {
		case R.id.btn_enter:
			enterApplicationClick(v);
			break;
		}
		
}

}
