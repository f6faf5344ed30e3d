/*
 * Tests the search screen against the test server. A search is text typed into etSearchText plus a
 * press of btnSearch, and results are read from the list fragment in searchResultsContainer once
 * its adapter is set. The first test reaches search from MainActivity's menu and switches between
 * contents, users and shops. The second reaches it through the splash and categories screens, then
 * checks the empty views and that blank text starts no search.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import it.smart21.android.AppTestSupport;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaSearchActivity;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;
import it.smart21.android.model.Content;
import it.smart21.android.model.Shop;
import it.smart21.android.model.User;

/** Job: search by text from the search menu item: contents, users and shops; no match shows the empty state. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void theSearchItemFindsContentsThenUsersThenShopsMatchingTheText() {
		MainActivity main = AppTestSupport.startApp();
		assertTrue(shadowOf(main).clickMenuItem(R.id.actionbar_search));
		// The menu item starts SearchActivity through an intent, which is built here into a
		// running activity.
		SearchActivity search = open(AppTestSupport.nextStartedActivity());

		// No kind has been chosen yet, so contents are searched.
		type(search, "idraulico");
		List<String> contents = new ArrayList<String>();
		for (Object c : results(search)) {
			contents.add(((Content) c).getTitle());
		}
		// The list goes into the failure message so the titles found are visible when the check
		// fails.
		assertTrue(contents.toString(), contents.contains("Cerco idraulico") && contents.contains("Riparazione perdite in 24 ore")
				&& !contents.contains("Divano tre posti"));

		type(search, "rossi");
		((RadioButton) search.findViewById(R.id.rbSearchUsers)).setChecked(true);
		List<String> users = new ArrayList<String>();
		for (Object u : results(search)) {
			users.add(((User) u).getUsername());
		}
		assertTrue(users.toString(), users.contains("mario") && !users.contains("lucia"));

		type(search, "navigli");
		((RadioButton) search.findViewById(R.id.rbSearchShops)).setChecked(true);
		List<Object> shops = results(search);
		// Exactly one shop is expected to match "navigli".
		assertEquals(1, shops.size());
		assertEquals("Ferramenta Navigli", ((Shop) shops.get(0)).getName());
	}

	@Test
	public void noMatchShowsTheEmptyStateForEachKindAndAnEmptyTextSearchesNothing() {
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		// The splash's next started activity is taken and dropped, and search is reached through
		// the categories screen instead.
		AppTestSupport.nextStartedActivity();
		GoottaSearchActivity categories = Robolectric.buildActivity(GoottaSearchActivity.class).setup().get();
		categories.findViewById(R.id.box_search).performClick();
		SearchActivity search = open(AppTestSupport.nextStartedActivity());

		type(search, "   ");
		// Whitespace-only text adds no results fragment at all.
		assertEquals(null, search.getSupportFragmentManager().findFragmentById(R.id.searchResultsContainer));

		for (int kind : new int[] { R.id.rbSearchContents, R.id.rbSearchUsers, R.id.rbSearchShops }) {
			((RadioButton) search.findViewById(kind)).setChecked(true);
			type(search, "zanzibar");
			final View empty = search.getSupportFragmentManager().findFragmentById(R.id.searchResultsContainer).getView()
					.findViewById(R.id.empty_view);
			// The empty view shows only once the search has come back, so it is polled for.
			assertTrue(AppTestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE));
		}
	}

	private static SearchActivity open(Intent intent) {
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	private static void type(SearchActivity search, String text) {
		((EditText) search.findViewById(R.id.etSearchText)).setText(text);
		search.findViewById(R.id.btnSearch).performClick();
	}

	/** What the results list shows, once loaded. */
	private static List<Object> results(SearchActivity search) {
		// The fragment must already be in place, but its adapter is set only once results load, so
		// the adapter is polled for before reading.
		final ListFragment list = (ListFragment) search.getSupportFragmentManager().findFragmentById(R.id.searchResultsContainer);
		assertTrue(AppTestSupport.waitFor(() -> list.getListAdapter() != null));
		List<Object> out = new ArrayList<Object>();
		ListAdapter adapter = list.getListAdapter();
		// Copies the adapter's items in list order.
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(adapter.getItem(i));
		}
		return out;
	}
}
