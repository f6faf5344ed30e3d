/*
 * Tests the parking-availability job against the test server. Helpers upload parking contents
 * carrying a parking_availability property, open their details through JobScreens, and read the
 * free places back from the server's product JSON. The main test goes from the details menu item
 * to ParkingAvailabilityActivity, saves a new value, hands the result back to the details screen
 * by hand and waits for the reloaded text. Other tests check the no-places text for values that
 * are not positive, and that only the content's creator sees the menu item, with mario logged in
 * by setUp.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import it.smart21.android.utils.FUtils;

/** Job: the creator of a parking content updates its free places from the details screen. */
@RunWith(RobolectricTestRunner.class)
public class ParkingAvailabilityTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		AppTestSupport.logIn("mario", "mario123");
	}

	@After
	public void tearDown() {
		// Uploaded contents are removed so each test starts from the server's initial contents.
		AppTestSupport.deleteUploads();
	}

	@Test
	public void theCreatorSavesNewFreePlacesAndTheDetailsShowThemFromTheServer() throws Exception {
		// The description carries one link in [[url|label]] form, which the details screen shows
		// as a single child of boxLinks.
		String id = newParking("mario", "mario123", "3", "Parcheggio in cortile. [[http://localhost/web/terms|Regolamento]]");
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails(id);
		RelativeLayout links = (RelativeLayout) details.findViewById(R.id.boxLinks);
		assertEquals(1, links.getChildCount());
		TextView places = (TextView) details.findViewById(R.id.tvParkingAvailability);
		// The expected text is the parking_availability_tv format string filled with 3.
		assertEquals(details.getString(R.string.parking_availability_tv, 3), places.getText().toString());
		assertTrue(menuItemVisible(details, R.id.actionbar_parking));

		// clickMenuItem returns true only when the item was handled.
		assertTrue(shadowOf(details).clickMenuItem(R.id.actionbar_parking));
		ShadowActivity.IntentForResult forResult = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(FUtils.PARKING_AVAILABILITY_REQUEST, forResult.requestCode);
		ParkingAvailabilityActivity parking = Robolectric.buildActivity(ParkingAvailabilityActivity.class, forResult.intent)
				.setup().get();
		EditText field = (EditText) parking.findViewById(R.id.parking_availability_et);
		assertEquals("3", field.getText().toString());
		field.setText("7");
		parking.findViewById(R.id.parking_save_btn).performClick();
		// Saving closes the screen at once, so the server update is checked separately below.
		assertTrue(parking.isFinishing());

		// The save reaches the server asynchronously, so this polls until the stored value is "7".
		assertTrue(AppTestSupport.waitFor(() -> "7".equals(freePlaces(id))));
		// Robolectric does not route the child's result back on its own, so the result code and
		// data are passed to the details screen here.
		shadowOf(details).receiveResult(forResult.intent, shadowOf(parking).getResultCode(), shadowOf(parking).getResultIntent());
		assertTrue(AppTestSupport.waitFor(() -> places.getText().toString().equals(details.getString(R.string.parking_availability_tv, 7))));
		// the reloaded details show the description's link once
		assertEquals(1, links.getChildCount());
		assertEquals("Regolamento", ((TextView) links.getChildAt(0)).getText().toString());
	}

	@Test
	public void placesThatAreNotAPositiveNumberShowNoFreePlaces() {
		// Both a freshly uploaded content with "0" places and the existing content c14 must show
		// the box with the no-availability text.
		for (String id : new String[] { newParking("mario", "mario123", "0"), "c14" /* "Pochi posti liberi" */ }) {
			GoottaContentDetailsActivityCompat details = JobScreens.openDetails(id);
			assertEquals(View.VISIBLE, details.findViewById(R.id.boxParkingAvailability).getVisibility());
			assertEquals(details.getString(R.string.no_parking_availability_tv),
					((TextView) details.findViewById(R.id.tvParkingAvailability)).getText().toString());
		}
	}

	@Test
	public void onlyTheCreatorOfAParkingContentGetsTheMenuItem() {
		// The content belongs to lucia while mario is logged in, so the item stays hidden.
		assertFalse(menuItemVisible(JobScreens.openDetails(newParking("lucia", "lucia123", "2")), R.id.actionbar_parking));
		assertFalse(menuItemVisible(JobScreens.openDetails("c9"), R.id.actionbar_parking)); // mario's, not parking
		// For a content that is not a parking one, the whole availability box is gone, not only
		// its text.
		assertEquals(View.GONE, JobScreens.openDetails("c9").findViewById(R.id.boxParkingAvailability).getVisibility());
	}

	/**
	 * Uploads with a plain description that has no links.
	 */
	private static String newParking(String user, String password, String places) {
		return newParking(user, password, places, "Parcheggio in cortile.");
	}

	/**
	 * Arguments after the credentials are name/value pairs for the upload. places becomes the
	 * single value of the parking_availability property, and the returned string is the new
	 * content id.
	 */
	private static String newParking(String user, String password, String places, String description) {
		return AppTestSupport.upload(user, password, "title", "Parcheggio di prova", "description", description,
				"category", "/gootta/parcheggi", "lat", "45.46", "lon", "9.19", "properties",
				"{\"parking_availability\":{\"displayName\":\"Posti\",\"values\":[\"" + places + "\"]}}");
	}

	private static String freePlaces(String id) {
		try {
			// Follows items[0].properties.parking_availability.values[0] in the product JSON. A
			// JSONException becomes an AssertionError, so the method can be called from a lambda
			// passed to waitFor.
			return new JSONObject(AppTestSupport.get("/products/" + id)).getJSONArray("items").getJSONObject(0).getJSONObject("properties").getJSONObject("parking_availability")
					.getJSONArray("values").getString(0);
		} catch (org.json.JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean menuItemVisible(Activity details, int id) {
		// Reads visibility from the toolbar's menu, where the details screen puts its items.
		return ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
	}
}
