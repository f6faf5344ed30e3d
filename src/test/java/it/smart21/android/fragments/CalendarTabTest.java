/*
 * Robolectric tests that drive the calendar tab against the stub server, which setUp starts before
 * each test. The first test adds an event at 12:30 today through the add form and its date and
 * time dialogs. It hands the form's result back to the main activity, then checks today's grid
 * cell and the day's event list. The second test stops the server just before saving and expects
 * an error toast with the form still open, restarting the server in a finally block. The third
 * test creates an event through the server API and re-runs the application's startup so the event
 * is loaded on launch. cellOf maps a date to its grid position; a position is looked up again
 * after each change rather than reused.
 */
package it.smart21.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.AddEventActivity;
import it.smart21.android.activities.EventsOfTheDayListActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.calendar.Day;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.R;
import it.smart21.android.utils.FUtils;
import stubserver.StubServer;

/** Job: the calendar tab (TAB_CALENDAR): add an event, see it marked in the month, open the day's events. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTabTest {

	/**
	 * Runs before each test, so every test begins with the stub server running; the failing-save
	 * test stops it and must restart it itself.
	 */
	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void anEventAddedAtNoonIsMarkedInTheMonthAndListedInItsDay() throws Exception {
		// Starting from a new user is what lets the assertion below expect today's cell to have no
		// events yet.
		AccountTestSupport.newUser("cal");
		MainActivity main = AppTestSupport.startApp();
		TabCalendarFragment tab = AccountTestSupport.openTab(main, "TAB_CALENDAR", TabCalendarFragment.class);
		GridView days = JobScreens.findView(tab.getView(), GridView.class);
		Calendar today = Calendar.getInstance();
		int cell = cellOf(days, today);
		Day before = (Day) days.getAdapter().getItem(cell);
		// A day without events may report either null or an empty list, and both count as empty
		// here.
		assertTrue(before.getEvents() == null || before.getEvents().isEmpty());

		// A RoboMenuItem calls the menu handler directly, with no options menu inflated.
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_event));
		// The tab launches the form for a result through the main activity, so the request is read
		// from main's shadow; toAdd.intent is kept to deliver the result back later.
		ShadowActivity.IntentForResult toAdd = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AddEventActivity.class.getName(), toAdd.intent.getComponent().getClassName());
		// setup() takes the form through create, start and resume, so its views exist before they
		// are filled in.
		final AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, toAdd.intent).setup().get();
		((EditText) add.findViewById(R.id.etTitle)).setText("Pranzo con Anna");
		((EditText) add.findViewById(R.id.etDescription)).setText("Trattoria in Brera");
		// Clicking the start date opens a date dialog; idling the main looper lets it be shown
		// before getLatestDialog reads it.
		add.findViewById(R.id.etStartDate).performClick();
		ShadowLooper.idleMainLooper();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		// Confirming the date opens a time picker next, which is why the looper is idled again and
		// the latest dialog is then a TimePickerDialog.
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 12:30 is the time that must lead the row text checked at the end.
		time.updateTime(12, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		// The save completes asynchronously, so waitFor polls until the form finishes instead of
		// checking once.
		assertTrue(AppTestSupport.waitFor(() -> add.isFinishing()));
		assertEquals(FUtils.EVENTS_UPDATED, shadowOf(add).getResultCode());
		// The form was built on its own rather than started by main, so its result is delivered to
		// main by hand with the code the form set.
		shadowOf(main).receiveResult(toAdd.intent, FUtils.EVENTS_UPDATED, null);

		// Today's position is looked up again, since the grid is read from its adapter after the
		// update.
		cell = cellOf(days, today);
		Day day = (Day) days.getAdapter().getItem(cell);
		assertEquals(1, day.getEvents().size());
		// Mimics a tap, passing the cell's view and its position as both position and id.
		days.performItemClick(days.getAdapter().getView(cell, null, days), cell, cell);
		Intent toList = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(EventsOfTheDayListActivity.class.getName(), toList.getComponent().getClassName());
		EventsOfTheDayListActivity list = Robolectric.buildActivity(EventsOfTheDayListActivity.class, toList).setup().get();
		ListView events = (ListView) list.findViewById(R.id.lvEvents);
		View row = events.getAdapter().getView(0, null, events);
		// The row shows the time, two spaces and the title in text1, and the description in text2.
		assertEquals("12:30  Pranzo con Anna", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Trattoria in Brera", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
	}

	@Test
	public void aSaveThatFailsIsToldAndTheFormStaysOpen() throws Exception {
		AccountTestSupport.newUser("cal");
		MainActivity main = AppTestSupport.startApp();
		TabCalendarFragment tab = AccountTestSupport.openTab(main, "TAB_CALENDAR", TabCalendarFragment.class);
		tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_event));
		final AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		((EditText) add.findViewById(R.id.etTitle)).setText("Pranzo con Anna");
		add.findViewById(R.id.etStartDate).performClick();
		ShadowLooper.idleMainLooper();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The server is stopped only after the form is filled, so the save call is the request
		// that meets the missing server.
		StubServer.stop();
		try {
			add.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
			// Passes once the latest toast shows the IO error message; waitFor polls because the
			// failure arrives asynchronously.
			assertTrue(AppTestSupport.waitFor(() -> add.getString(R.string.message_io_exception).equals(ShadowToast.getTextOfLatestToast())));
			assertFalse(add.isFinishing());
		} finally {
			// Restarting in finally keeps the server up for later tests, even when an assertion
			// above fails.
			AppTestSupport.startServer();
		}
	}

	@Test
	public void aUserSignedInWhenTheAppStartsSeesTheirEvents() throws Exception {
		String user = AccountTestSupport.newUser("cal");
		// The event is created straight through the server's API and dated now, so it falls in
		// today's cell.
		AppTestSupport.call("/events/create", user, user, "title=Dentista&description=Controllo&date="
				+ System.currentTimeMillis());
		RuntimeEnvironment.getApplication().onCreate(); // the app's process starts again
		// Lets the work started by the repeated onCreate settle before the app is opened.
		AppTestSupport.settle();
		MainActivity main = AppTestSupport.startApp();
		GridView days = JobScreens.findView(AccountTestSupport.openTab(main, "TAB_CALENDAR", TabCalendarFragment.class).getView(), GridView.class);
		Day day = (Day) days.getAdapter().getItem(cellOf(days, Calendar.getInstance()));
		assertEquals("Controllo", day.getEvents().get(0).getDescription());
	}

	/**
	 * Scans the cells in order and returns the first whose year and day of year match, ignoring
	 * the time of day. The year check matters because a cell with the same day of year in another
	 * year must not match. When no cell matches, the AssertionError fails the test.
	 */
	private static int cellOf(GridView days, Calendar when) {
		for (int i = 0; i < days.getAdapter().getCount(); i++) {
			Calendar c = ((Day) days.getAdapter().getItem(i)).getDate();
			if (c.get(Calendar.YEAR) == when.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == when.get(Calendar.DAY_OF_YEAR)) {
				return i;
			}
		}
		throw new AssertionError("no cell for today");
	}
}
