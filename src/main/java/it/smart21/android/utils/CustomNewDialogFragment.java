/*
 * newInstance packs the title, message and three button labels into the arguments Bundle. onCreate
 * copies them back into fields, and onCreateDialog builds an AlertDialog from those fields.
 * Because the values live in the arguments, the dialog can be rebuilt after the fragment is
 * re-created. Each button forwards its tap to the hosting activity, which is cast to
 * CustomNewDialogDelegate at tap time.
 */
package it.smart21.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import it.smart21.android.model.CustomNewDialogDelegate;

/**
 * Three-button dialog (ok, cancel, neutral). The hosting activity must implement
 * CustomNewDialogDelegate, which receives the button taps. Settings travel in the arguments Bundle,
 * as in CustomDialogFragment.
 */
public class CustomNewDialogFragment extends DialogFragment {

	private String title;
	private String message;
	private String positiveButtonLabel;
	private String negativeButtonLabel;
	private String neutralButtonLabel;

	public static CustomNewDialogFragment newInstance(String title, String message,
			String positiveButtonLabel, String negativeButtonLabel, String neutralButtonLabel) {

		CustomNewDialogFragment dialog = new CustomNewDialogFragment();

		// Supply the dialog settings as arguments.
		Bundle args = new Bundle();
		// These keys must match the ones onCreate reads; a typo on either side gives a null value
		// rather than an error.
		args.putString("Title", title);
		args.putString("Message", message);
		args.putString("PositiveButtonLabel", positiveButtonLabel);
		args.putString("NegativeButtonLabel", negativeButtonLabel);
		args.putString("NeutralButtonLabel", neutralButtonLabel);

		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments is non-null only for a fragment made through newInstance, so one made with
		// the bare constructor fails here.
		title = getArguments().getString("Title");
		message = getArguments().getString("Message");
		positiveButtonLabel = getArguments().getString("PositiveButtonLabel");
		negativeButtonLabel = getArguments().getString("NegativeButtonLabel");
		neutralButtonLabel = getArguments().getString("NeutralButtonLabel");

		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);

		// The activity is looked up on each tap rather than held, so after a configuration change
		// the current activity receives the call. An activity that does not implement
		// CustomNewDialogDelegate throws ClassCastException here.
		builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((CustomNewDialogDelegate) getActivity()).dialogOk();
			}
		});
		builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((CustomNewDialogDelegate) getActivity()).dialogCancel();
			}
		});
		builder.setNeutralButton(neutralButtonLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				((CustomNewDialogDelegate) getActivity()).dialogNeutral();
			}
		});
		return builder.create();
	}
}
