/*
 * Robolectric tests for browsing contents by category, each starting from the stub server and a
 * ready device. openSearchFromHome reaches the search screen from the launcher through the home
 * tab's banner and bottom sheet. openSearch gets there through the splash, which loads the
 * categories. From the search screen, clickRow clicks a category row and returns the intent it
 * started, open builds that activity after checking its class, and contents waits for a
 * ContentsListActivity's adapter and reads its items. Two tests stop the stub server to check
 * failure handling and restart it in a finally block.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import it.smart21.android.AppTestSupport;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import it.smart21.android.gootta.activities.GoottaSearchActivity;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;
import it.smart21.android.gootta.fragments.BottomSheetHomeFragment;
import it.smart21.android.gootta.fragments.TabHomeFragment;
import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import stubserver.StubServer;

/** Job: browse by category from the home banner, with the slider of the latest contents. */
@RunWith(RobolectricTestRunner.class)
public class BrowseByCategoryTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void fromTheHomeBannerACategoryAndItsSubcategoryListTheirContents() {
		GoottaSearchActivity search = openSearchFromHome();
		ListFragment categories = (ListFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
		RecyclerView slider = (RecyclerView) search.findViewById(R.id.horizontal_recycler_view);
		// The slider's adapter is set only after the latest contents load, so the count is read
		// after waiting for it.
		assertTrue(AppTestSupport.waitFor(() -> slider.getAdapter() != null));
		// The stub server serves ten latest contents, all of which the slider must hold.
		assertEquals(10, slider.getAdapter().getItemCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.sliding_images).getVisibility());

		// The search list has one header row, so clickRow starts matching at index 1.
		CategoriesListActivity house = open(CategoriesListActivity.class, clickRow(categories.getListView(), "Home", 1));
		assertEquals("Home", house.getTitle().toString());
		ListView children = (ListView) house.findViewById(R.id.lvCategories);
		// "Tutto", then the children shown in search (not the wizard-only Gardening)
		assertEquals("[Tutto, Plumber, Electrician]", labels(children).toString());

		// The children list has no header rows, so matching starts at index 0.
		ContentsListActivity plumber = open(ContentsListActivity.class, clickRow(children, "Plumber", 0));
		assertEquals("Plumber", plumber.getTitle().toString());
		List<Content> contents = contents(plumber);
		assertTrue(titles(contents).contains("Riparazione perdite in 24 ore"));
		// Every listed content must sit exactly at the plumber category path, not merely under its
		// parent.
		for (Content c : contents) {
			assertEquals("/gootta/casa/idraulico", c.getCategory());
		}
	}

	@Test
	public void aSliderContentOpensItsDetails() {
		GoottaSearchActivity search = openSearch();
		RecyclerView slider = (RecyclerView) search.findViewById(R.id.horizontal_recycler_view);
		assertTrue(AppTestSupport.waitFor(() -> slider.getAdapter() != null));
		// The RecyclerView creates view holders only after measure and layout; 480 by 200 pixels
		// gives room for the first item.
		slider.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		slider.layout(0, 0, 480, 200);
		// Tapping the first slider item must start the details screen with a Content extra.
		slider.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent details = AppTestSupport.nextStartedActivity();
		assertEquals(GoottaContentDetailsActivityCompat.class.getName(), details.getComponent().getClassName());
		assertNotNull(details.getSerializableExtra("Content"));
	}

	@Test
	public void tuttoListsTheWholeParentAndAnEventCategoryOnlyEventsNotEnded() {
		GoottaSearchActivity search = openSearch();
		ListFragment categories = (ListFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
		CategoriesListActivity house = open(CategoriesListActivity.class, clickRow(categories.getListView(), "Home", 1));
		List<String> all = titles(contents(open(ContentsListActivity.class,
				clickRow((ListView) house.findViewById(R.id.lvCategories), "Tutto", 0))));
		// Tutto under Home must list contents from both the plumber and the electrician
		// subcategories.
		assertTrue(all.toString(), all.contains("Riparazione perdite in 24 ore") && all.contains("Impianti elettrici a norma"));

		CategoriesListActivity eventi = open(CategoriesListActivity.class, clickRow(categories.getListView(), "Events", 1));
		List<String> concerts = titles(contents(open(ContentsListActivity.class,
				clickRow((ListView) eventi.findViewById(R.id.lvCategories), "Concerts", 0))));
		// Concerts must keep an event that has not ended and leave out one that has.
		assertTrue(concerts.toString(), concerts.contains("Concerto jazz in Brera") && !concerts.contains("Concerto d'autunno"));
	}

	@Test
	public void withoutTheLatestContentsTheSliderIsHidden() {
		// The splash runs first so the categories are known, and the activity it starts is
		// consumed before the server stops.
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		AppTestSupport.nextStartedActivity();
		// With the server stopped, the latest contents cannot load, and the slider area must end
		// up GONE.
		StubServer.stop();
		try {
			GoottaSearchActivity search = Robolectric.buildActivity(GoottaSearchActivity.class).setup().get();
			View sliding = search.findViewById(R.id.sliding_images);
			assertTrue(AppTestSupport.waitFor(() -> sliding.getVisibility() == View.GONE));
		} finally {
			// Restarting in finally keeps the server running for later tests even when an
			// assertion fails.
			AppTestSupport.startServer();
		}
	}

	@Test
	public void aListThatCannotBeLoadedSaysSoAndLeavesNoLoadingOnScreen() {
		GoottaSearchActivity search = openSearch();
		ListFragment categories = (ListFragment) search.getSupportFragmentManager().findFragmentById(R.id.container);
		CategoriesListActivity house = open(CategoriesListActivity.class, clickRow(categories.getListView(), "Home", 1));
		// The click's intent is kept, but the list activity is built only after the server stops,
		// so its first load fails.
		Intent plumber = clickRow((ListView) house.findViewById(R.id.lvCategories), "Plumber", 0);
		// the connection drops before the list is opened
		StubServer.stop();
		try {
			// Clearing earlier toasts makes getLatestToast non-null only for a toast raised by
			// this failure.
			ShadowToast.reset();
			ContentsListActivity list = open(ContentsListActivity.class, plumber);
			assertTrue(AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null));
			// After the failure the loading dialog must be dismissed and the swipe refresh
			// stopped.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
		} finally {
			AppTestSupport.startServer();
		}
	}

	/** From the launcher: the home tab's banner opens the bottom sheet, whose search button opens the search screen. */
	private static GoottaSearchActivity openSearchFromHome() {
		MainActivity main = AppTestSupport.startApp();
		// Keeps the last TabHomeFragment among the activity's fragments; if none exists, found
		// stays null and the banner lookup below fails.
		TabHomeFragment found = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			found = f instanceof TabHomeFragment ? (TabHomeFragment) f : found;
		}
		final TabHomeFragment home = found;
		home.getView().findViewById(R.id.banner_content_list_box).performClick();
		// The banner click shows the bottom sheet as a child fragment; its result is not checked,
		// and a sheet still missing fails at the dialog lookup.
		AppTestSupport.waitFor(() -> !home.getChildFragmentManager().getFragments().isEmpty());
		BottomSheetHomeFragment sheet = (BottomSheetHomeFragment) home.getChildFragmentManager()
				.findFragmentByTag(BottomSheetHomeFragment.TAG);
		sheet.getDialog().findViewById(R.id.btn_search).performClick();
		return open(GoottaSearchActivity.class, AppTestSupport.nextStartedActivity());
	}

	/** The search screen once the categories are known (the splash loads them). */
	private static GoottaSearchActivity openSearch() {
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		AppTestSupport.nextStartedActivity();
		return Robolectric.buildActivity(GoottaSearchActivity.class).setup().get();
	}

	private static <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
		// Checking the class first turns a wrong route into an assertion naming both classes
		// instead of a failure while building the activity.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Clicks the row of the category with that label (after the list's headers) and returns what it starts. */
	private static Intent clickRow(ListView list, String label, int headers) {
		// Starts after the header rows, whose items are not Category objects; the row index is
		// passed as both position and id.
		for (int i = headers; i < list.getAdapter().getCount(); i++) {
			if (label.equals(((Category) list.getAdapter().getItem(i)).getLabel())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return AppTestSupport.nextStartedActivity();
			}
		}
		// Reached only when no row carries the label, failing the test.
		throw new AssertionError("no category " + label);
	}

	private static List<String> labels(ListView list) {
		List<String> out = new ArrayList<String>();
		// Starts at 0, so it works only on lists without header rows; a header would fail the cast
		// to Category.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(((Category) list.getAdapter().getItem(i)).getLabel());
		}
		return out;
	}

	private static List<Content> contents(ContentsListActivity activity) {
		ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		// The adapter is set once the contents arrive; a wait that ends without one fails here.
		assertTrue(AppTestSupport.waitFor(() -> list.getListAdapter() != null));
		List<Content> out = new ArrayList<Content>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			out.add((Content) list.getListAdapter().getItem(i));
		}
		return out;
	}

	private static List<String> titles(List<Content> contents) {
		List<String> out = new ArrayList<String>();
		for (Content c : contents) {
			out.add(c.getTitle());
		}
		return out;
	}
}
