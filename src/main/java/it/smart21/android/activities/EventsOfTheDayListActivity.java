/*
 * Shows a day's events passed in by the caller and keeps the application's event list current when
 * events are deleted. A long press asks for confirmation. deleteEvent then remembers the event in
 * eventToDelete and starts an EventDAO. eventsLoaded, the DAO's callback, stores the returned list
 * in MyApplication, sets the result and removes the remembered event from the adapter. The screen
 * closes itself once its last event is gone.
 */
package it.smart21.android.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.calendar.Event;
import it.smart21.android.model.EventDAO;
import it.smart21.android.model.EventsLoaderDelegate;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.ArrayList;

/**
 * Lists the events of the tapped calendar day (the "Events" extra). A long press deletes an event
 * through EventDAO; once an event is deleted the activity answers 110, so the calendar refreshes.
 */
public class EventsOfTheDayListActivity extends AppCompatActivity implements EventsLoaderDelegate, AdapterView.OnItemLongClickListener {
	private static final String TAG = "EventsOfTheDayListActivity";

	private ArrayAdapter<Event> adapter;
	/**
	 * Null until the first delete. Each delete makes a new DAO, and only the last one is cancelled
	 * in onStop.
	 */
	private EventDAO eventDAO = null;
	/**
	 * Set in deleteEvent and read in eventsLoaded to know which row to drop; it holds one event at
	 * a time.
	 */
	private Event eventToDelete = null;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.events_of_the_day_list_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ArrayList<Event> events = (ArrayList<Event>) getIntent().getSerializableExtra("Events");
		if (events == null) {
			events = new ArrayList<Event>();
		}
		// The title is the first event's start date in dd/MM/yyyy form. With no events, the
		// default title stays.
		if (events.size() > 0) {
			setTitle(events.get(0).getStartDate("dd/MM/yyyy"));
		}

		// simple_list_item_2 has two text views. super.getView fills text1 with the event's
		// toString, and that text is then overwritten with the start time in HH:mm and the title;
		// text2 gets the description.
		adapter = new ArrayAdapter<Event>(this, android.R.layout.simple_list_item_2, android.R.id.text1, events) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				Event event = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(event.getStartDate("HH:mm") + "  " + event.getTitle());
				((TextView) view.findViewById(android.R.id.text2)).setText(event.getDescription());
				return view;
			}
		};

		ListView listView = (ListView) findViewById(R.id.lvEvents);
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final Event event = adapter.getItem(position);
		new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_dialog_delete_item_title)
				.setMessage(R.string.confirm_dialog_delete_item_messagge)
				.setPositiveButton(R.string.delete_item_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteEvent(event);
					}
				})
				.setNegativeButton(R.string.delete_item_cancel, null)
				.show();
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	private void deleteEvent(Event event) {
		Log.d(TAG, "deleteEvent: " + event.getId());
		eventToDelete = event;
		eventDAO = new EventDAO(this, this);
		eventDAO.delete(event.getId());
	}

	@Override
	public void eventsLoaded(ArrayList<Event> eventsLoaded, Exception e) {
		Log.d(TAG, "eventsLoaded");
		// On error the list, the application's events and the result all stay as they were.
		if (e != null) {
			FUtils.printMessage(this, e.getMessage(), Toast.LENGTH_SHORT);
			return;
		}
		// The service answers with every event left: they replace the application's list.
		((MyApplication) getApplicationContext()).setEvents(eventsLoaded);
		setResult(FUtils.EVENTS_UPDATED);

		adapter.remove(eventToDelete);
		eventToDelete = null;
		// Closing on an empty list hands the caller the result set above.
		if (adapter.getCount() == 0) {
			finish();
		}
	}

	@Override
	protected void onStop() {
		if (eventDAO != null) {
			eventDAO.cancelOperation();
		}
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
