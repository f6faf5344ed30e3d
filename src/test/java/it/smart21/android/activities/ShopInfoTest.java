/*
 * Checks the shop screens against the local test server, which setUp starts for each test before
 * logging an account in. Tests create shops and contents through server calls, then drive
 * ShopInfoActivity, ShopMoreInfoActivity and ContentsListActivity with Robolectric. Robolectric
 * only records each started Intent, so the test builds the next activity from that intent itself.
 * Loading is asynchronous, so each assertion on loaded data first polls with
 * AppTestSupport.waitFor. After every test, tearDown deletes the uploads the test made.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import it.smart21.android.model.Content;

/** Job: a shop from a content's details, its more-info page and its contents, all of them with load more. */
@RunWith(RobolectricTestRunner.class)
public class ShopInfoTest {

	/**
	 * Runs before each test; the server is started before the log-in call that talks to it.
	 */
	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		AppTestSupport.logIn("mario", "mario123");
	}

	@After
	public void tearDown() {
		AppTestSupport.deleteUploads();
	}

	@Test
	public void theShopOfAContentShowsItsContentsAndLoadMoreListsThemAllPageByPage() throws Exception {
		// The shop is made through the shops/add endpoint; element 1 of the returned array is
		// parsed as the JSON body, and the first entry of its "items" array holds the new shop's
		// id.
		String shop = new JSONObject(AppTestSupport.call("/shops/add", "mario", "mario123", "name=Bottega+di+prova&lat=41.90&lon=12.50")[1])
				.getJSONArray("items").getJSONObject(0).getString("id");
		String first = null;
		// Thirteen contents go to the shop. That is one more than the 12 cells the grid fills, so
		// it must add its load-more cell. It is also three more than the list's first page of 10,
		// so scrolling must fetch the rest.
		for (int i = 1; i <= 13; i++) {
			String id = AppTestSupport.upload("mario", "mario123", "title", "Articolo " + i, "description", "In vendita in bottega.",
					"category", "/gootta/annunci/arredamento", "shop", shop);
			// Keeps only the first upload's id, which is the content whose details screen is
			// opened.
			first = first == null ? id : first;
		}
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails(first);
		TextView poiName = (TextView) details.findViewById(R.id.tvPoiName);
		assertEquals("Bottega di prova", poiName.getText().toString());
		// Tapping the shop name on a content's details must start ShopInfoActivity.
		poiName.performClick();
		Intent next = AppTestSupport.nextStartedActivity();
		assertEquals(ShopInfoActivity.class.getName(), next.getComponent().getClassName());

		// The recorded intent is built into a running activity here, since Robolectric does not
		// start it by itself.
		ShopInfoActivity info = Robolectric.buildActivity(ShopInfoActivity.class, next).setup().get();
		final GridView grid = (GridView) info.findViewById(R.id.gridview);
		assertTrue(AppTestSupport.waitFor(() -> grid.getAdapter() != null));
		assertEquals("Bottega di prova", ((TextView) info.findViewById(R.id.tv_shop_name)).getText().toString());
		// a full grid (12) and the load-more cell
		assertEquals(13, grid.getAdapter().getCount());
		// The load-more cell is a Content whose id is "loadMore", at index 12 right after the 12
		// contents; its picture is there at once, while the first content's picture is awaited
		// because it arrives asynchronously.
		assertEquals("loadMore", ((Content) grid.getAdapter().getItem(12)).getId());
		assertNotNull(((ImageView) grid.getAdapter().getView(12, null, grid).findViewById(R.id.iv_content)).getDrawable());
		ImageView noPicture = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_content);
		assertTrue(AppTestSupport.waitFor(() -> noPicture.getDrawable() != null));

		// The more-info link starts ShopMoreInfoActivity, which loads the shop again and must show
		// the same name.
		info.findViewById(R.id.tv_shop_more_info).performClick();
		Intent moreIntent = AppTestSupport.nextStartedActivity();
		ShopMoreInfoActivity more = Robolectric.buildActivity(ShopMoreInfoActivity.class, moreIntent).setup().get();
		final TextView moreName = (TextView) more.findViewById(R.id.tv_name);
		assertTrue(AppTestSupport.waitFor(() -> moreName.getText().toString().equals("Bottega di prova")));

		// Clicking the load-more cell (index 12) opens ContentsListActivity, whose first page
		// holds 10 of the 13 contents.
		shadowOf(grid).performItemClick(12);
		Intent listIntent = AppTestSupport.nextStartedActivity();
		assertEquals(ContentsListActivity.class.getName(), listIntent.getComponent().getClassName());
		ContentsListActivity list = Robolectric.buildActivity(ContentsListActivity.class, listIntent).setup().get();
		ListFragment fragment = (ListFragment) list.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(AppTestSupport.waitFor(() -> fragment.getListAdapter() != null));
		assertEquals(10, fragment.getListAdapter().getCount());
		// the user scrolls to the end of the list
		ListView listView = fragment.getListView();
		// Measuring and laying the list out at 480 by 800 pixels gives it rows; selecting the last
		// one before layout brings the list to its end, and the adapter must then grow to all 13.
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.setSelection(listView.getCount() - 1);
		listView.layout(0, 0, 480, 800);
		assertTrue(AppTestSupport.waitFor(() -> fragment.getListAdapter().getCount() == 13));
	}

	@Test
	public void aShopWithFewContentsHasNoLoadMoreAndItsCellsOpenTheDetails() {
		// openShop builds the activity for a shop id the server already holds; the test expects
		// none of its cells to be the load-more one.
		ShopInfoActivity info = openShop("shop_navigli");
		GridView grid = (GridView) info.findViewById(R.id.gridview);
		assertTrue(AppTestSupport.waitFor(() -> grid.getAdapter() != null));
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			assertTrue(!"loadMore".equals(((Content) grid.getAdapter().getItem(i)).getId()));
		}
		// A content cell opens the details screen with the Content passed as a serializable extra
		// under "Content", whose id must match the tapped item.
		shadowOf(grid).performItemClick(0);
		Intent next = AppTestSupport.nextStartedActivity();
		assertEquals(GoottaContentDetailsActivityCompat.class.getName(), next.getComponent().getClassName());
		assertEquals(((Content) grid.getAdapter().getItem(0)).getId(), ((Content) next.getSerializableExtra("Content")).getId());
	}

	@Test
	public void aShopLeftBeforeItShowedIsShownWhenTheUserComesBack() {
		// The controller is driven step by step instead of through setup(), so the activity can be
		// paused and stopped right after resuming, while its loading may still be running.
		ActivityController<ShopInfoActivity> controller = Robolectric.buildActivity(ShopInfoActivity.class,
				new Intent().putExtra("PoiId", "shop_navigli")).create().start().resume();
		// the user leaves at once (the home key) and comes back later
		controller.pause().stop();
		// settle lets pending work run while the screen is stopped; after restart the name and
		// grid must still appear and the loading-more spinner must be invisible.
		AppTestSupport.settle();
		controller.restart().start().resume();
		ShopInfoActivity info = controller.get();
		GridView grid = (GridView) info.findViewById(R.id.gridview);
		final TextView name = (TextView) info.findViewById(R.id.tv_shop_name);
		assertTrue(AppTestSupport.waitFor(() -> grid.getAdapter() != null && name.length() > 0));
		assertEquals("Ferramenta Navigli", name.getText().toString());
		assertEquals(View.INVISIBLE, info.findViewById(R.id.pb_loading_more).getVisibility());
	}

	@Test
	public void aShopWithoutContentsShowsTheEmptyTextAndAnUnknownShopIsReported() throws Exception {
		String shop = new JSONObject(AppTestSupport.call("/shops/add", "mario", "mario123", "name=Bottega+vuota&lat=41.90&lon=12.50")[1])
				.getJSONArray("items").getJSONObject(0).getString("id");
		// A shop with no contents shows the empty text, and the grid is never given an adapter.
		ShopInfoActivity info = openShop(shop);
		View empty = info.findViewById(R.id.tv_empty_list);
		assertTrue(AppTestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE));
		assertNull(((GridView) info.findViewById(R.id.gridview)).getAdapter());

		// Toasts are reset first, so the toast awaited below can only come from opening the
		// unknown shop id.
		ShadowToast.reset();
		openShop("shop_che_non_esiste");
		assertTrue(AppTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null));
	}

	@Test
	public void moreInfoLinksTheShopsPhoneAndWebsiteAndLeavesEmptyFieldsInert() {
		// The more-info screen is opened directly with the "PoiId" extra, without going through
		// the shop grid.
		ShopMoreInfoActivity more = Robolectric.buildActivity(ShopMoreInfoActivity.class,
				new Intent().putExtra("PoiId", "shop_piazza_duomo")).setup().get();
		final TextView phone = (TextView) more.findViewById(R.id.tv_phone);
		assertTrue(AppTestSupport.waitFor(() -> phone.length() > 0));
		phone.performClick();
		// Tapping the phone starts ACTION_DIAL with a tel: URI of the number as shown; tapping the
		// website opens the server's web page for the shop id.
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+39 02 1234567", dial.getData().toString());
		more.findViewById(R.id.tv_website).performClick();
		assertEquals("http://localhost/web/shop/shop_piazza_duomo",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// For this shop, tapping the website and e-mail fields must start no activity at all, so
		// the next started activity is null.
		more = Robolectric.buildActivity(ShopMoreInfoActivity.class, new Intent().putExtra("PoiId", "shop_brera")).setup().get();
		final TextView name = (TextView) more.findViewById(R.id.tv_name);
		assertTrue(AppTestSupport.waitFor(() -> name.length() > 0));
		more.findViewById(R.id.tv_website).performClick();
		more.findViewById(R.id.tv_email).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/**
	 * Opens ShopInfoActivity for a shop id passed as the "PoiId" extra, running the full
	 * create-start-resume setup.
	 */
	private static ShopInfoActivity openShop(String id) {
		return Robolectric.buildActivity(ShopInfoActivity.class, new Intent().putExtra("PoiId", id)).setup().get();
	}
}
