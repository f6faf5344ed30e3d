package it.smart21.android.calendar;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A day cell of the calendar with the events that start on that day.
 */
public class Day {

	private Calendar date;
	private ArrayList<Event> events;

	public Day(Calendar date, ArrayList<Event> events) {
		this.date = date;
		this.events = events;
	}

	public Calendar getDate() {
		return date;
	}

	/**
	 * The events of the day; may be null when the day has none.
	 */
	public ArrayList<Event> getEvents() {
		return events;
	}

}
