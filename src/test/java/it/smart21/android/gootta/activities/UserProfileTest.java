/*
 * A Robolectric test that goes from a username in the home list of MainActivity to that user's
 * profile. It then checks the profile against the server's own answers: the title, the points, the
 * review average and count, and the liked and created grids. It also checks which screens the
 * review buttons start. count and text are the helpers for the server listings and for the
 * TextView reads.
 */
package it.smart21.android.gootta.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.fragments.TabHomeFragment;
import it.smart21.android.sdk.reviews.activities.AddReviewActivity;
import it.smart21.android.sdk.reviews.activities.ListReviewsActivity;
import it.smart21.android.sdk.reviews.service.I_ReviewsService;

/** Job: another user's profile, opened from a username of the home list. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void aUsernameOfTheHomeListOpensThatUsersProfile() throws Exception {
		AppTestSupport.logIn("lucia", "lucia123");
		MainActivity main = AppTestSupport.startApp();
		// The home tab's list is polled until some row shows the username mario.
		final ListView list = AccountTestSupport.openTab(main, "TAB_HOME", TabHomeFragment.class).getListView();
		// A one-element array lets the anonymous Condition store the view it finds.
		final View[] mario = { null };
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				// each row as the list's adapter makes it when the user scrolls to it
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() && mario[0] == null; i++) {
					// getView with a null convertView builds a fresh row for each position.
					View row = list.getAdapter().getView(i, null, list);
					TextView name = (TextView) row.findViewById(R.id.created_by_username);
					if (name != null && "mario".equals(name.getText().toString())) {
						mario[0] = name;
					}
				}
				return mario[0] != null;
			}
		});
		assertNotNull("no content of mario in the home list", mario[0]);
		// Clicking the username starts the profile, which is then built from that very intent.
		mario[0].performClick();
		Intent next = AppTestSupport.nextStartedActivity();
		GoottaUserInfoActivity profile = Robolectric.buildActivity(GoottaUserInfoActivity.class, next).setup().get();
		AppTestSupport.settle();
		AppTestSupport.settle();

		assertEquals("mario", ((CollapsingToolbarLayout) profile.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
		// The expected points come from the message.paradise_point field of the first element of
		// the server's JSON array, and the screen prefixes them with "Punti: ".
		String points = new JSONArray(AppTestSupport.get(
				"http://script.service.example/gootta/paradise_point/get.php?for_resource_id=mario&app_id=Gootta"))
				.getJSONObject(0).getJSONObject("message").getString("paradise_point");
		assertEquals("Punti: " + points, text(profile, R.id.paradise_point));
		JSONObject average = new JSONArray(AppTestSupport.get(
				"http://script.reviews.example/ext/reviews/get_review_average.php?for_resource_id=mario&app_id=Gootta"))
				.getJSONObject(0).getJSONObject("message");
		// Average and count come from the first element's message object of the review-average
		// answer.
		assertEquals(average.getString("avg_rating"), text(profile, R.id.average));
		assertEquals(average.getString("count_rating"), text(profile, R.id.total_rating));
		assertEquals(count("likedby=mario"), ((GridView) profile.findViewById(R.id.gridviewLiked)).getAdapter().getCount());
		assertEquals(count("createdby=mario"), ((GridView) profile.findViewById(R.id.gridviewCreated)).getAdapter().getCount());

		ShadowActivity shadow = shadowOf(profile);
		profile.findViewById(R.id.get_review).performClick();
		// get_review starts the list with a plain start, while send_review starts the add form for
		// a result with REQUEST_ADD_REVIEW_ACTIVITY.
		assertEquals(ListReviewsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		profile.findViewById(R.id.send_review).performClick();
		ShadowActivity.IntentForResult review = shadow.getNextStartedActivityForResult();
		assertEquals(AddReviewActivity.class.getName(), review.intent.getComponent().getClassName());
		assertEquals(I_ReviewsService.REQUEST_ADD_REVIEW_ACTIVITY, review.requestCode);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.boxContacts).getVisibility());
		profile.findViewById(R.id.tvChat).performClick();
	}

	/**
	 * Counts the items on page 0 of the product listing, with a page size of 12, filtered by the
	 * given query, so the grids are compared with at most 12 items.
	 */
	private static int count(String query) throws Exception {
		return new JSONObject(AppTestSupport.get("http://localhost/api/products?page=0&pageSize=12&" + query))
				.getJSONArray("items").length();
	}

	private static String text(GoottaUserInfoActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}
}
