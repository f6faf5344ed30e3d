package it.smart21.android.sdk.reviews.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import it.smart21.android.AppTestSupport;
import it.smart21.android.sdk.reviews.models.Review;
import it.smart21.android.sdk.reviews.models.ReviewAverage;
import it.smart21.android.sdk.reviews.tasks.OnJSONParsedCallback;
import it.smart21.android.sdk.reviews.tasks.ReviewAverageJSONParserTask;
import it.smart21.android.sdk.reviews.tasks.ReviewJSONParserTask;

/**
 * The reviews of a user through ReviewServiceImpl and the stand-in server, each answer handed to the
 * parser task as ListReviewsActivity and GoottaUserInfoActivity do.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewServiceTest {

	private final I_ReviewsService service = new ReviewServiceImpl();
	private Activity screen;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void aSavedReviewIsListedAndCountedInTheAverage() throws Exception {
		String author = "t4-" + System.nanoTime();
		Review review = review(author, "ospite");
		JSONObject saved = new JSONArray(answer(I_ReviewsService.SAVE_REVIEW_CODE, l -> service.saveReview(l, review))).getJSONObject(0);
		assertEquals(I_ReviewsService.SUCCESS_CODE, saved.getString("code"));

		JSONArray listed = new JSONArray(answer(I_ReviewsService.GET_REVIEWS_CODE, l -> service.getReviewsForResourceId(l, "ospite", "Gootta")));
		List<Review> reviews = parsed(cb -> new ReviewJSONParserTask(screen, cb).execute(listed));
		Review mine = null;
		float sum = 0;
		for (Review r : reviews) {
			assertEquals("ospite", r.getForResourceId());
			sum += Float.parseFloat(r.getRating());
			mine = author.equals(r.getCreatedBy()) ? r : mine;
		}
		assertNotNull(mine);
		assertEquals("Sempre disponibile", mine.getText());
		assertEquals("1", mine.getApproved());

		JSONArray average = new JSONArray(answer(I_ReviewsService.GET_AVERAGE_CODE, l -> service.getReviewAverage(l, "ospite", "Gootta")));
		ReviewAverage shown = parsed(cb -> new ReviewAverageJSONParserTask(screen, cb).execute(average));
		assertEquals(String.valueOf(reviews.size()), shown.getCount_rating());
		assertEquals(sum / reviews.size(), Float.parseFloat(shown.getAvg_rating()), 0.05f);
	}

	@Test
	public void aSecondReviewOfTheSameUserIsRefusedAndAUserWithoutReviewsListsNone() throws Exception {
		Review review = review("t4-" + System.nanoTime(), "ospite");
		answer(I_ReviewsService.SAVE_REVIEW_CODE, l -> service.saveReview(l, review));
		JSONObject refused = new JSONArray(answer(I_ReviewsService.SAVE_REVIEW_CODE, l -> service.saveReview(l, review))).getJSONObject(0);
		// AddReviewActivity shows message_it when the code holds "403"
		assertEquals(I_ReviewsService.SAVE_REVIEW_FAIL_CODE, refused.getString("code"));
		assertEquals("Hai già recensito questo utente", refused.getString(I_ReviewsService.RESPONSE_MESSAGE_IT));

		// ListReviewsActivity leaves the list empty for an answer holding "404"
		assertTrue(answer(I_ReviewsService.GET_REVIEWS_CODE, l -> service.getReviewsForResourceId(l, "t4-nobody", "Gootta"))
				.contains(I_ReviewsService.GET_REVIEWS_FAIL_CODE));
	}

	/** The review AddReviewActivity builds when the logged user rates the target with 4 stars. */
	private static Review review(String author, String target) {
		Review review = new Review();
		review.setCreatedOn(Long.toString(System.currentTimeMillis()));
		review.setText("Sempre disponibile");
		review.setRating(Float.toString(4f));
		review.setCreatedBy(author);
		review.setEmailCreatedBy(author + "@mail.example");
		review.setForResourceId(target);
		review.setResourceType(I_ReviewsService.RESOURCE_TYPE_USER);
		review.setAppId("Gootta");
		return review;
	}

	private static String answer(int code, Consumer<OnHttpGETListener> call) {
		List<String> got = new ArrayList<>();
		call.accept((result, requestCode) -> got.add(requestCode == code ? result : "request code " + requestCode));
		assertTrue(AppTestSupport.waitFor(() -> !got.isEmpty()));
		return got.get(0);
	}

	private static <T> T parsed(Consumer<OnJSONParsedCallback<T>> task) {
		List<T> got = new ArrayList<>();
		task.accept(got::add);
		assertTrue(AppTestSupport.waitFor(() -> !got.isEmpty()));
		return got.get(0);
	}
}
