/*
 * Robolectric tests drive the home tab of MainActivity against the local server, with the device
 * placed in Milan and no user logged in. startInMilan finds the TabHomeFragment, stores its
 * ListView in list and gives it a fixed 480x800 layout, so each test must call it before any
 * helper. rows counts adapter items minus footers, and the waits poll it while pages arrive. The
 * tests cover a first page of ten, the next page on scroll, swipe refresh, row rendering, view
 * reuse and asking again for a page after a network failure.
 */
package it.smart21.android.gootta.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.model.Content;
import it.smart21.android.utils.FUtils;
import stubserver.StubServer;

/** The home list: first page, the next page on scrolling to the end, swipe refresh, and what a row shows. */
@RunWith(RobolectricTestRunner.class)
public class BrowseHomeTest {

	/**
	 * Set by startInMilan and read by every helper below.
	 */
	private ListView list;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		// With no logged-in user, each test loads the home feed logged out.
		FUtils.setLoggedUser(null, RuntimeEnvironment.getApplication());
	}

	/** The device has a fix in Piazza del Duomo; the app is started from its launcher. */
	private MainActivity startInMilan() {
		AppTestSupport.locatedInMilan();
		MainActivity main = AppTestSupport.startApp();
		TabHomeFragment home = null;
		// The loop keeps the last TabHomeFragment found, and the assertion fails the test when
		// there is none.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof TabHomeFragment) {
				home = (TabHomeFragment) f;
			}
		}
		assertNotNull(home);
		list = home.getListView();
		// A fixed 480x800 size gives the list real bounds, which scrollToEnd relies on when it
		// lays the list out again after moving the selection.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return main;
	}

	private int rows() {
		// Footer views are counted by the adapter but are not contents, so they are subtracted;
		// with no adapter yet the count is 0. Example: 10 contents plus one footer gives getCount
		// 11 and rows 10.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private boolean waitForRows(final int n) {
		// Returns whether exactly n rows were shown before the wait gave up; more rows than n also
		// count as a miss.
		return AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return rows() == n;
			}
		});
	}

	/** Scrolls to the end of the list, as a user's fling does. */
	private void scrollToEnd() {
		// Selecting the last adapter position, footers included, and laying the list out again
		// moves it to its end as a scroll would, and the tests expect this to load the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		list.layout(0, 0, 480, 800);
	}

	/** The row of the content with that title, as the list shows it. */
	private View row(final String title) {
		return row(title, null);
	}

	/** The row of the content with that title, drawn in the row view the list reuses (null: a new one). */
	private View row(final String title, View reused) {
		// A one-element array lets the anonymous condition hand back the position it found.
		final int[] at = { -1 };
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				// Each poll searches the rows loaded so far; if the title is missing it scrolls to
				// load another page and tries again. If the title never appears, the wait gives up
				// with at[0] still -1.
				for (int i = 0; i < rows(); i++) {
					if (title.equals(((Content) list.getAdapter().getItem(i)).getTitle())) {
						at[0] = i;
						return true;
					}
				}
				scrollToEnd();
				return false;
			}
		});
		// Passing a reused view makes the adapter bind the content into an existing row, so
		// anything the previous content left in it would show.
		return list.getAdapter().getView(at[0], reused, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The number of contents of the home feed on the server. */
	private static int timelineOnServer() throws Exception {
		// Asks for the feed as one page of up to 1000 items to learn its full length.
		return new JSONObject(AppTestSupport.get("/products?&page=0&pageSize=1000"))
				.getJSONArray("items").length();
	}

	@Test
	public void firstPageNextPageOnScrollAndSwipeRefresh() throws Exception {
		MainActivity main = startInMilan();
		// The total caps the second page: a feed of 14 contents gives min(14, 20) = 14 rows after
		// the scroll.
		int total = timelineOnServer();
		assertTrue(waitForRows(10));

		scrollToEnd();
		assertTrue(waitForRows(Math.min(total, 20)));

		// The upload comes after the first load, so it can only reach the list through the
		// refresh.
		AppTestSupport.upload("lucia", "lucia123", "title", "Sedia a dondolo", "description", "Usata", "category",
				"/gootta/annunci/arredamento", "lat", "45.47", "lon", "9.19");
		// The refresh reloads from the first page: the list returns to 10 rows with the new upload
		// first.
		JobScreens.swipeDown((SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout));
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return rows() == 10 && "Sedia a dondolo".equals(((Content) list.getAdapter().getItem(0)).getTitle());
			}
		}));
	}

	@Test
	public void rowsShowPricesDistancesDatesAndRequests() {
		startInMilan();
		waitForRows(10);

		// A deal has a start and an end price, the start one struck through; its shop is at the
		// device's spot, so its distance is 0 m, and the sponsor line is shown.
		View deal = row("Riparazione perdite in 24 ore");
		assertEquals("mario", text(deal, R.id.created_by_username));
		assertEquals("2 days ago", text(deal, R.id.creation_date));
		assertEquals("\u20AC 80.00", text(deal, R.id.tv_start_price));
		assertTrue((((TextView) deal.findViewById(R.id.tv_start_price)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("\u20AC 60.00", text(deal, R.id.tv_end_price));
		assertEquals("Bottega in Piazza - 0 m", text(deal, R.id.tv_shop_distance));
		assertEquals(View.VISIBLE, deal.findViewById(R.id.tv_sponsored_by).getVisibility());

		// An ad has a single price, so the start price is hidden; with no shop city, the
		// placeholder string is joined to the distance.
		View ad = row("Divano tre posti");
		assertEquals(View.GONE, ad.findViewById(R.id.tv_start_price).getVisibility());
		assertEquals("\u20AC 150.00", text(ad, R.id.tv_end_price));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shop_city_not_present) + " - 1.9 km",
				text(ad, R.id.tv_shop_distance));
		assertEquals(View.GONE, ad.findViewById(R.id.tv_sponsored_by).getVisibility());

		// A request shows its description after a tag and with a trailing space, and shows no
		// price.
		View request = row("Cerco idraulico");
		assertEquals("#Richiesta Perdita sotto il lavello della cucina, cerco qualcuno per oggi pomeriggio ",
				text(request, R.id.tv_description));
		assertEquals(View.GONE, request.findViewById(R.id.tv_end_price).getVisibility());
		assertEquals("2 hours ago", text(request, R.id.creation_date));
	}

	@Test
	public void aRowWithoutDescriptionShowsNoneInAReusedRowView() {
		// Uploaded before the app starts so it is in the first feed; the finally block deletes it
		// so later tests see the usual feed.
		AppTestSupport.upload("lucia", "lucia123", "title", "Lampada da tavolo", "description", "", "category",
				"/gootta/annunci/arredamento", "lat", "45.47", "lon", "9.19");
		try {
			startInMilan();
			waitForRows(10);
			// The request row has its description filled in; drawing the content with an empty
			// description into that same view must clear it.
			View reused = row("Cerco idraulico");
			assertEquals("", text(row("Lampada da tavolo", reused), R.id.tv_description));
		} finally {
			AppTestSupport.deleteUploads();
		}
	}

	@Test
	public void aFailedNextPageIsAskedAgainOnTheNextScroll() {
		startInMilan();
		waitForRows(10);
		// With the server stopped, the next-page request fails.
		StubServer.stop();
		try {
			scrollToEnd();
			assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
				public boolean holds() {
					return ShadowToast.getLatestToast() != null;
				}
			}));
			// The failure is reported by a toast, and the ten loaded rows stay.
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_io_exception),
					ShadowToast.getTextOfLatestToast());
			assertEquals(10, rows());
		} finally {
			// Restarting in finally keeps the server up for what follows, even when an assertion
			// above failed.
			AppTestSupport.startServer();
		}
		// A second scroll loads more rows, so the failed page was not taken as loaded.
		scrollToEnd();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			public boolean holds() {
				return rows() > 10;
			}
		}));
	}
}
