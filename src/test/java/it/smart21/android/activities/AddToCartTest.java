/*
 * Robolectric tests for the buy button on a content's details screen. Each test opens a content
 * through JobScreens, checks whether its buy box shows, and inspects what the buy button starts.
 * With a user signed in, that is AddToCartActivity, whose WebView loads the add_to_cart page with
 * the content's id, properties and the user's basic auth in the query. With no user, it is the
 * sign-in screen. Contents created through upload are deleted in tearDown.
 */
package it.smart21.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import it.smart21.android.AppTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.R;
import it.smart21.android.gootta.activities.GoottaContentDetailsActivityCompat;
import it.smart21.android.utils.FUtils;

/** Job: buy a content: its buy button opens the add-to-cart page with the content's data. */
@RunWith(RobolectricTestRunner.class)
public class AddToCartTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@After
	public void tearDown() {
		// Deletes contents the tests uploaded, so later tests see only the server's fixed data.
		AppTestSupport.deleteUploads();
	}

	@Test
	public void theBuyButtonOpensTheCartPageWithTheContentInIt() throws Exception {
		AppTestSupport.logIn("mario", "mario123");
		// Content c2 on the stub server has a price and a positive quantity, so its buy box must
		// be visible.
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails("c2");
		assertEquals(View.VISIBLE, details.findViewById(R.id.boxBuy).getVisibility());

		details.findViewById(R.id.btnBuy).performClick();
		Intent next = AppTestSupport.nextStartedActivity();
		assertEquals(AddToCartActivity.class.getName(), next.getComponent().getClassName());
		AddToCartActivity cart = Robolectric.buildActivity(AddToCartActivity.class, next).setup().get();

		// The WebView's last loaded URL is where the cart activity sent it; its query carries the
		// content's data.
		String url = shadowOf((WebView) cart.findViewById(R.id.webView)).getLastLoadedUrl();
		Uri page = Uri.parse(url);
		assertEquals("/web/add_to_cart", page.getPath());
		assertEquals("c2", page.getQueryParameter("productId"));
		// available is the quantity property, 5 for c2; personalCod and title come from the same
		// content.
		assertEquals("5", page.getQueryParameter("available"));
		assertEquals("EF-1201", page.getQueryParameter("personalCod"));
		assertEquals("Riparazione perdite in 24 ore", page.getQueryParameter("title"));
		// Opening the cart page must also set the state FUtils.isCartUpdated reports.
		assertTrue(FUtils.isCartUpdated(cart));
		// the page the WebView shows
		String html = AppTestSupport.get(url);
		// Fetching the same URL from the stub server checks that the page lists the signed-in
		// user's cart with the content and its price.
		assertTrue(html, html.contains("Carrello di Mario Rossi") && html.contains("Riparazione perdite in 24 ore - 60 EUR"));
	}

	@Test
	public void aUserNotSignedInIsSentToSignInFirst() {
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails("c2");
		details.findViewById(R.id.btnBuy).performClick();
		// Without a signed-in user the click starts AccessAppActivity for a result instead of the
		// cart.
		assertEquals(AccessAppActivity.class.getName(),
				shadowOf(details).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The application-level queue must hold that same single start, and the null after it
		// rules out a second activity such as the cart.
		assertEquals(AccessAppActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theBuyBoxNeedsAPriceAndAQuantityAboveZero() {
		AppTestSupport.logIn("mario", "mario123");
		// A quantity of "0" hides the box even with a price; an empty price hides it even with
		// quantity "4".
		assertEquals(View.GONE, JobScreens.openDetails(upload("10", "0")).findViewById(R.id.boxBuy).getVisibility());
		assertEquals(View.GONE, JobScreens.openDetails(upload("", "4")).findViewById(R.id.boxBuy).getVisibility());
		assertEquals(View.GONE, JobScreens.openDetails("c9").findViewById(R.id.boxBuy).getVisibility()); // no quantity
	}

	@Test
	public void theCartLinkEncodesItsValuesAndSendsMissingPropertiesEmpty() {
		AppTestSupport.logIn("mario", "mario123");
		String id = upload("3", "2");
		GoottaContentDetailsActivityCompat details = JobScreens.openDetails(id);
		details.findViewById(R.id.btnBuy).performClick();
		String url = AppTestSupport.nextStartedActivity().getStringExtra("Url");
		// "Sale & Pepe" must appear form-encoded as Sale+%26+Pepe, and personalCod and orderable,
		// absent from the upload, must be sent empty just before price.
		assertTrue(url, url.contains("&title=Sale+%26+Pepe") && url.contains("&personalCod=&orderable=&price="));
		// basicAuth in the link must equal the signed-in user's credentials as FUtils returns
		// them.
		assertEquals(Uri.parse(url).getQueryParameter("basicAuth"), FUtils.getUserLogged(details).getBasicAuth());
	}

	private static String upload(String price, String quantity) {
		// Uploads a content as the test user with the given price and an available property
		// holding the single value quantity, returning what AppTestSupport.upload returns, used as
		// the content id.
		return AppTestSupport.upload("mario", "mario123", "title", "Sale & Pepe", "description", "Barattolo da 100 g.", "category",
				"/gootta/annunci/arredamento", "lat", "45.46", "lon", "9.19", "price", price, "properties",
				"{\"available\":{\"displayName\":\"Disponibile\",\"values\":[\"" + quantity + "\"]}}");
	}
}
