package it.smart21.android.calendar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.smart21.android.model.Events;
import it.smart21.android.utils.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Days of the month grid of MyCalendarView: six weeks starting on the Monday of the month's first
 * week, each day with the events that start on it (read from MyApplication.getEvents()).
 */
public class CalendarAdapter extends BaseAdapter {
	private static final String TAG = "CalendarAdapter";

	private static final int DAYS_IN_GRID = 42;
	private static final int COLOR_EVENT = Color.rgb(255, 224, 178);

	private Context context;
	private Calendar month;
	private ArrayList<Day> days = new ArrayList<Day>();

	public CalendarAdapter(Context context, Calendar month) {
		this.context = context;
		this.month = (Calendar) month.clone();
		refreshDays();
	}

	/**
	 * Rebuilds the days of the shown month with the current events.
	 */
	public void refreshDays() {
		Log.d(TAG, "refreshDays");
		Events events = ((MyApplication) context.getApplicationContext()).getEvents();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

		Calendar day = (Calendar) month.clone();
		day.set(Calendar.DAY_OF_MONTH, 1);
		// Back to the Monday of the first week.
		int offset = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		day.add(Calendar.DAY_OF_MONTH, -offset);

		days = new ArrayList<Day>();
		for (int i = 0; i < DAYS_IN_GRID; i++) {
			ArrayList<Event> dayEvents = null;
			if (events != null && events.getEvents() != null) {
				dayEvents = events.getDayEvents(format.format(day.getTime()));
			}
			days.add(new Day((Calendar) day.clone(), dayEvents));
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		notifyDataSetChanged();
	}

	public void setMonth(Calendar month) {
		this.month = (Calendar) month.clone();
		refreshDays();
	}

	public Calendar getMonth() {
		return month;
	}

	/**
	 * Height of a day cell: 48dp.
	 */
	public static int getCellHeight(Context context) {
		return (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getCount() {
		return days.size();
	}

	@Override
	public Day getItem(int position) {
		return days.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvDay;
		if (convertView == null) {
			tvDay = new TextView(context);
			tvDay.setGravity(Gravity.CENTER);
			tvDay.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getCellHeight(context)));
		} else {
			tvDay = (TextView) convertView;
		}

		Day day = getItem(position);
		tvDay.setText(String.valueOf(day.getDate().get(Calendar.DAY_OF_MONTH)));

		// Days of the previous and next month are greyed.
		boolean inMonth = day.getDate().get(Calendar.MONTH) == month.get(Calendar.MONTH);
		tvDay.setTextColor(inMonth ? Color.BLACK : Color.LTGRAY);

		// Days with events are bold on a coloured background.
		boolean hasEvents = day.getEvents() != null && day.getEvents().size() > 0;
		tvDay.setTypeface(null, hasEvents ? Typeface.BOLD : Typeface.NORMAL);
		tvDay.setBackgroundColor(hasEvents ? COLOR_EVENT : Color.TRANSPARENT);

		return tvDay;
	}
}
