/*
 * Shows an enter button to a user who is not logged in. The button starts AccessAppActivity for a
 * result under FUtils.ENTER_APP_REQUEST. When that returns a login or registration success code,
 * the host activity rebuilds its tabs. The host is cast to MainActivity, so it must be one.
 */
package it.smart21.android.fragments;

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
import it.smart21.android.activities.MainActivity;
import it.smart21.android.utils.FUtils;

public class NotificationsListUserNotLoggedFragment extends Fragment implements View.OnClickListener {

	private static final String TAG ="UserNotLoggedFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d(TAG, "==>> onCreateView: start");
		
		View rootView = null;
		rootView = inflater.inflate(R.layout.notifications_list_user_not_logged_fragment,
				container, false);

		setViewReference(rootView);
		
		Log.d(TAG, "==>> onCreateView: end");
		return rootView;
	}

	private void setViewReference(View rootView) {
		Button btn_enter = (Button) rootView.findViewById(R.id.btn_enter);
		// Clicks go through onClick, which dispatches on the view id.
		btn_enter.setOnClickListener(this);
		
	}

	public void enterApplicationClick(View view){
		Intent intent = new Intent(getActivity(), AccessAppActivity.class);		  
		startActivityForResult(intent,FUtils.ENTER_APP_REQUEST);
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult") ;
        switch(requestCode) { 
	      case(FUtils.ENTER_APP_REQUEST) : { 
	        // Any other result code for this request leaves the tabs as they are; other request
	        // codes are only passed to the superclass.
	        if (resultCode == FUtils.USER_LOGIN_OK || resultCode == FUtils.USER_REGISTRATION_OK) { 
	        	// utente loggato
	        	((MainActivity)getActivity()).refreshTabs();
	        }
	        break; 
	      } 
	    } 
	    super.onActivityResult(requestCode, resultCode, data); 
	  } 

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_enter:
			enterApplicationClick(view);
			break;
		default:
			break;
		}
	}
	
}
