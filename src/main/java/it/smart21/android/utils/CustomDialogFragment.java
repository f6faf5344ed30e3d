/*
 * Shows an alert dialog whose title, message, button labels and visible buttons come from fragment
 * arguments. newInstance stores these in a Bundle. onCreate reads them back and inflates the
 * message view, and onCreateDialog builds the AlertDialog around that view. The positive button
 * calls confirm() on the host activity, and the negative button cancels the dialog.
 */
package it.smart21.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import it.smart21.android.R;
import it.smart21.android.model.CustomDialogDelegate;

public class CustomDialogFragment extends DialogFragment {
	
    private String title;
    private String message;
    private String positiveButtonLabel;
    private String negativeButtonLabel;
    private boolean positiveButton;
    private boolean negativeButton;

    private View mView;	 
    private TextView tv_message;


    public static CustomDialogFragment newInstance(String title,
    		String message,String positiveButtonLabel,String negativeButtonLabel,boolean positiveButton,boolean negativeButton) {
    	
    	CustomDialogFragment dialog = new CustomDialogFragment();

    	// Supply the dialog settings as arguments.
    	Bundle args = new Bundle();
    	args.putString("Title", title);
    	args.putString("Message",message);
    	args.putString("PositiveButtonLabel",positiveButtonLabel);
    	args.putString("NegativeButtonLabel",negativeButtonLabel);
    	args.putBoolean("PositiveButton", positiveButton);
    	args.putBoolean("NegativeButton", negativeButton);
    	
    	dialog.setArguments(args); 	    	
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reading the arguments requires the fragment to come from newInstance; without arguments
        // getArguments() returns null and these reads throw.
        title = getArguments().getString("Title");
	    message = getArguments().getString("Message");
	    positiveButtonLabel = getArguments().getString("PositiveButtonLabel");
	    negativeButtonLabel = getArguments().getString("NegativeButtonLabel");
	    positiveButton = getArguments().getBoolean("PositiveButton");
	    negativeButton = getArguments().getBoolean("NegativeButton");
    	
    	// Needs getActivity() for the inflater and runs before super.onCreate.
    	initDialog();
    	
    	super.onCreate(savedInstanceState); 	

    }

	public void initDialog() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated with no parent; the view is attached to the dialog in onCreateDialog.
		mView = inflater.inflate(R.layout.custom_dialog_fragment,null);
	    tv_message = (TextView) mView.findViewById(R.id.tv_message);
	    tv_message.setText(message);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// mView must already exist, and onCreate builds it before onCreateDialog runs.
		builder.setView(mView);

		builder.setTitle(title);
		// Add the confirm button
		if(positiveButton) {
			// The host activity must implement CustomDialogDelegate, or a click throws
			// ClassCastException.
			builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					((CustomDialogDelegate) getActivity()).confirm();
				}
			});
		}
		// Add the cancel button 
		if(negativeButton) {
			builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// cancel() notifies cancel listeners before dismissing the dialog.
					getDialog().cancel();
				}
			});
		}
		return builder.create();
	}	
}
