/*
 * Robolectric tests for the chat and notifications tabs of MainActivity, each opened through
 * AccountTestSupport.openTab by tag and expected fragment class. Every test starts signed out of
 * Facebook and Firebase, with the server running and the email stored as verified, and then logs
 * in where needed. Logged in, the chat tab must list a conversation started through ChatManager;
 * logged out, its button opens the access screen. The notifications tab lists the history, opens a
 * row's content, and shows a newly published notification after a swipe refresh.
 */
package it.smart21.android.gootta.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.fragments.tab_chat.TabChatUserNotLoggedFragment;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.model.Content;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

/** The chat tab (conversations or the sign-in card) and the notifications tab. */
@RunWith(RobolectricTestRunner.class)
public class ChatAndNotificationsTabsTest {

	@After
	public void tearDown() {
		AppTestSupport.settle();
	}

	@Before
	public void setUp() {
		LoginManager.getInstance().logOut();
		FirebaseAuth.getInstance().signOut();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		Utils.saveEmailVerificationOnStorage(RuntimeEnvironment.getApplication(), true);
	}

	@Test
	public void loggedInTheChatTabListsTheConversations() {
		AppTestSupport.logIn("mario", "mario123");
		// The nanoTime suffix makes the message unique, so the wait can only match the message
		// sent in this run.
		final String text = "Ci vediamo alle 18 " + System.nanoTime();
		IChatUser lucia = new ChatUser();
		lucia.setId("lucia");
		lucia.setFullName("Lucia Bianchi");
		// The chat is started for the logged-in user before sending, and the message sent to lucia
		// creates the conversation the tab should list.
		ChatManager.start(RuntimeEnvironment.getApplication(), FUtils.getCurrentChatUser(RuntimeEnvironment.getApplication()));
		ChatManager.getInstance().sendTextMessage(lucia, text, null);

		MainActivity main = AppTestSupport.startApp();
		final GoottaTabChatFragment tab = AccountTestSupport.openTab(main, "TAB_CHAT", GoottaTabChatFragment.class);
		final String[] shown = { "" };
		// Polls the text of the tab's list until it contains the message; the final assertion also
		// needs the other user's full name, and it prints that text on failure.
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				shown[0] = JobScreens.items(JobScreens.findView(tab.getView(), android.widget.ListView.class));
				return shown[0].contains(text);
			}
		});
		assertTrue(shown[0], shown[0].contains("Lucia Bianchi") && shown[0].contains(text));
	}

	@Test
	public void loggedOutTheChatTabOffersTheSignIn() {
		MainActivity main = AppTestSupport.startApp();
		TabChatUserNotLoggedFragment tab = AccountTestSupport.openTab(main, "TAB_CHAT", TabChatUserNotLoggedFragment.class);
		// Called before the click, so the started activity checked next comes from the button.
		JobScreens.forgetStarted();
		tab.getView().findViewById(R.id.btn_enter).performClick();
		assertEquals(AccessAppActivity.class.getName(), AppTestSupport.nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theNotificationsTabShowsTheHistoryAndARowOpensItsContent() throws Exception {
		User lucia = AppTestSupport.logIn("lucia", "lucia123");
		MainActivity main = AppTestSupport.startApp();
		TabNotificationFragment tab = AccountTestSupport.openTab(main, "TAB_NOTIFICATIONS", TabNotificationFragment.class);
		final RecyclerView rows = (RecyclerView) tab.getView().findViewById(R.id.notification_list);
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				// An adapter can be set before any data arrives, so the wait needs at least one
				// item.
				return rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
			}
		});
		JobScreens.forgetStarted();
		// The row for lucia's request must open the details of content c12, passed as the
		// serializable "Content" extra.
		JobScreens.clickRow(rows, "Nuova richiesta da lucia");
		Intent details = AppTestSupport.nextStartedActivity();
		assertEquals(GoottaContentDetailsActivityCompat.class.getName(), details.getComponent().getClassName());
		assertEquals("c12", ((Content) details.getSerializableExtra("Content")).getId());

		// The unique title picks out this run's upload in the refreshed list.
		String title = "Serve un fabbro " + System.nanoTime();
		// The upload's result is appended to the channel path, and the publish call names lucia's
		// subscription, so a notification for her exists before the swipe reloads the list.
		AppTestSupport.get("http://script.notifications.example/gootta/notifications/subscriptions/publish.php?subscriber=subscriptors://gootta/users/lucia&channel=/gootta/casa/idraulico/"
				+ JobScreens.upload(lucia, title));
		JobScreens.swipeDown((SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_refresh_layout));
		assertTrue(AppTestSupport.waitFor(() -> JobScreens.rowsText(rows).contains(title)));
	}
}
