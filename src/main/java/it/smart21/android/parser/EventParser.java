package it.smart21.android.parser;

import android.util.Log;

import it.smart21.android.calendar.Event;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class parsing the response from the server to obtain the list of events.
 */
public class EventParser {
	
	/**
	 * Logging tag
	 */
	private static final String TAG="EventParser";
	
	
	
	/**
	 * Method used to parse the JSONObject and obtain the List<Event>.
	 * 
	 * @param jObject the JSONObject returned by the server
	 * @return the parsed list of events
	 */
	public ArrayList<Event> parse(JSONObject jObject){
		// The JSON array containing the events
		JSONArray jEvents = null;
		try {
			// Unlike the other parsers, events are read from the events key.
			jEvents = jObject.getJSONArray("events");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getEvents(jEvents);
	}
	
	/**
	 * Method reading the event objects and creating their corresponding Event instances.
	 * 
	 * @param jEvents the array of JSON objects containing the event objects
	 * @return the list of parsed Event instances
	 */
	private ArrayList<Event> getEvents(JSONArray jEvents){
		int eventsCount = jEvents.length();
		ArrayList<Event> eventList = new ArrayList<Event>();
		Event event = null;
		for(int i=0; i<eventsCount;i++){
 			try {
				event = getEvent((JSONObject)jEvents.get(i));
				// This line is logged before the null check, so it also appears for events that
				// are then skipped.
				Log.d(TAG,"Parsed Event n° "+i);
				// Events that failed to parse are dropped, so the list may be shorter than the
				// array.
				if(event!=null){
					eventList.add(event);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return eventList;
	}
	
	/**
	 * Method used to obtain an Event instance for a JSON event object.
	 * 
	 * @param jEvent the JSON event object
	 * @return the parsed event instance; <code>null</code> if an error occurred 
	 */
	private Event getEvent(JSONObject jEvent){
		Event event;
		try {			
			String id = jEvent.isNull("id")?"":jEvent.getString("id");
			String title = jEvent.isNull("title")?"":jEvent.getString("title");
			String description = jEvent.isNull("description")?"":jEvent.getString("description");
			// The date is parsed as a double and then truncated to long, so "1.5E3" becomes 1500
			// and "12.9" becomes 12. A missing date gives 0.
			long date = jEvent.isNull("date")?0:(long)Double.parseDouble(jEvent.getString("date"));
			
			event = new Event(id, title, description, date);
			
		} catch (Exception e) {
			// Catching Exception also covers a NumberFormatException from a bad date, which yields
			// null.
			e.printStackTrace();
			return null;
		}
		return event;
	}
	
}
