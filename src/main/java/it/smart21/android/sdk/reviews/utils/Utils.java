/*
 * Picks random array items and builds a sample Review. The review gets a random rating, text and
 * ids taken from the current timestamp, and a resource type chosen at random from four fixed
 * values.
 */
package it.smart21.android.sdk.reviews.utils;

import android.content.Context;

import it.smart21.android.sdk.R;
import it.smart21.android.sdk.reviews.models.Review;

import java.util.Calendar;
import java.util.Random;

public class Utils {
    private static final int MIN = 1;
    private static final int MAX = 5;

    public static Object getRandomItem(Object[] array){
        // An empty array makes nextInt throw IllegalArgumentException. Each call creates a new
        // Random.
        int rnd = new Random().nextInt(array.length);
        return array[rnd];
    }
	
	public static Review createFakeReview(Context context) {
		long timestamp = Calendar.getInstance().getTimeInMillis();
		String timestampStr = Long.toString(timestamp);
		String[] resourceTypeArray = {"user","product","app","structure"};
		String resourceType = (String) getRandomItem(resourceTypeArray);
		Review mReview = new Review();
		// nextInt(MAX) yields 0 to 4, and adding MIN gives 1 to 5. Stored as a float, a roll of 2
		// becomes 3.0 and is set as the string "3.0".
		float randomRating = new Random().nextInt(MAX) + MIN;
		mReview.setRating(String.valueOf(randomRating)); 
		mReview.setText("review " + timestampStr);
		mReview.setAppId(context.getString(R.string.app_name));
		// Uses the third and fourth digits of the millisecond timestamp, so the value changes from
		// call to call.
		mReview.setForResourceId(timestampStr.substring(2, 4));
		mReview.setEmailCreatedBy("reviewer@mail.example");
		// Uses only the second digit of the timestamp.
		mReview.setCreatedBy(timestampStr.substring(1, 2));
		mReview.setResourceType(resourceType);
		return mReview;
	}

	public static boolean isValidString(String string) {
		return string != null && !string.isEmpty() && string.length()>0;
	}
}
