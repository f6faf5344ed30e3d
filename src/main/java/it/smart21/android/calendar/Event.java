package it.smart21.android.calendar;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A calendar event of the user. start is the start time in milliseconds since the epoch.
 */
public class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String description;
	private long start;

	public Event(String id, String title, String description, long start) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.start = start;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public long getStart() {
		return start;
	}

	/**
	 * The start time formatted with the given SimpleDateFormat pattern, e.g. "dd/MM/yyyy", in the
	 * device's time zone.
	 */
	public String getStartDate(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(new Date(start));
	}

	@Override
	public String toString() {
		return "Event [id=" + id + ", title=" + title + ", start=" + start + "]";
	}

}
