/*
 * Robolectric tests for the profile tab of MainActivity, found under the tag TAB_MENU_APPLICATION,
 * checked against what the local server returns. Logged in, the tab shows the user card, the
 * points read from the points service, and two grids whose sizes must match server queries for the
 * user's liked and created contents. Logged out, a card opens the access screen. Two tests make a
 * fresh user through AccountTestSupport: one likes a full page to get the load-more cell, and the
 * other removes its only like from the details screen and hands the result back so the grid
 * empties. filled and waitForText wait for the asynchronous loads before a view is read.
 */
package it.smart21.android.gootta.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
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
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.ContentsListActivity;
import it.smart21.android.activities.InfoApplicationActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import it.smart21.android.loaders.ContentsLikedToLoaderParams;
import it.smart21.android.model.Content;

/** Job: the profile tab of MainActivity (TAB_MENU_APPLICATION), logged in and logged out. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void theTabShowsTheUserCardPointsAndGrids() throws Exception {
		AppTestSupport.logIn("mario", "mario123");
		MainActivity main = AppTestSupport.startApp();
		View tab = AccountTestSupport.openTab(main, "TAB_MENU_APPLICATION", TabProfileMenuFragment.class).getView();

		assertEquals(View.VISIBLE, tab.findViewById(R.id.cardview_user_logged).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.cardview_user_not_logged).getVisibility());
		// The expected points come from the "message" object of the first element of the service's
		// JSON array, so the test follows whatever the server holds.
		String points = new JSONArray(AppTestSupport.get(
				"http://script.service.example/gootta/paradise_point/get.php?for_resource_id=mario&app_id=Gootta"))
				.getJSONObject(0).getJSONObject("message").getString("paradise_point");
		waitForText(tab, R.id.paradise_point, "Punti: " + points);
		assertEquals("mario", text(tab, R.id.tv_user));
		assertEquals("Mario Rossi", text(tab, R.id.fullname));
		assertEquals("mario.rossi@mail.example", text(tab, R.id.email));
		// count reads at most 12 items, so these checks hold only while mario has no more than 12
		// liked or created contents.
		assertEquals(count("likedby=mario"), filled(tab, R.id.gridviewLiked).getAdapter().getCount());
		assertEquals(count("createdby=mario"), filled(tab, R.id.gridviewCreated).getAdapter().getCount());
	}

	@Test
	public void loggedOutTheCardOpensTheAccessScreen() {
		MainActivity main = AppTestSupport.startApp();
		View tab = AccountTestSupport.openTab(main, "TAB_MENU_APPLICATION", TabProfileMenuFragment.class).getView();

		assertEquals(View.GONE, tab.findViewById(R.id.cardview_user_logged).getVisibility());
		View card = tab.findViewById(R.id.cardview_user_not_logged);
		assertEquals(View.VISIBLE, card.getVisibility());
		card.performClick();
		assertEquals(AccessAppActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aFullPageOfLikesEndsWithLoadMoreAndTheMenuOpensTheInfo() throws Exception {
		String user = AccountTestSupport.newUser("likes");
		// The grid's page size comes from the contentsGrid_size resource, so the test likes
		// exactly one full page.
		int pageSize = org.robolectric.RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.contentsGrid_size);
		JSONArray contents = new JSONObject(AppTestSupport.get("http://localhost/api/products?page=0&pageSize=" + pageSize))
				.getJSONArray("items");
		// Likes a different content from the first feed page each time, which needs the feed to
		// hold at least pageSize contents.
		for (int i = 0; i < pageSize; i++) {
			AppTestSupport.call("/likes/like", user, user, "class=Product&id=" + contents.getJSONObject(i).getString("id"));
		}
		MainActivity main = AppTestSupport.startApp();
		View tab = AccountTestSupport.openTab(main, "TAB_MENU_APPLICATION", TabProfileMenuFragment.class).getView();
		GridView liked = filled(tab, R.id.gridviewLiked);
		ShadowActivity shadow = shadowOf(main);

		// A full page adds one cell after the contents, at position pageSize: with a page size of
		// 6 there are 7 cells, and position 6 is the extra one.
		assertEquals(pageSize + 1, liked.getAdapter().getCount());
		// The first cell opens the details of that same content, passed as the "Content" extra.
		liked.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult details = shadow.getNextStartedActivityForResult();
		assertEquals(GoottaContentDetailsActivityCompat.class.getName(), details.intent.getComponent().getClassName());
		assertEquals(((Content) liked.getAdapter().getItem(0)).getId(), ((Content) details.intent.getSerializableExtra("Content")).getId());
		// The extra cell opens the full list with liked-contents loader params instead of a
		// details screen.
		liked.performItemClick(null, pageSize, 0);
		ShadowActivity.IntentForResult more = shadow.getNextStartedActivityForResult();
		assertEquals(ContentsListActivity.class.getName(), more.intent.getComponent().getClassName());
		assertTrue(more.intent.getSerializableExtra("LoaderParams") instanceof ContentsLikedToLoaderParams);
		// The new user created nothing, so the created grid is empty and its empty label shows.
		assertEquals(0, filled(tab, R.id.gridviewCreated).getAdapter().getCount());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_empty_list_created).getVisibility());

		shadow.clickMenuItem(R.id.action_info);
		assertEquals(InfoApplicationActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unlikingTheOnlyLikedContentEmptiesTheGrid() throws Exception {
		final String user = AccountTestSupport.newUser("unlike");
		String id = new JSONObject(AppTestSupport.get("http://localhost/api/products?page=0&pageSize=1"))
				.getJSONArray("items").getJSONObject(0).getString("id");
		AppTestSupport.call("/likes/like", user, user, "class=Product&id=" + id);
		MainActivity main = AppTestSupport.startApp();
		View tab = AccountTestSupport.openTab(main, "TAB_MENU_APPLICATION", TabProfileMenuFragment.class).getView();
		final GridView liked = filled(tab, R.id.gridviewLiked);
		assertEquals(1, liked.getAdapter().getCount());

		// the details of the liked content: "unlike", then back
		liked.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
		// The details activity is built from the intent the grid started, because Robolectric only
		// records that intent.
		GoottaContentDetailsActivityCompat d = Robolectric.buildActivity(GoottaContentDetailsActivityCompat.class,
				details.intent).setup().get();
		d.findViewById(R.id.tvBtnLike).performClick();
		// The button takes the like off on the server; the wait polls the server, and it wraps
		// query errors as assertion failures because holds cannot throw checked exceptions.
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				try {
					return count("likedby=" + user) == 0;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}));
		// Home finishes the details screen, and its result code is handed to MainActivity for the
		// recorded request, after which the grid should reload empty.
		shadowOf(d).clickMenuItem(android.R.id.home);
		shadowOf(main).receiveResult(details.intent, shadowOf(d).getResultCode(), null);

		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return liked.getAdapter().getCount() == 0;
			}
		}));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.tv_empty_list_liked).getVisibility());
	}

	private static int count(String query) throws Exception {
		// Counts the items on a first page of up to 12 that match the extra query, e.g.
		// likedby=mario.
		return new JSONObject(AppTestSupport.get("http://localhost/api/products?page=0&pageSize=12&" + query))
				.getJSONArray("items").length();
	}

	private static GridView filled(View tab, int id) {
		// Waits only for an adapter, not for items, and returns the grid even if the wait gives
		// up.
		final GridView grid = (GridView) tab.findViewById(id);
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return grid.getAdapter() != null;
			}
		});
		return grid;
	}

	private static void waitForText(final View tab, final int id, String expected) {
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				// Waits for text starting with "Punti" before comparing all of it; if the wait
				// gives up, the assertion fails and shows the text.
				return text(tab, id).startsWith("Punti");
			}
		});
		assertEquals(expected, text(tab, id));
	}

	private static String text(View tab, int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}
}
