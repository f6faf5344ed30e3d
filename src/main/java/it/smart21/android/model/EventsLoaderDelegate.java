/*
 * Callback for EventDAO's tasks: the events list, or null with the error set.
 */
package it.smart21.android.model;

import it.smart21.android.calendar.Event;

import java.util.ArrayList;

public interface EventsLoaderDelegate {

	public void eventsLoaded(ArrayList<Event> eventsLoaded, Exception e);
	
}
