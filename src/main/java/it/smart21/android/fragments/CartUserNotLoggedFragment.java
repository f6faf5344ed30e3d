/*
 * Screen shown when the cart is opened without a logged-in user; its single enter button starts
 * the access activity and asks for a result under the enter-app request code. The fragment handles
 * the click itself, and onActivityResult matches that code but does nothing with any result before
 * passing it to the superclass.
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
import it.smart21.android.utils.FUtils;

public class CartUserNotLoggedFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "CartUserNotLoggedFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		Log.d(TAG, "onCreateView");
		
		View rootView = inflater.inflate(R.layout.cart_user_not_logged_fragment, container, false);
		
		setViewReference(rootView);
		
		return rootView;
	}
	
	private void setViewReference(View rootView){
		
		Button btn_enter = (Button) rootView.findViewById(R.id.btn_enter);
		btn_enter.setOnClickListener(this);
	}
	
	public void enterApplicationClick(View view){
		
		Intent intent = new Intent(getActivity(), AccessAppActivity.class);
        // Started from the fragment rather than the activity, so the result comes back to this
        // fragment's onActivityResult.
        startActivityForResult(intent, FUtils.ENTER_APP_REQUEST);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
        case (FUtils.ENTER_APP_REQUEST): {
            switch (resultCode) {
            default:
                break;
            }
            break;
        }
		}
		
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	public void onClick(View view) {
		
		int viewId = view.getId();
		
		if (viewId == R.id.btn_enter) {
			enterApplicationClick(view);
		}
		
	}
	
}
