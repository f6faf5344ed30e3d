/*
 * Drives two paths through real activities: details → PrepareChatActivity → MessageListActivity
 * for a chat, and details → confirm dialog → ClosedJobActivity → AddReviewActivity for closing a
 * request. JobScreens.next builds each activity from the intent started for a result, and giveBack
 * returns its result to the activity that started it, doing the system's part. Users are switched
 * with AppTestSupport.logIn, and outcomes are checked on screen and then read back from the
 * server. setUp clears Facebook and Firebase sessions and marks email as verified and SMS as not,
 * which one test changes to reach the unverified dialog.
 */
package it.smart21.android.gootta.activities;

import static it.smart21.android.gootta.JobScreens.giveBack;
import static it.smart21.android.gootta.JobScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.chat21.android.ui.messages.activities.MessageListActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.sdk.reviews.activities.AddReviewActivity;

/**
 * The chat with a content's creator from its details (tvChat, PrepareChatActivity) and the closing of
 * one's own request (close_job, ClosedJobActivity), whose responders are those who chatted about it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatAndCloseJobTest {

	@After
	public void tearDown() {
		// settle runs after every test, so that work a test started, such as the conversation
		// written to the database in the closing test, is dealt with before the next test begins.
		AppTestSupport.settle();
	}

	@Before
	public void setUp() {
		// Sessions left by an earlier test are closed first, so each test chooses its own login.
		LoginManager.getInstance().logOut();
		FirebaseAuth.getInstance().signOut();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		// These flags are in effect unless a test changes them: email verified, SMS not verified,
		// which the chat tests need in order to get past the verification check.
		Utils.saveSMSVerificationOnStorage(RuntimeEnvironment.getApplication(), false);
		Utils.saveEmailVerificationOnStorage(RuntimeEnvironment.getApplication(), true);
	}

	/** Taps tvChat, writes the first message in PrepareChatActivity and returns the messages screen opened. */
	private static MessageListActivity chatFromDetails(GoottaContentDetailsActivityCompat details, String message) {
		// tvChat starts PrepareChatActivity for a result, and next() checks that class and builds
		// the activity from that intent.
		details.findViewById(R.id.tvChat).performClick();
		PrepareChatActivity prepare = next(details, PrepareChatActivity.class);
		((EditText) prepare.findViewById(R.id.edit_message)).setText(message);
		prepare.findViewById(R.id.start_chat).performClick();
		// The started-activity list is emptied before the result is handed back, so
		// nextStartedActivity below returns the messages screen that the details screen starts in
		// reply.
		JobScreens.forgetStarted();
		// Without this hand-back the details screen never learns that the chat was prepared, and
		// no MessageListActivity intent would be started.
		giveBack(details, prepare);
		Intent chat = AppTestSupport.nextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
		return Robolectric.buildActivity(MessageListActivity.class, chat).setup().get();
	}

	private static String shown(MessageListActivity chat) {
		// The messages list is the first ListView found depth first under android.R.id.content,
		// and items gives one adapter item per line.
		return JobScreens.items(JobScreens.findView(chat.findViewById(android.R.id.content), ListView.class));
	}

	@Test
	public void chatWithTheCreatorOpensHisMessagesWithTheFirstMessageAndKeepsWhatIsSent() {
		AppTestSupport.logIn("lucia", "lucia123");
		MessageListActivity chat = chatFromDetails(JobScreens.openDetails("c9"), "Posso passare sabato?");

		// The chat contact passed in EXTRA_CONTACT_ID is the creator of c9, not the logged-in
		// user.
		assertEquals("mario", chat.getIntent().getStringExtra(MessageListActivity.EXTRA_CONTACT_ID));
		// The list must show both the content's title and the first message typed in
		// PrepareChatActivity; the text shown is passed as the failure message.
		assertTrue(shown(chat), shown(chat).contains("Divano tre posti") && shown(chat).contains("Posso passare sabato?"));
		JobScreens.findView(chat.findViewById(android.R.id.content), EditText.class).setText("Va bene anche domenica");
		JobScreens.findView(chat.findViewById(android.R.id.content), Button.class).performClick();
		// A second MessageListActivity built from the same intent must load the sent message
		// again, which shows that it was kept and not only drawn on the first screen.
		MessageListActivity reopened = Robolectric.buildActivity(MessageListActivity.class, chat.getIntent()).setup().get();
		assertTrue(shown(reopened), shown(reopened).contains("Me: Va bene anche domenica"));
	}

	@Test
	public void anEmptyFirstMessageIsRefusedAndStartsNoChat() {
		AppTestSupport.logIn("lucia", "lucia123");
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails("c9");
		details.findViewById(R.id.tvChat).performClick();
		PrepareChatActivity prepare = next(details, PrepareChatActivity.class);
		// start_chat is tapped with edit_message left empty.
		prepare.findViewById(R.id.start_chat).performClick();

		// A refused message leaves the screen open and sets the not-valid error on the field.
		assertFalse(prepare.isFinishing());
		assertEquals(prepare.getString(R.string.activity_prepare_chat_not_valid_text),
				String.valueOf(((EditText) prepare.findViewById(R.id.edit_message)).getError()));
	}

	@Test
	public void theMessageFieldKeepsItsFocusWhileTheUserTypes() {
		AppTestSupport.logIn("lucia", "lucia123");
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails("c9");
		details.findViewById(R.id.tvChat).performClick();
		PrepareChatActivity prepare = next(details, PrepareChatActivity.class);
		EditText message = (EditText) prepare.findViewById(R.id.edit_message);
		message.requestFocus();
		final int[] lost = { 0 };
		// Each focus loss adds 1; the two appends stand for typing, and the count must stay 0.
		message.setOnFocusChangeListener((view, hasFocus) -> lost[0] += hasFocus ? 0 : 1);
		message.append("Ciao");
		message.append("!");

		assertEquals(0, lost[0]);
		assertTrue(message.hasFocus());
	}

	@Test
	public void withoutLoginTheChatLeadsToTheAccessScreenAndUnverifiedItShowsTheDialog() {
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails("c9");
		// Older for-result starts are dropped, so the peek below sees the start caused by this
		// tap.
		JobScreens.forgetStartedForResult(details);
		details.findViewById(R.id.tvChat).performClick();
		assertEquals(AccessAppActivity.class.getName(), shadowOf(details).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Second part: logged in, but with email unverified the tap shows the dialog and starts no
		// activity.
		Utils.saveEmailVerificationOnStorage(RuntimeEnvironment.getApplication(), false);
		AppTestSupport.logIn("lucia", "lucia123");
		JobScreens.forgetStarted();
		details.findViewById(R.id.tvChat).performClick();
		assertEquals(details.getString(R.string.email_not_verified_dialog_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void closingOneOwnRequestListsWhoAnsweredInChatReviewsOneAndSetsTheRequestClosed() {
		// A nanoTime suffix makes the title unique on the server across runs.
		String title = "Perdita in bagno " + System.nanoTime();
		// logIn returns the User for whom upload queues and sends the request, so this user is its
		// creator.
		String requestId = JobScreens.upload(AppTestSupport.logIn("supporto", "supporto123"), title);
		AppTestSupport.logIn("lucia", "lucia123");
		// Two chats: one about this request, and one by another user about c2; only the first
		// should list its writer as a responder.
		chatFromDetails(JobScreens.openDetails(requestId), "Posso venire oggi");
		AppTestSupport.logIn("mario", "mario123");
		chatFromDetails(JobScreens.openDetails("c2"), "Una domanda su un'altra offerta");

		AppTestSupport.logIn("supporto", "supporto123");
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails(requestId);
		Button closeJob = (Button) details.findViewById(R.id.close_job);
		// For the request's creator, close_job is visible, enabled and labelled "Chiudi
		// richiesta".
		assertEquals(View.VISIBLE, closeJob.getVisibility());
		assertTrue(closeJob.isEnabled());
		assertEquals("Chiudi richiesta", closeJob.getText().toString());
		closeJob.performClick();
		// For-result starts are cleared before confirming, so next() peeks the ClosedJobActivity
		// that the positive button starts; idling the looper lets the click's posted work run.
		JobScreens.forgetStartedForResult(details);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		final ClosedJobActivity closed = next(details, ClosedJobActivity.class);
		final RecyclerView responders = (RecyclerView) closed.findViewById(R.id.users_responders_list);
		// The responders load after the screen is built, so the test waits for a non-empty
		// adapter.
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return responders.getAdapter() != null && responders.getAdapter().getItemCount() > 0;
			}
		});
		// Exactly one responder: the chat about c2 does not count for this request.
		assertEquals(1, responders.getAdapter().getItemCount());
		// lucia writes again while the list is open: her conversation changes and she is still listed once
		FirebaseDatabase.getInstance().getReference().child("tenantUsers").child("gootta-supporto").child("conversations")
				.child("lucia").child("last_message_text").setValue("Arrivo tra un'ora");
		// The count must still be 1 after the conversation changes, so an update must not add a
		// second row for the same user.
		AppTestSupport.settle();
		assertEquals(1, responders.getAdapter().getItemCount());
		// clickRow lays the list out tall enough that the row exists, then clicks it and starts
		// AddReviewActivity.
		JobScreens.clickRow(responders, "lucia");

		final AddReviewActivity review = next(closed, AddReviewActivity.class);
		((RatingBar) review.findViewById(R.id.rating)).setRating(4);
		// The nanoTime suffix makes the review text unique, so the server check below cannot match
		// an older review.
		String text = "Arrivata subito " + System.nanoTime();
		((EditText) review.findViewById(R.id.text)).setText(text);
		review.findViewById(R.id.add).performClick();
		// The review activity finishes only after add has done its work, so the test waits for
		// that before passing its result back.
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return review.isFinishing();
			}
		});
		// Results go back innermost first: the review to ClosedJobActivity, then the back press
		// finishes ClosedJobActivity, and its result goes to the details screen.
		giveBack(closed, review);
		closed.onBackPressed();
		giveBack(details, closed);

		// The review server must list the new text for the responder, written by the request's
		// creator.
		assertTrue(JobScreens.waitForServer("http://script.reviews.example/ext/reviews/get_reviews.php?for_resource_id=lucia&app_id=Gootta", text)
				.contains("supporto"));
		// Closing must set the request's status to 1 on the server; waitForServer reads the
		// product again until that text appears.
		String stored = JobScreens.waitForServer("/products/" + requestId, "\"status\":\"1\"");
		assertTrue(stored, stored.contains("\"status\":\"1\""));
	}

	@Test
	public void withNoAnswersTheListIsEmptyAndSkippingStillClosesTheRequest() {
		// A request that nobody answered in chat.
		String requestId = JobScreens.upload(AppTestSupport.logIn("supporto", "supporto123"), "Nessuno risponde " + System.nanoTime());
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails(requestId);
		details.findViewById(R.id.close_job).performClick();
		JobScreens.forgetStartedForResult(details);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ClosedJobActivity closed = next(details, ClosedJobActivity.class);
		// With no responders, the empty-state view is shown instead of a list.
		assertEquals(View.VISIBLE, closed.findViewById(R.id.no_users_responders_found).getVisibility());
		// Skip from the toolbar menu finishes ClosedJobActivity without a review; passing its
		// result back must still close the request.
		shadowOf(closed).clickMenuItem(R.id.toolbar_action_skip);
		giveBack(details, closed);
		String stored = JobScreens.waitForServer("/products/" + requestId, "\"status\":\"1\"");
		assertTrue(stored, stored.contains("\"status\":\"1\""));
	}
}
