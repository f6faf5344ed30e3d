/*
 * Builds a month calendar as a vertical LinearLayout made entirely in code: a header row with
 * previous and next buttons around the month title, a row of short weekday names from Monday to
 * Sunday, and a seven-column GridView fed by a CalendarAdapter that starts on the current month.
 * The buttons move the adapter's month by one and rewrite the title. Taps on grid cells are passed
 * to the listener, if one is set, together with the adapter's Day for that position. Both
 * constructors run the same init, so the view can be built in code or from XML.
 */
package it.smart21.android.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month calendar: a header with the month and the buttons to the previous and next month, the
 * week day names and the grid of the days. Days with events are marked; a tap on a day is reported
 * to the OnDayClickListener with the Day and its events.
 */
public class MyCalendarView extends LinearLayout {

	/**
	 * Gets the GridView's click arguments plus the Day at that position, whose getEvents may be
	 * null.
	 */
	public interface OnDayClickListener {
		void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day);
	}

	/**
	 * The adapter owns the shown month; changeMonth and showMonthName read it back from here
	 * rather than keeping their own copy.
	 */
	private CalendarAdapter mAdapter;
	/**
	 * Stays null until setOnDayClickListener is called, and taps are ignored while it is null.
	 */
	private OnDayClickListener onDayClickListener;
	private TextView tvMonth;

	public MyCalendarView(Context context) {
		super(context);
		init(context);
	}

	public MyCalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);

		// Header: previous month, month name, next month
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);

		Button btnPrevious = new Button(context);
		btnPrevious.setText("<");
		btnPrevious.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(-1);
			}
		});

		tvMonth = new TextView(context);
		tvMonth.setGravity(Gravity.CENTER);
		tvMonth.setTextSize(18);

		Button btnNext = new Button(context);
		btnNext.setText(">");
		btnNext.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeMonth(1);
			}
		});

		header.addView(btnPrevious, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Width 0 with weight 1 lets the title fill the space left between the two buttons.
		header.addView(tvMonth, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		header.addView(btnNext, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Week day names, from Monday
		LinearLayout weekDays = new LinearLayout(context);
		weekDays.setOrientation(HORIZONTAL);
		// The array is indexed by the Calendar constants (SUNDAY is 1 through SATURDAY is 7, with
		// index 0 unused), so order lists them Monday-first to match the Monday start of the
		// CalendarAdapter grid.
		String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
		int[] order = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
				Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
		for (int dayOfWeek : order) {
			TextView tvName = new TextView(context);
			tvName.setGravity(Gravity.CENTER);
			tvName.setText(names[dayOfWeek]);
			// Equal weights give seven equal-width columns that line up with the grid's seven
			// columns.
			weekDays.addView(tvName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		addView(weekDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Days
		GridView gridDays = new GridView(context);
		gridDays.setNumColumns(7);
		mAdapter = new CalendarAdapter(context, Calendar.getInstance());
		gridDays.setAdapter(mAdapter);
		gridDays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onDayClickListener != null) {
					onDayClickListener.onDayClicked(parent, view, position, id, mAdapter.getItem(position));
				}
			}
		});
		// Six rows of day cells: the grid does not scroll, so it takes their whole height.
		int gridHeight = 6 * CalendarAdapter.getCellHeight(context);
		// The adapter's 42 days fill 6 rows, so at 48dp per cell the grid is 288dp tall, for
		// example 864 px at a density of 3.
		addView(gridDays, new LayoutParams(LayoutParams.MATCH_PARENT, gridHeight));

		showMonthName();
	}

	private void changeMonth(int amount) {
		// The clone is needed because getMonth returns the adapter's own Calendar; add carries
		// into the year, so January with -1 gives December of the previous year.
		Calendar month = (Calendar) mAdapter.getMonth().clone();
		month.add(Calendar.MONTH, amount);
		mAdapter.setMonth(month);
		// Runs after setMonth because the title reads the adapter's month.
		showMonthName();
	}

	private void showMonthName() {
		SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
		tvMonth.setText(format.format(mAdapter.getMonth().getTime()));
	}

	/**
	 * Exposes the adapter, on which refreshDays can be called to rebuild the grid when the events
	 * change.
	 */
	public CalendarAdapter getmAdapter() {
		return mAdapter;
	}

	public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
		this.onDayClickListener = onDayClickListener;
	}
}
