package it.smart21.android.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.smart21.android.AlarmReceiver;
import it.smart21.android.calendar.Event;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the event list, a per-day index of it, and the alarms scheduled for it.
 */
public class Events {
	private static final String TAG = "Events";
	
	private ArrayList<Event> events;
	private AlarmManager alarmManager;
	private Context context;	
	private HashMap<String, ArrayList<Event>> mapEventsForDate;
	
	public Events(){
		
	}
	
	/**
	 * context must be non-null, because it supplies the AlarmManager.
	 */
	public Events(ArrayList<Event> eventsList, Context context){
		events = eventsList;
		this.context = context;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		initMapEventForDate();
	}
	
	/*
	Restituisce gli eventi di un certo giorno dato
	@params date: String contente la data del giorno
    @return lista di eventi per la data specificata
	*/
	public ArrayList<Event> getDayEvents(String date) {
		// The key must be in dd/MM/yyyy form. A day without events returns null, not an empty
		// list.
		return mapEventsForDate.get(date);
	}
	
	public ArrayList<Event> getEvents() {
		return events;
	}
	
	public void setEvents(ArrayList<Event> events){
		this.events = events;
		
		initMapEventForDate();
	}
	
	/**
	 * Rebuilt whenever the list is set, and events must be non-null. Each event rescans the whole
	 * list, so a day with several events is computed and put more than once with equal lists.
	 */
	private void initMapEventForDate() {
		HashMap<String, ArrayList<Event>> mapEvents = new HashMap<String, ArrayList<Event>>();
		for (Event event : events) {
			String date = event.getStartDate("dd/MM/yyyy");
			Log.d(TAG, "Date = " + date);
			
			//ricavo gli eventi di quella data
			ArrayList<Event> dayEvents = getEventsForDay(date);
			//li aggiungo alla mappa
			mapEvents.put(date, dayEvents);
		}
		mapEventsForDate = mapEvents;
		Log.d(TAG, "============================================");
		Log.d(TAG, mapEvents.toString());
		Log.d(TAG, "============================================");
	}
	
	/*
	Ricavo gli eventi di una certa data
	@params date: String che indica la data formattata  "tt/mm/aaaa"
    @return lista eventi per la data specificata
	*/
	private ArrayList<Event> getEventsForDay(String date) {
		ArrayList<Event> result = new ArrayList<Event>();
		for (Event event : this.events) {
			String eventDate = event.getStartDate("dd/MM/yyyy");
			if(eventDate.equals(date)){
				result.add(event);
			}
		}
		return result;
	}
	
	/*
	rimuovo l'alarm dallo stackmanager dei servizi
	*/
	public void removeAlarms(){
		Log.d(TAG, "removeAlarms");
		
		//preparo l'alarm (che va a chiamare il receiver)
		Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		// Extras are ignored when PendingIntents are matched, so with the request code of each
		// event this matches the intents built in setAlarms and cancels them.
		for (int i = 0; i < events.size(); i++) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
		
			try {
				 alarmManager.cancel(pendingIntent);
			 } catch (Exception e) {
				 Log.e(TAG, "AlarmManager update was not canceled. " + e.toString());
			 }	
		}
	}
	
	/*
	Setta gli alarms per ogni evento
	*/
	public void setAlarms(){
		Log.d(TAG, "setAlarms");
		
		for (Event event:events){
			//preparo l'alarm (che va a chiamare il receiver)
			Intent alarmIntent = new Intent(context, AlarmReceiver.class);
			//definisco il tipo di alarm
			alarmIntent.putExtra("Type", "alarm");
			//passo come dato l'evento corrente
			alarmIntent.putExtra("Event", event);
			// Each event has its own request code (its index), so each keeps its own alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, events.indexOf(event), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			long time = event.getStart();
			// Events that started up to 50 seconds ago are still set. A start 30000 ms in the past
			// passes; one 60000 ms in the past does not.
			if(time > System.currentTimeMillis() -50000){
				//** setto l'alarm definitivamente **
				alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
			}
		}
	}
	
}
