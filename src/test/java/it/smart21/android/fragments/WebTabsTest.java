/*
 * Robolectric tests of the main activity's web tabs, run against the stub server. The tests do not
 * rely on the WebView running the page. They fetch a page's HTML from the server, find a link or
 * script call in it with a regex, and call the app's WebViewClient or JavaScript bridge directly.
 * They cover the cart URL carrying the user's credentials, the cart script's hand-off to a profile
 * completion screen, and routing of content, mail, phone and plain links. They also cover back-key
 * handling against the WebView history, and the signed-out tabs leading to sign-in. The last test
 * walks the sign-in chain screen by screen, passing each result back by hand until the tabs switch
 * to their signed-in fragments.
 */
package it.smart21.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.AccessAppActivity;
import it.smart21.android.activities.CartUserProfileNotCompleteActivity;
import it.smart21.android.activities.ContentDetailsActivity;
import it.smart21.android.activities.LoginUserActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.activities.GoottaAccessAppDoneActivity;
import it.smart21.android.model.Content;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

/** Jobs: the web tabs of MainActivity: the cart (TAB_CART), the web-url page (TAB_WEBURL), and the sign-in the tabs ask for when logged out. */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {

	/**
	 * Each test starts with the server running; each test decides for itself whether a user is
	 * signed in.
	 */
	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void theCartTabShowsTheUsersCart() throws Exception {
		AppTestSupport.logIn("mario", "mario123");
		MainActivity main = AppTestSupport.startApp();
		CartFragment cart = AccountTestSupport.openTab(main, "TAB_CART", CartFragment.class);
		// The URL the cart tab asked the WebView to load, as recorded by the shadow.
		String url = shadowOf((WebView) cart.getView().findViewById(R.id.webView)).getLastLoadedUrl();
		Uri page = Uri.parse(url);
		assertEquals("/web/cart", page.getPath());
		assertEquals("mario", page.getQueryParameter("username"));
		// The credentials travel in the query string: the username and the signed-in user's
		// basic-auth value.
		assertEquals(FUtils.getUserLogged(main).getBasicAuth(), page.getQueryParameter("basicAuth"));
		// Fetching the same URL from the server checks that it serves that user's cart page.
		assertTrue(AppTestSupport.get(url).contains("Carrello di Mario Rossi"));
	}

	@Test
	public void aProfileWithoutAddressIsSentFromTheCartToCompleteIt() throws Exception {
		// A new user, whose profile the cart page treats as incomplete.
		AccountTestSupport.newUser("cart");
		MainActivity main = AppTestSupport.startApp();
		CartFragment cart = AccountTestSupport.openTab(main, "TAB_CART", CartFragment.class);
		WebView web = (WebView) cart.getView().findViewById(R.id.webView);
		// the page's script calls the app's bridge, as the WebView runs it
		Matcher call = Pattern.compile("Android\\.openUrl\\(\"([^\"]+)\"\\)").matcher(AppTestSupport.get(shadowOf(web).getLastLoadedUrl()));
		assertTrue(call.find());
		((CartFragment.MyInterfaceJS) shadowOf(web).getJavascriptInterface("Android")).openUrl(call.group(1));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CartUserProfileNotCompleteActivity.class.getName(), next.getComponent().getClassName());
		CartUserProfileNotCompleteActivity profile = Robolectric.buildActivity(CartUserProfileNotCompleteActivity.class, next).setup().get();
		// The profile screen must load exactly the URL the page handed over.
		assertEquals(call.group(1), shadowOf((WebView) profile.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void theWebTabOpensContentsMailAndPhoneLinks() throws Exception {
		AppTestSupport.logIn("mario", "mario123");
		MainActivity main = AppTestSupport.startApp();
		TabWeburlFragment tab = AccountTestSupport.openTab(main, "TAB_WEBURL", TabWeburlFragment.class);
		WebView web = (WebView) tab.getView().findViewById(R.id.webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The web tab loads the URL held in the urlTabWeburl resource.
		assertEquals(main.getString(R.string.urlTabWeburl), url);
		// Finds an href whose URL ends in nativeObjectId=c2; group 1 is the whole URL and group 2
		// the id, so always c2.
		Matcher link = Pattern.compile("href=\"([^\"]*nativeObjectId=(c2))\"").matcher(AppTestSupport.get(url));
		assertTrue(link.find());
		WebViewClient client = shadowOf(web).getWebViewClient();

		// a tap on a content of the page (here the user's own, with a phone) opens its details in the app
		assertTrue(client.shouldOverrideUrlLoading(web, link.group(1)));
		Intent details = AppTestSupport.nextStartedActivity();
		assertEquals(ContentDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(link.group(2), ((Content) details.getSerializableExtra("Content")).getId());
		ContentDetailsActivity shown = Robolectric.buildActivity(ContentDetailsActivity.class, details).setup().get();
		final TextView phone = (TextView) shown.findViewById(R.id.tvPhone);
		// The phone line is shown only once the content has loaded, so the test waits for it to
		// become visible.
		assertTrue(AppTestSupport.waitFor(() -> phone.getVisibility() == View.VISIBLE));
		assertEquals(shown.getString(R.string.activity_content_details_phone), phone.getText().toString());
		phone.performClick();
		assertEquals("tel:+39 02 1234567", AppTestSupport.nextStartedActivity().getDataString());

		client.shouldOverrideUrlLoading(web, "mailto:info@gootta.example");
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A mailto link opens a chooser whose EXTRA_INTENT holds the send intent with the
		// recipient.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@gootta.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// a link with a subject: the address alone is the recipient
		client.shouldOverrideUrlLoading(web, "mailto:info@gootta.example?subject=Informazioni");
		send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@gootta.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		client.shouldOverrideUrlLoading(web, "tel:0212345678");
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// A tel link is passed on unchanged as the data of a dial intent.
		assertEquals("tel:0212345678", dial.getDataString());

		// a plain link stays in the page
		client.shouldOverrideUrlLoading(web, "http://localhost/web/terms");
		// The link is loaded in the WebView itself, and no activity start is queued behind it.
		assertEquals("http://localhost/web/terms", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void theBackKeyGoesBackInTheWebTabsPageBeforeLeavingTheApp() {
		AppTestSupport.logIn("mario", "mario123");
		MainActivity main = AppTestSupport.startApp();
		TabWeburlFragment tab = AccountTestSupport.openTab(main, "TAB_WEBURL", TabWeburlFragment.class);
		WebView web = (WebView) tab.getView().findViewById(R.id.webview);
		String home = shadowOf(web).getLastLoadedUrl();
		// a link of the page opens in it: the WebView keeps both pages in its history
		shadowOf(web).pushEntryToHistory(home);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/web/terms");
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());

		// With two entries in the history, the first back press returns the WebView to the home
		// page and keeps the activity open.
		main.onBackPressed();
		assertEquals(home, web.getUrl());
		assertFalse(main.isFinishing());
		// Once the WebView is on its first page, back finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void loggedOutTheAddCartCalendarAndNotificationsTabsLeadToSignIn() {
		// Clears the signed-in user, so the tabs open in their signed-out form.
		FUtils.setLoggedUser(null, RuntimeEnvironment.getApplication());
		MainActivity main = AppTestSupport.startApp();
		String[] tags = { "TAB_CART", "TAB_CALENDAR", "TAB_NOTIFICATIONS" };
		Class<?>[] shown = { CartUserNotLoggedFragment.class, TabCalendarUserNotLoggedFragment.class,
				NotificationsListUserNotLoggedFragment.class };
		SelectCategoryWizardFragment add = AccountTestSupport.openTab(main, "TAB_ADD", SelectCategoryWizardFragment.class);
		// The item at position 1 starts the access screen as a plain start, not for a result.
		add.getListView().performItemClick(null, 1, 0);
		assertEquals(AccessAppActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// After the loop this holds the notifications tab's request, which the sign-in below
		// answers.
		ShadowActivity.IntentForResult toAccess = null;
		for (int i = 0; i < tags.length; i++) {
			@SuppressWarnings("unchecked")
			Fragment tab = AccountTestSupport.openTab(main, tags[i], (Class<Fragment>) shown[i]);
			tab.getView().findViewById(R.id.btn_enter).performClick();
			toAccess = shadowOf(main).getNextStartedActivityForResult();
			// The tab's tag is the failure message, naming which tab failed.
			assertEquals(tags[i], AccessAppActivity.class.getName(), toAccess.intent.getComponent().getClassName());
		}

		// signing in from the notifications tab's access screen
		AccessAppActivity access = Robolectric.buildActivity(AccessAppActivity.class, toAccess.intent).setup().get();
		// Presses the access screen's sign-in button, found by its label, which starts the login
		// screen for a result.
		JobScreens.clickText(access, "Accedi");
		ShadowActivity.IntentForResult toLogin = shadowOf(access).getNextStartedActivityForResult();
		final LoginUserActivity login = Robolectric.buildActivity(LoginUserActivity.class, toLogin.intent).setup().get();
		((EditText) login.findViewById(R.id.et_username)).setText("mario");
		((EditText) login.findViewById(R.id.et_password)).setText("mario123");
		JobScreens.clickText(login, "Accedi");
		assertTrue(AppTestSupport.waitFor(() -> login.isFinishing()));
		// Each screen was built on its own, so results go back up the chain by hand: login to
		// access, done screen to access, then access to main.
		shadowOf(access).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), null);
		ShadowActivity.IntentForResult toDone = shadowOf(access).getNextStartedActivityForResult();
		Activity done = Robolectric.buildActivity(GoottaAccessAppDoneActivity.class, toDone.intent).setup().get();
		shadowOf(access).receiveResult(toDone.intent, shadowOf(done).getResultCode(), null);
		// The access screen finishes only after it receives the done screen's result.
		assertTrue(access.isFinishing());
		shadowOf(main).receiveResult(toAccess.intent, shadowOf(access).getResultCode(), null);

		// the tabs now show what a signed-in user sees
		assertEquals("mario", FUtils.getUserLogged(main).getUsername());
		NotificationsListFragment list = AccountTestSupport.openTab(main, "TAB_NOTIFICATIONS", NotificationsListFragment.class);
		// The notifications tab must use the list class that MyApplication names.
		assertEquals(MyApplication.getInstance().getNotificationListFragmentClass(), list.getClass());
		// These openings expect the signed-in fragment classes for the cart and calendar tabs.
		AccountTestSupport.openTab(main, "TAB_CART", CartFragment.class);
		AccountTestSupport.openTab(main, "TAB_CALENDAR", TabCalendarFragment.class);
	}
}
