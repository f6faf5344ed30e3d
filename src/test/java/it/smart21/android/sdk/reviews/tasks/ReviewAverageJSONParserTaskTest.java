package it.smart21.android.sdk.reviews.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.smart21.android.AppTestSupport;
import it.smart21.android.sdk.reviews.models.ReviewAverage;

@RunWith(RobolectricTestRunner.class)
public class ReviewAverageJSONParserTaskTest {

	private ReviewAverage parse(String answer) throws Exception {
		final ReviewAverage[] result = { null };
		final boolean[] parsed = { false };
		new ReviewAverageJSONParserTask(RuntimeEnvironment.getApplication(), new OnJSONParsedCallback<ReviewAverage>() {
			@Override
			public void onJSONParsed(ReviewAverage average) {
				result[0] = average;
				parsed[0] = true;
			}
		}).execute(new JSONArray(answer));
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return parsed[0];
			}
		});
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
