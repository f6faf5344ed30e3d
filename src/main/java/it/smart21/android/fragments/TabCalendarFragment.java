/*
 * Hosts a calendar view and reacts to day taps. A day with events opens that day's event list, and
 * a day without events shows a short toast. An options-menu item opens the add-event screen. Both
 * screens are started for a result, and when either returns FUtils.EVENTS_UPDATED the calendar's
 * adapter refreshes its days.
 */
package it.smart21.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.activities.AddEventActivity;
import it.smart21.android.activities.EventsOfTheDayListActivity;
import it.smart21.android.calendar.Day;
import it.smart21.android.calendar.Event;
import it.smart21.android.calendar.MyCalendarView;
import it.smart21.android.utils.FUtils;

import java.util.ArrayList;

public class TabCalendarFragment extends Fragment implements MyCalendarView.OnDayClickListener {
	private static final String TAG = "TabCalendarFragment";
	
	/**
	 * The request codes tell onActivityResult which screen has returned.
	 */
	private static final int ACTIVITY_DAY_ADD_EVENT = 100;
	private static final int ACTIVITY_LIST_EVENTS = 90;

	private MyCalendarView myCalendarView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	      Log.d(TAG, "onCreate");
	      super.onCreate(savedInstanceState);
   }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		Log.d(TAG, "onCreateView");

		// Without this call the fragment would not receive onCreateOptionsMenu, and the add-event
		// action would not appear.
		setHasOptionsMenu(true);
		
		View vRoot = inflater.inflate(R.layout.tab_calendar_fragment, container, false);
		
		// The calendar is kept in a field so refreshCalendar can reach its adapter later.
		myCalendarView = (MyCalendarView) vRoot.findViewById(R.id.calendar);
		myCalendarView.setOnDayClickListener(this);

		return vRoot;
	}
	
	@Override
	public void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day) {
		
		ArrayList<Event> evetsDay = day.getEvents();
		// A null or empty event list takes the toast branch, so the list screen is never opened
		// with no events.
		if(evetsDay != null && evetsDay.size() > 0) {
			Intent listEventsIntent = new Intent(getActivity(), EventsOfTheDayListActivity.class);
			
			// The day's events list is passed whole as the "Events" extra.
			listEventsIntent.putExtra("Events", evetsDay);
			
			startActivityForResult(listEventsIntent, ACTIVITY_LIST_EVENTS);
		} else {
			String message = getResources().getString(R.string.no_events_available);
			FUtils.printMessage(this.getActivity(), message,  Toast.LENGTH_SHORT);
		}
		
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		// Result code 110: the events have changed
		switch(requestCode) {
			// Both request codes lead to the same refresh. Any other request code is ignored here
			// and still passed on to super.
			case ACTIVITY_DAY_ADD_EVENT:
				if (resultCode == FUtils.EVENTS_UPDATED) {
					refreshCalendar();
				}
				break;
				
			case ACTIVITY_LIST_EVENTS:
				if (resultCode == FUtils.EVENTS_UPDATED) {
					refreshCalendar();
				}
				break;

			default:

			// End switch		
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void refreshCalendar() {
		myCalendarView.getmAdapter().refreshDays();
	}

	private void addEvent() {
		Log.d(TAG, "addEvent");
		
		Intent addEventActivityIntent = new Intent(getActivity(), AddEventActivity.class);
		startActivityForResult(addEventActivityIntent, ACTIVITY_DAY_ADD_EVENT);
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		
		// Load the menu specified in the XML file: menu/tab_calendar_fragment_menu.xml
		inflater.inflate(R.menu.tab_calendar_fragment_menu, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the add-event item is handled here and returns true; every other item is left to
		// the superclass.
		boolean result = false;
		
	    // Handles item selection
	    switch (item.getItemId()) {
	        case R.id.action_add_event:
	            addEvent();
	            result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
    	
	    // End switch
	    }
		
	    return result;
	}
	
}
