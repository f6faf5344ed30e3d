/*
 * Robolectric tests for another user's profile, GoottaUserInfoActivity, seen while logged in as
 * ospite: the review average, the review list, adding a review, a refused review and the chat
 * button. openProfile must run first, because it fills the profile field that every other helper
 * reads. shownAverage compares the screen with the average the server returns at that moment.
 * listedReviews and sendReview move to the review screens and back through JobScreens. tearDown
 * settles pending work after each test.
 */
package it.smart21.android.gootta.activities;

import static it.smart21.android.gootta.JobScreens.giveBack;
import static it.smart21.android.gootta.JobScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.chat21.android.ui.messages.activities.MessageListActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.R;
import it.smart21.android.sdk.reviews.activities.AddReviewActivity;
import it.smart21.android.sdk.reviews.activities.ListReviewsActivity;

/** Another user's profile (GoottaUserInfoActivity): the reviews of the user (average, list, add) and the chat with them. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileReviewsAndChatTest {

	/**
	 * URL prefix of the server's review-average call; the username is appended as the resource id.
	 */
	private static final String AVERAGE = "http://script.reviews.example/ext/reviews/get_review_average.php?app_id=Gootta&for_resource_id=";

	private GoottaUserInfoActivity profile;

	@After
	public void tearDown() {
		AppTestSupport.settle();
	}

	@Before
	public void setUp() {
		// Facebook and Firebase sessions are cleared before the server starts and the fixed user
		// logs in, so each test begins with the same session.
		LoginManager.getInstance().logOut();
		FirebaseAuth.getInstance().signOut();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		AppTestSupport.logIn("ospite", "ospite123");
	}

	/**
	 * The username extra selects the profile to show; the built activity is kept in profile for
	 * the other helpers.
	 */
	private void openProfile(String username) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoottaUserInfoActivity.class);
		intent.putExtra("username", username);
		profile = Robolectric.buildActivity(GoottaUserInfoActivity.class, intent).setup().get();
	}

	/** Waits until the profile shows the average the server computes for the user, and returns it. */
	private String shownAverage(String username) {
		// The expected value is fetched from the server before waiting. The result of waitFor is
		// ignored, so on a timeout the returned text is whatever is shown, and callers compare it
		// themselves.
		final String expected = avgOf(AppTestSupport.get(AVERAGE + username));
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return expected.equals(((TextView) profile.findViewById(R.id.average)).getText().toString());
			}
		});
		return ((TextView) profile.findViewById(R.id.average)).getText().toString();
	}

	/** Opens the profile's review list, waits until it shows reviews, and returns the rows' text. */
	private String listedReviews() {
		JobScreens.forgetStarted();
		profile.findViewById(R.id.get_review).performClick();
		// The list screen is built from the intent that the click started, then polled until its
		// adapter has at least one row.
		final ListReviewsActivity list = Robolectric.buildActivity(ListReviewsActivity.class, AppTestSupport.nextStartedActivity()).setup().get();
		assertTrue("no review listed", AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				RecyclerView rows = (RecyclerView) list.findViewById(R.id.list);
				return rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
			}
		}));
		return JobScreens.rowsText((RecyclerView) list.findViewById(R.id.list));
	}

	/** Writes a review of the profile's user with that rating and text, sends it and goes back to the profile. */
	private void sendReview(float rating, String text) {
		profile.findViewById(R.id.send_review).performClick();
		// The rating and text are set directly on the form's widgets, and then the add button is
		// clicked.
		final AddReviewActivity review = next(profile, AddReviewActivity.class);
		((RatingBar) review.findViewById(R.id.rating)).setRating(rating);
		((EditText) review.findViewById(R.id.text)).setText(text);
		review.findViewById(R.id.add).performClick();
		// The add screen is awaited until it finishes, and then giveBack returns to the profile.
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return review.isFinishing();
			}
		});
		giveBack(profile, review);
	}

	/**
	 * Finds the avg_rating key together with its opening quote, starts right after it and cuts at
	 * the next quote. For example, an answer containing "avg_rating":"4.5" yields 4.5.
	 */
	private static String avgOf(String answer) {
		int at = answer.indexOf("\"avg_rating\":\"") + "\"avg_rating\":\"".length();
		return answer.substring(at, answer.indexOf('"', at));
	}

	@Test
	public void theProfileShowsTheAverageListsTheReviewsAndAddsOne() {
		openProfile("mario");
		String before = shownAverage("mario");
		assertEquals(avgOf(AppTestSupport.get(AVERAGE + "mario")), before);

		assertTrue(listedReviews().contains("Puntuale e preciso."));

		sendReview(5, "Gentilissimo e puntuale");
		String after = shownAverage("mario");
		// The averages are compared as floats, so a five-star review must raise the figure the
		// profile shows.
		assertTrue(before + " -> " + after, Float.parseFloat(after) > Float.parseFloat(before));
		assertTrue(AppTestSupport.get("http://script.reviews.example/ext/reviews/get_reviews.php?app_id=Gootta&for_resource_id=mario")
				.contains("Gentilissimo e puntuale"));
	}

	@Test
	public void aReviewWhoseTextHolds404IsListedLikeAnyOther() throws Exception {
		String reviewed = AccountTestSupport.newUser("rev");
		AppTestSupport.logIn("ospite", "ospite123");
		openProfile(reviewed);
		// The text ends in 404, and the review must still be listed like any other.
		sendReview(4, "Perdita riparata all'interno 404");
		assertTrue(listedReviews().contains("Perdita riparata all'interno 404"));
	}

	@Test
	public void aReviewWithoutRatingIsRefusedWithTheServersMessageAndTheFormStaysOpen() {
		openProfile("lucia");
		profile.findViewById(R.id.send_review).performClick();
		AddReviewActivity review = next(profile, AddReviewActivity.class);
		((EditText) review.findViewById(R.id.text)).setText("Senza stelle");
		assertRefused(review, "Voto non valido");
		assertFalse(AppTestSupport.get("http://script.reviews.example/ext/reviews/get_reviews.php?app_id=Gootta&for_resource_id=lucia")
				.contains("Senza stelle"));
	}

	/**
	 * Resets the toast record so an earlier toast cannot satisfy the wait, clicks add and waits
	 * for a toast. It then asserts the toast's text and that the form has not started finishing.
	 */
	private static void assertRefused(final AddReviewActivity review, final String message) {
		ShadowToast.reset();
		review.findViewById(R.id.add).performClick();
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertFalse(review.isFinishing());
	}

	@Test
	public void theChatButtonOfAProfileOpensTheConversationWithThatUser() {
		openProfile("lucia");
		JobScreens.forgetStarted();
		profile.findViewById(R.id.tvChat).performClick();
		// The chat intent targets MessageListActivity and carries the profile's username as the
		// contact id.
		Intent chat = AppTestSupport.nextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("lucia", chat.getStringExtra(MessageListActivity.EXTRA_CONTACT_ID));
	}
}
