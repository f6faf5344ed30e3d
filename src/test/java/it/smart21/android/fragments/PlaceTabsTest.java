/*
 * Robolectric tests of the place tab and the shops tab. Before each test, setUp signs in a known
 * user and starts the main activity. Most expected values are fetched from the stub server's API
 * over HTTP and compared with what the tabs show, so the tests follow the server's data; the
 * opening hours are compared with a literal. The text helper reads a TextView's text by id.
 */
package it.smart21.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.GoogleMapsActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.R;
import it.smart21.android.model.Content;
import it.smart21.android.model.Shop;

/** Jobs: the place tab (TAB_POI, the shop named by poiId) and the shops tab (TAB_LIST_SHOP, the shops as contents). */
@RunWith(RobolectricTestRunner.class)
public class PlaceTabsTest {

	/**
	 * Created fresh in setUp for each test.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		AppTestSupport.logIn("mario", "mario123");
		main = AppTestSupport.startApp();
	}

	@Test
	public void thePlaceTabShowsThePoiAndOpensItsMapAndPhone() throws Exception {
		final View tab = AccountTestSupport.openTab(main, "TAB_POI", TabPoiFragment.class).getView();
		// The shop is fetched by the same poiId resource the app uses, taking the first entry of
		// the response's items array.
		JSONObject shop = new JSONObject(AppTestSupport.get("http://localhost/api/shops/" + main.getString(R.string.poiId)))
				.getJSONArray("items").getJSONObject(0);
		// The fields are filled after an asynchronous load, so the test waits for a non-empty
		// description before comparing any field.
		assertTrue(AppTestSupport.waitFor(() -> text(tab, R.id.tv_poi_description).length() > 0));
		assertEquals(shop.getString("description"), text(tab, R.id.tv_poi_description));
		assertEquals(shop.getString("formatted_address"), text(tab, R.id.tv_poi_formatted_address));
		assertEquals(shop.getString("email"), text(tab, R.id.tv_poi_email));
		assertEquals(shop.getString("website"), text(tab, R.id.tv_poi_website));
		assertEquals("Lun-Sab 9:00-19:30", text(tab, R.id.tv_poi_openinghours));

		tab.findViewById(R.id.iv_poi_map).performClick();
		// The map start is read from the application's shadow, not from main's.
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GoogleMapsActivity.class.getName(), map.getComponent().getClassName());
		// The map screen receives the shop as a serializable extra under the key Poi.
		assertEquals(main.getString(R.string.poiId), ((Shop) map.getSerializableExtra("Poi")).getId());
		tab.findViewById(R.id.tv_poi_phone).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The tel data is URI-decoded before the suffix check, since characters in the number such
		// as spaces may be encoded; endsWith allows for the scheme in front, and the raw string is
		// the failure message.
		assertTrue(dial.getDataString(), Uri.decode(dial.getDataString()).endsWith(shop.getString("phone")));
	}

	@Test
	public void theShopsTabListsTheShopsCategoryAndOpensOne() throws Exception {
		final ContentsListFragment tab = AccountTestSupport.openTab(main, "TAB_LIST_SHOP", ContentsListFragment.class);
		// A page size of 100 is requested so the test can compare against the whole category.
		JSONArray shops = new JSONObject(AppTestSupport.get("http://localhost/api/products?category=/gootta/negozi&page=0&pageSize=100"))
				.getJSONArray("items");
		assertTrue(AppTestSupport.waitFor(() -> tab.getListAdapter() != null && tab.getListAdapter().getCount() > 0));
		ListView list = tab.getListView();
		// Only content rows are counted. For example, an adapter count of 22 with one header and
		// one footer gives 20 rows.
		int rows = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
		// The tab shows at most one page. For example, 30 shops with a page size of 20 give 20
		// rows, and 5 shops give 5.
		assertEquals(Math.min(shops.length(), main.getResources().getInteger(R.integer.contentsList_page_size)), rows);
		// The first content row sits just after the header views.
		Content first = (Content) list.getAdapter().getItem(list.getHeaderViewsCount());
		assertEquals(shops.getJSONObject(0).getString("id"), first.getId());

		// Taps the first content row, with 0 as the row id.
		list.performItemClick(list.getAdapter().getView(list.getHeaderViewsCount(), null, list), list.getHeaderViewsCount(), 0);
		Intent details = AppTestSupport.nextStartedActivity();
		assertEquals(first.getId(), ((Content) details.getSerializableExtra("Content")).getId());
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
