/*
 * Robolectric tests for event reminders, each starting from the stub server, a ready device and no
 * signed-in Firebase user. The tests fill MyApplication's event list in one of two ways: through a
 * real sign-in, or by calling setEvents directly. A test may also send a boot broadcast or a bare
 * AlarmReceiver broadcast. The shadow AlarmManager and NotificationManager are then read back to
 * check which alarms exist, their type and trigger time, and what the receiver posts. For the
 * first test, the reminder notification is also followed into MainActivity's dialog.
 */
package it.smart21.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import it.smart21.android.activities.LoginUserActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.calendar.Event;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;
import it.smart21.android.gootta.activities.LoginSignupActivity;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

/** Event reminders: the user's events come with the login, each gets an alarm, AlarmReceiver reminds and reloads after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class EventRemindersTest {

	/**
	 * One hour in milliseconds, used to place test events before and after the current time.
	 */
	private static final long HOUR = 60L * 60 * 1000;

	private MyApplication app;
	/**
	 * Shadow of the application's AlarmManager; its scheduled-alarm list is what the tests inspect
	 * and, in the reboot test, empty by hand.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		// The cast requires the application under test to be MyApplication, whose getEvents,
		// setEvents and initEvents the tests call.
		app = (MyApplication) RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		// Signing out means no test begins with a user left signed in by an earlier one.
		FirebaseAuth.getInstance().signOut();
	}

	/** Signs in from the access screen, as the user does: LoginSignupActivity -> LoginUserActivity -> accessDone. */
	private void signInFromTheAccessScreen(String username, String password) {
		// setup() takes the access screen through create, start and resume, so its button handler
		// can start the login screen.
		LoginSignupActivity access = Robolectric.buildActivity(LoginSignupActivity.class).setup().get();
		access.access_ButtonClick(null);
		// The login screen is built from the exact intent the access screen started for a result,
		// so it receives the same extras.
		Intent loginIntent = shadowOf(access).getNextStartedActivityForResult().intent;
		final LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class, loginIntent).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText(username);
		((EditText) login.findViewById(R.id.et_password)).setText(password);
		login.loginUser_ButtonClick(null);
		// Login runs against the stub server and completes later; waiting until the login activity
		// finishes makes sure its result code is set before it is read.
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return login.isFinishing();
			}
		}));
		// Handing the login's result code back to the access screen runs its result handling,
		// where the sign-in completes.
		shadowOf(access).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
	}

	/**
	 * Returns what waitFor returns, so a list still empty when waiting stops yields false and the
	 * calling assertion fails.
	 */
	private boolean eventsLoaded() {
		return AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return !app.getEvents().getEvents().isEmpty();
			}
		});
	}

	private static Event event(String id, String description, long start) {
		// The title is built from the id, e.g. id "a" gives "Evento a"; the tests only check
		// descriptions and start times.
		return new Event(id, "Evento " + id, description, start);
	}

	/**
	 * Collecting trigger times lets a test check membership without depending on the order the
	 * alarms were scheduled.
	 */
	private static List<Long> alarmTimes(ShadowAlarmManager alarms) {
		List<Long> times = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			times.add(alarm.triggerAtTime);
		}
		return times;
	}

	@Test
	public void theEventsOfTheLoggedUserAreRemindedAtTheirTimeAndTheReminderOpensTheEvent() throws Exception {
		signInFromTheAccessScreen("mario", "mario123");
		assertTrue(eventsLoaded());
		// The loop keeps the last event with id "e1"; if none matches, visit stays null and the
		// next line fails with a NullPointerException.
		Event visit = null;
		for (Event event : app.getEvents().getEvents()) {
			visit = "e1".equals(event.getId()) ? event : visit;
		}
		assertEquals("Sopralluogo in via Brera", visit.getDescription());

		// Picks the alarm whose trigger time equals the event's start, so the reminder must fire
		// exactly at the start, not earlier.
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
			alarm = scheduled.triggerAtTime == visit.getStart() ? scheduled : alarm;
		}
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The PendingIntent must target AlarmReceiver; otherwise sending it below would not run
		// the reminder path.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Sending the PendingIntent delivers the broadcast; idling the main looper lets
		// AlarmReceiver run before notifications are read.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) relies on the reminder being the first notification posted in this test.
		Notification reminder = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Sopralluogo in via Brera", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Drains the activities started during sign-in so the next started activity read after the
		// tap is the one the reminder opens.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the screens of the login, already seen
		}
		reminder.contentIntent.send();
		// The tap starts the splash screen, which must then start MainActivity carrying the event
		// along.
		Robolectric.buildActivity(GoottaSplashScreenActivity.class, AppTestSupport.nextStartedActivity()).setup();
		Intent next = AppTestSupport.nextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Idling lets MainActivity show its dialog, looked up by the tag "Attenzione", whose
		// message must be the event's description.
		ShadowLooper.idleMainLooper();
		DialogFragment shown = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Attenzione");
		assertEquals("Sopralluogo in via Brera", ((TextView) shown.getDialog().findViewById(R.id.tv_message)).getText().toString());
	}

	@Test
	public void everyComingEventHasItsOwnAlarmAndAReplacedListTakesTheOldAlarmsAway() {
		// Times are relative to now, so the event at now - HOUR is already past.
		long now = System.currentTimeMillis();
		ArrayList<Event> events = new ArrayList<Event>();
		events.add(event("a", "uno", now + HOUR));
		events.add(event("b", "passato", now - HOUR));
		events.add(event("c", "tre", now + 2 * HOUR));
		app.setEvents(events);
		// Only future events get alarms: three events, one in the past, yield 2 alarms at now +
		// HOUR and now + 2 * HOUR.
		assertEquals(2, alarms.getScheduledAlarms().size());
		assertTrue(alarmTimes(alarms).contains(now + HOUR));
		assertTrue(alarmTimes(alarms).contains(now + 2 * HOUR));

		// Logging out must cancel every alarm set for the list, leaving the shadow's schedule
		// empty.
		FUtils.logoutUser(app);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void afterARebootTheSavedEventsAreReloadedAndRemindedAgain() {
		long start = System.currentTimeMillis() + HOUR;
		ArrayList<Event> events = new ArrayList<Event>();
		events.add(event("r", "dopo il riavvio", start));
		app.setEvents(events);
		// the device restarts: the app's process begins with no events and no alarms
		app.initEvents(null);
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms())) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}

		// The boot broadcast must reload the events saved by setEvents and schedule their alarm
		// again at the same start time.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals("dopo il riavvio", app.getEvents().getEvents().get(0).getDescription());
		assertEquals(start, alarms.getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void anAlarmWithoutItsEventShowsNothing() {
		// An alarm intent carrying only Type "alarm" and no event must post no notification.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("Type", "alarm"));
		ShadowLooper.idleMainLooper();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
	}
}
