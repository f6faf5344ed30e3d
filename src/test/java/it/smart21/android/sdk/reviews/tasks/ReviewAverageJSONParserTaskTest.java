package it.smart21.android.sdk.reviews.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import it.smart21.android.sdk.reviews.models.ReviewAverage;

@RunWith(RobolectricTestRunner.class)
public class ReviewAverageJSONParserTaskTest {

	private ReviewAverage parse(String answer) throws Exception {
		final ReviewAverage[] result = { null };
		new ReviewAverageJSONParserTask(RuntimeEnvironment.getApplication(), new OnJSONParsedCallback<ReviewAverage>() {
			@Override
			public void onJSONParsed(ReviewAverage average) {
				result[0] = average;
			}
		}).execute(new JSONArray(answer));
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 50 && result[0] == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return result[0];
	}

	@Test
	public void theServiceAnswerGivesTheAverageTheProfileShows() throws Exception {
		ReviewAverage average = parse("[{\"code\":\"200\",\"message\":{\"uid\":\"mario\",\"avg_rating\":\"4.5\",\"count_rating\":\"2\"}}]");
		assertEquals("mario", average.getUid());
		assertEquals("4.5", average.getAvg_rating());
		assertEquals("2", average.getCount_rating());
	}

	@Test
	public void anErrorOrEmptyAnswerGivesNoAverage() throws Exception {
		assertNull(parse("[{\"code\":\"404\",\"message\":\"not found\"}]"));
		assertNull(parse("[]"));
	}
}
