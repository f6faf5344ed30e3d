/*
 * Tests reporting abuse on a content, starting from its details menu, which opens the report list.
 * Picking a listed reason, or using the "other" screen with free text, should end with a report
 * stored on the test server. openReportFromDetails and clickRow walk the screens, and results
 * between activities are handed back by hand with receiveResult. The count of stored abuses taken
 * before each action tells which entry is new. Further cases check the send item's enabling as the
 * text changes, that typed text survives recreation, and that backing out of the "other" screen
 * sends nothing.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;

/** Job: report abuse on a content from its details screen (a listed reason, or "other" with a text). */
@RunWith(RobolectricTestRunner.class)
public class ReportAbuseTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		// mario is logged in, so every report is expected to be stored as made by him.
		AppTestSupport.logIn("mario", "mario123");
	}

	@Test
	public void aReasonPickedFromTheDetailsMenuIsStoredOnTheServer() {
		// The server's abuse list persists across tests, so the count before acting marks where
		// the new entry lands.
		int before = abuses().size();
		ReportAbuseActivity report = openReportFromDetails("c3");

		// Row 1 is expected to be the "offensive" reason.
		clickRow(report, 1);

		assertTrue(report.isFinishing());
		// The report reaches the server asynchronously, after the screen has already finished.
		assertTrue(AppTestSupport.waitFor(() -> abuses().size() == before + 1));
		Map<String, Object> abuse = abuses().get(before);
		assertEquals("Product", abuse.get("objectType"));
		assertEquals("c3", abuse.get("objectId"));
		assertEquals("offensive", abuse.get("abuseType"));
		assertEquals("mario", abuse.get("by"));
	}

	@Test
	public void otherReasonSendsTheTextOnlyWhenLongEnoughAndClosesBothScreens() {
		int before = abuses().size();
		ReportAbuseActivity report = openReportFromDetails("c3");
		// Row 5 opens the free-text screen instead of sending at once.
		clickRow(report, 5);
		ShadowActivity.IntentForResult forResult = shadowOf(report).getNextStartedActivityForResult();
		assertEquals(ReportOtherAbuseActivity.class.getName(), forResult.intent.getComponent().getClassName());
		ReportOtherAbuseActivity other = Robolectric.buildActivity(ReportOtherAbuseActivity.class, forResult.intent)
				.setup().get();
		// The options menu is created by hand on a RoboMenu so its send item can be inspected.
		RoboMenu menu = new RoboMenu(other);
		other.onCreateOptionsMenu(menu);
		EditText message = (EditText) other.findViewById(R.id.et_message);
		View hint = other.findViewById(R.id.tv_message_validation);
		assertFalse(menu.findItem(R.id.action_send_abuse).isEnabled());

		// "troppo" (six characters) is too short: the hint shows and sending stays disabled. The
		// 20-character text below hides the hint and enables sending.
		message.setText("troppo");
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertFalse(menu.findItem(R.id.action_send_abuse).isEnabled());
		message.setText("Prezzo falso, truffa");
		assertEquals(View.INVISIBLE, hint.getVisibility());
		assertTrue(menu.findItem(R.id.action_send_abuse).isEnabled());

		assertTrue(shadowOf(other).clickMenuItem(R.id.action_send_abuse));
		assertTrue(other.isFinishing());
		// The other screen's result is passed back by hand, and on receiving it the report list
		// finishes as well.
		shadowOf(report).receiveResult(forResult.intent, shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
		assertTrue(report.isFinishing());
		assertTrue(AppTestSupport.waitFor(() -> abuses().size() == before + 1));
		assertEquals("other", abuses().get(before).get("abuseType"));
		assertEquals("Prezzo falso, truffa", abuses().get(before).get("text"));
	}

	@Test
	public void aTextTypedBeforeTheScreenTurnsIsKeptAndCanBeSent() {
		ReportAbuseActivity report = openReportFromDetails("c3");
		clickRow(report, 5);
		ShadowActivity.IntentForResult forResult = shadowOf(report).getNextStartedActivityForResult();
		ActivityController<ReportOtherAbuseActivity> screen = Robolectric.buildActivity(ReportOtherAbuseActivity.class, forResult.intent).setup();
		// Creating a menu before recreate mirrors the screen's first run; the menu made afterwards
		// is the one the assertions read.
		screen.get().onCreateOptionsMenu(new RoboMenu(screen.get()));
		((EditText) screen.get().findViewById(R.id.et_message)).setText("Prezzo falso, truffa");

		// the screen turns: it is made again and its text restored before its menu exists
		screen.recreate();
		ReportOtherAbuseActivity other = screen.get();
		RoboMenu menu = new RoboMenu(other);
		other.onCreateOptionsMenu(menu);
		assertEquals("Prezzo falso, truffa", ((EditText) other.findViewById(R.id.et_message)).getText().toString());
		// The send item is enabled from the restored text, even though the text came back before
		// this menu existed.
		assertTrue(menu.findItem(R.id.action_send_abuse).isEnabled());
	}

	@Test
	public void backFromTheOtherScreenKeepsTheListOpenAndSendsNothing() {
		int before = abuses().size();
		ReportAbuseActivity report = openReportFromDetails("c3");
		clickRow(report, 5);
		ShadowActivity.IntentForResult forResult = shadowOf(report).getNextStartedActivityForResult();

		// A cancelled result with no data models pressing back on the "other" screen.
		shadowOf(report).receiveResult(forResult.intent, android.app.Activity.RESULT_CANCELED, null);

		assertFalse(report.isFinishing());
		assertEquals(before, abuses().size());
	}

	private ReportAbuseActivity openReportFromDetails(String contentId) {
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails(contentId);
		assertTrue(shadowOf(details).clickMenuItem(R.id.actionbar_report));
		// The intent the details screen started is checked to target ReportAbuseActivity and is
		// used to build it, so whatever the details screen put in the intent reaches the report
		// screen.
		Intent intent = AppTestSupport.nextStartedActivity();
		assertEquals(ReportAbuseActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ReportAbuseActivity.class, intent).setup().get();
	}

	private static void clickRow(ReportAbuseActivity report, int position) {
		ListView list = report.getListView();
		// Populating the list creates its row views; without this, getChildAt would find no row to
		// click.
		shadowOf(list).populateItems();
		// Passes the row view, its position and the adapter's id for it, as a real tap would.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	/** The reports the stand-in server has stored. */
	private static List<Map<String, Object>> abuses() {
		return AppTestSupport.stored("abuses");
	}
}
