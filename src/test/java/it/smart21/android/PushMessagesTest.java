/*
 * Robolectric tests for push messages. receive sends the GCM RECEIVE broadcast with string extras
 * and expects it to start GcmIntentService. It then runs that service until it stops itself and
 * returns the one notification that was not there before. tap sends the notification's content
 * intent and follows splash, then MainActivity, to whatever MainActivity starts. The tests check
 * title and text per message Type, where each tap leads, and that messages lacking a Type or
 * flagged with an error message_type post nothing.
 */
package it.smart21.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

import org.chat21.android.ui.messages.activities.MessageListActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import it.smart21.android.activities.MainActivity;
import it.smart21.android.activities.WebViewActivity;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;
import it.smart21.android.model.Content;

/** Push messages: GCM's broadcast, the service's notification, and where tapping it leads. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

	/**
	 * Application context, used to send broadcasts and read the app's strings.
	 */
	private Context app;
	/**
	 * Notification manager whose shadow lists everything the service posts.
	 */
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		FirebaseAuth.getInstance().signOut();
	}

	/**
	 * Builds the extras from alternating key and value arguments, e.g. push("Type", "alert",
	 * "Message", "x") gives two entries; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	private static Bundle push(String... keysAndValues) {
		Bundle extras = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			extras.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return extras;
	}

	/** GCM delivers the message as the RECEIVE broadcast; returns the notification shown for it, or null. */
	private Notification receive(Bundle message) {
		// The broadcast carries the app's package as its category, as a GCM delivery does, plus
		// the message extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(message));
		ShadowLooper.idleMainLooper();
		// The receiver must start GcmIntentService rather than notify directly, so the started
		// service intent is checked and then run by hand.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Snapshot taken before the service runs, so the notification returned below is only one
		// this message added.
		List<Notification> before = shadowOf(notifications).getAllNotifications();
		// create() then startCommand(0, 1) runs the service with start id 1; waiting for stopSelf
		// allows for work that finishes after startCommand returns.
		final GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(service).isStoppedBySelf();
			}
		}));
		// Returns the first notification absent from the snapshot, or null when the message posted
		// none.
		for (Notification shown : shadowOf(notifications).getAllNotifications()) {
			if (!before.contains(shown)) {
				return shown;
			}
		}
		return null;
	}

	/** Taps the notification: the splash it opens goes on to MainActivity, which opens what the message names. */
	private Intent tap(Notification notification) throws Exception {
		// Each hop is asserted by class name, so a wrong route fails at the step where it departs.
		notification.contentIntent.send();
		Intent splash = AppTestSupport.nextStartedActivity();
		assertEquals(GoottaSplashScreenActivity.class.getName(), splash.getComponent().getClassName());
		Robolectric.buildActivity(GoottaSplashScreenActivity.class, splash).setup();
		Intent main = AppTestSupport.nextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, main).setup();
		// The activity MainActivity starts is the one the message names; callers check its class
		// and extras.
		return AppTestSupport.nextStartedActivity();
	}

	private static String title(Notification notification) {
		// toString fails with a NullPointerException when the notification has no title.
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void aLikeIsNotifiedAndTappingItOpensTheLikedContent() throws Exception {
		// A like carries the sender in From and the liked content's id in RefId.
		Notification notification = receive(push("Type", "like_msg", "From", "lucia", "RefId", "c2"));
		assertEquals(app.getString(R.string.app_name), title(notification));
		// The text is the notification_like_msg format with the sender's name put into it.
		assertEquals(String.format(app.getString(R.string.notification_like_msg), "lucia"), text(notification));

		Intent details = tap(notification);
		assertEquals(GoottaContentDetailsActivityCompat.class.getName(), details.getComponent().getClassName());
		// The details screen gets a Content whose id matches the message's RefId.
		assertEquals("c2", ((Content) details.getSerializableExtra("Content")).getId());
	}

	@Test
	public void alertAndUriMessagesShowTheirTextAndOpenTheContentOrThePage() throws Exception {
		Notification alert = receive(push("Type", "alert", "Message", "Nuova offerta", "contentId", "c3"));
		Notification deal = receive(push("Type", "uri", "Message", "Guarda", "cURI", "deal://c4"));
		Notification page = receive(push("Type", "uri", "Message", "Leggi", "cURI", "http://localhost/web/terms"));
		assertEquals("Nuova offerta", text(alert));
		assertEquals("Leggi", text(page));

		// each notification stays live while newer ones arrive
		assertEquals("c3", ((Content) tap(alert).getSerializableExtra("Content")).getId());
		assertEquals("c4", ((Content) tap(deal).getSerializableExtra("Content")).getId());
		Intent web = tap(page);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The page address reaches WebViewActivity unchanged in the Url extra.
		assertEquals("http://localhost/web/terms", web.getStringExtra("Url"));
	}

	@Test
	public void aChatMessageIsTitledWithItsSenderAndOpensTheChatWithHim() throws Exception {
		// The chat case needs a signed-in user, the one named in recipientID.
		AppTestSupport.logIn("mario", "mario123");
		Notification notification = receive(push("Type", "chat", "Message", "Ciao Mario", "senderID", "lucia",
				"recipientID", "mario", "conversationID", "lucia"));
		// For a chat the title is the senderID, while a like is titled with the app name.
		assertEquals("lucia", title(notification));
		assertEquals("Ciao Mario", text(notification));

		Intent chat = tap(notification);
		assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
		// The chat opens with the contact id taken from the message.
		assertEquals("lucia", chat.getStringExtra(MessageListActivity.EXTRA_CONTACT_ID));
	}

	@Test
	public void onlyPlainMessagesWithATypeAreNotified() {
		// No Type, or a message_type of send_error or deleted_messages, must each leave no new
		// notification.
		assertNull(receive(push("Message", "senza tipo")));
		assertNull(receive(push("Type", "alert", "Message", "errore", "message_type", "send_error")));
		assertNull(receive(push("Type", "alert", "Message", "cancellati", "message_type", "deleted_messages")));
	}
}
