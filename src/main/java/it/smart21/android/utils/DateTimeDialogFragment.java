package it.smart21.android.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * Asks for a date, then for a time, and writes the result into the target TextView as
 * "dd/MM/yyyy HH:mm", the pattern the callers parse back.
 */
public class DateTimeDialogFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	private static final String TAG = "DateTimeDialogFragment";

	private TextView myTextView;
	private int year;
	private int month;
	private int day;

	/**
	 * @param theme theme of the picker dialogs (an AlertDialog.THEME_* value)
	 * @param requestId identifies which field the dialog was opened for
	 */
	public static DateTimeDialogFragment newInstance(int theme, int requestId) {
		DateTimeDialogFragment dialog = new DateTimeDialogFragment();
		Bundle args = new Bundle();
		args.putInt("Theme", theme);
		args.putInt("RequestId", requestId);
		dialog.setArguments(args);
		return dialog;
	}

	public void setMyTextView(TextView myTextView) {
		this.myTextView = myTextView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The picker starts on the current date.
		final Calendar c = Calendar.getInstance();
		int theme = getArguments().getInt("Theme");
		return new DatePickerDialog(getActivity(), theme, this,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Log.d(TAG, "onDateSet");
		this.year = year;
		this.month = month;
		this.day = day;

		// The time is asked next; the text is written only once both are chosen.
		final Calendar c = Calendar.getInstance();
		int theme = getArguments().getInt("Theme");
		new TimePickerDialog(getActivity(), theme, this,
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Log.d(TAG, "onTimeSet");
		if (myTextView != null) {
			String text = String.format(Locale.ITALY, "%02d/%02d/%04d %02d:%02d",
					day, month + 1, year, hourOfDay, minute);
			myTextView.setText(text);
		}
	}
}
