/*
 * Shows a list dialog of profile-picture actions and passes the chosen one to the host activity,
 * which must implement the delegate interface. newInstance stores whether an image exists in the
 * arguments, and onCreate reads it back. That flag decides whether a delete entry follows the take
 * and choose entries, and the tapped position picks the delegate call.
 */
package it.smart21.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.model.ChangeUserProfileImageDialogDelegate;

import java.util.ArrayList;
import java.util.List;

public class ChangeUserProfileImageDialogFragment extends DialogFragment {

	private static final String TAG = "ChangeUserProfileImageDialogFragment";
	private boolean imagePresent;
	
    /**
     * Use this instead of the constructor: the flag goes into the arguments bundle, so it is still
     * there when the system recreates the fragment.
     */
    public static ChangeUserProfileImageDialogFragment newInstance(boolean imagePresent) {
    	ChangeUserProfileImageDialogFragment dialog = new ChangeUserProfileImageDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("imagePresent", imagePresent);
        dialog.setArguments(args);
        return dialog;
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		imagePresent = getArguments().getBoolean("imagePresent");
		super.onCreate(savedInstanceState);
	}
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = createMenu();
		return builder.create();
	}

	private AlertDialog.Builder createMenu() {
		
		List<String> strings = new ArrayList<String>();	     
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		strings.add(getResources().getString(R.string.menu_user_picture_take));
		strings.add(getResources().getString(R.string.menu_user_picture_choose));
		
		// Delete is added last, so positions 0 and 1 are always take and choose, and position 2
		// exists only when an image is present.
		if (imagePresent) {
			strings.add(getResources().getString(R.string.menu_user_picture_delete));
		}
		
		CharSequence[] items = strings.toArray(new String[strings.size()]);
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "onClick");
				onClickMenuproduct(which);
			}
		});
		
		return builder;
	}

	private void onClickMenuproduct(int which){
		
		// Each cast throws ClassCastException if the host activity does not implement the
		// delegate; positions outside 0 to 2 are ignored.
		switch (which) {
		case 0:
			((ChangeUserProfileImageDialogDelegate)getActivity()).takePhoto();
			break;
			
		case 1:
			((ChangeUserProfileImageDialogDelegate)getActivity()).choosePhoto();
			break;
			
		case 2:
			((ChangeUserProfileImageDialogDelegate)getActivity()).deletePhoto();
			break;

		default:
			break;
		}
	}
}
