/*
 * Robolectric tests of the ask and give buttons of TabBannerFragment, logged in as mario. They
 * cover the ask and give wizards, finding or adding a place, restoring the nearest places, the
 * phone-not-verified dialog and retrying or deleting failed uploads. setUp opens the search tab of
 * a fresh MainActivity, so every test starts from main and banner. Each wizard step is reached
 * with JobScreens.next. After the final step, giveBack is called from the last screen back to the
 * first, so every screen receives the result of the one it started. Server state is then checked
 * with JobScreens and AppTestSupport calls.
 */
package it.smart21.android.gootta.fragments;

import static it.smart21.android.gootta.JobScreens.giveBack;
import static it.smart21.android.gootta.JobScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.chat21.android.ui.messages.activities.MessageListActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.AddItemActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.activities.SelectCategoryWizardActivity;
import it.smart21.android.activities.AddShopActivity;
import it.smart21.android.activities.ShopsListNearestActivity;
import it.smart21.android.activities.ShopsListResultSearchActivity;
import it.smart21.android.activities.UploadsPendantManagerActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepDescriptionActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepImageActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepPreviewActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepPriceActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepTitleActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepValidityActivity;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.utils.MyApp;
import it.smart21.android.gootta.utils.Utils;
import it.smart21.android.gootta.wizard_ask.WizardAskStepCategoriesListActivity;
import it.smart21.android.gootta.wizard_ask.WizardAskStepDescriptionActivity;
import it.smart21.android.gootta.wizard_ask.WizardAskStepPoiActivity;
import it.smart21.android.gootta.wizard_ask.WizardAskStepPreviewActivity;
import it.smart21.android.gootta.wizard_ask.WizardAskStepTitleActivity;
import it.smart21.android.model.Category;
import it.smart21.android.model.Content;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

import stubserver.StubServer;

/** Ask and give from the banner of the search tab (TabBannerFragment), as mario. */
@RunWith(RobolectricTestRunner.class)
public class AskAndGiveTest {

	/**
	 * Set in setUp for each test: the started app, and its search tab with the ask and give
	 * buttons.
	 */
	private MainActivity main;
	private TabBannerFragment banner;

	@After
	public void tearDown() {
		AppTestSupport.settle();
	}

	@Before
	public void setUp() {
		LoginManager.getInstance().logOut();
		FirebaseAuth.getInstance().signOut();
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
		AppTestSupport.logIn("mario", "mario123");
		main = AppTestSupport.startApp();
		banner = AccountTestSupport.openTab(main, "TAB_SEARCH", TabBannerFragment.class);
	}

	/** Picks the first of the nearest places in ShopsListNearestActivity and returns its name. */
	private static String pickNearestPlace(Activity step) {
		ShopsListNearestActivity shops = nearest(step);
		ListView list = shops.getListView();
		shadowOf(list).performItemClick(0);
		giveBack(step, shops);
		return ((it.smart21.android.model.Shop) shadowOf(shops).getResultIntent().getSerializableExtra("PoiSelected")).getName();
	}

	@Test
	public void askPublishesTheRequestClosesTheWizardAndOpensTheSupportChat() {
		// A stored SMS verification of true lets ask open the wizard; with false it shows a dialog
		// instead, as the test further down checks.
		Utils.saveSMSVerificationOnStorage(main, true);
		banner.getView().findViewById(R.id.btn_ask).performClick();

		WizardAskStepCategoriesListActivity categories = next(main, WizardAskStepCategoriesListActivity.class);
		// Each category level is a separate activity: clicking Home opens the children level,
		// where Plumber is clicked.
		JobScreens.clickRow((RecyclerView) categories.findViewById(R.id.categories_list), "Home");
		WizardAskStepCategoriesListActivity children = next(categories, WizardAskStepCategoriesListActivity.class);
		JobScreens.clickRow((RecyclerView) children.findViewById(R.id.categories_list), "Plumber");

		WizardAskStepTitleActivity title = next(children, WizardAskStepTitleActivity.class);
		// On each step the next button stays hidden until the field is filled in.
		assertEquals(View.GONE, title.findViewById(R.id.next_step_button).getVisibility());
		// The nanoTime suffix makes the title unique, so the server listing is searched for this
		// run's request only.
		String unique = "Rubinetto che perde " + System.nanoTime();
		((EditText) title.findViewById(R.id.et_title)).setText(unique);
		title.findViewById(R.id.next_step_button).performClick();

		WizardAskStepDescriptionActivity description = next(title, WizardAskStepDescriptionActivity.class);
		assertEquals(View.GONE, description.findViewById(R.id.next_step_button).getVisibility());
		((EditText) description.findViewById(R.id.description)).setText("Gocciola da ieri");
		description.findViewById(R.id.next_step_button).performClick();

		WizardAskStepPoiActivity poi = next(description, WizardAskStepPoiActivity.class);
		assertEquals(View.GONE, poi.findViewById(R.id.next_step_button).getVisibility());
		poi.findViewById(R.id.tv_poi_name).performClick();
		String place = pickNearestPlace(poi);
		assertEquals(place, ((TextView) poi.findViewById(R.id.tv_poi_name)).getText().toString());
		poi.findViewById(R.id.next_step_button).performClick();

		WizardAskStepPreviewActivity preview = next(poi, WizardAskStepPreviewActivity.class);
		assertEquals(unique, ((TextView) preview.findViewById(R.id.tv_title)).getText().toString());
		// The preview shows the description with " #Richiesta" appended.
		assertEquals("Gocciola da ieri #Richiesta", ((TextView) preview.findViewById(R.id.tv_description)).getText().toString());
		assertEquals(place, ((TextView) preview.findViewById(R.id.tv_poi_name)).getText().toString());
		preview.findViewById(R.id.publish_button).performClick();
		JobScreens.forgetStarted();

		// Results are handed back from the last step to the first. After the children's result,
		// the categories screen is finishing, so the whole wizard closes.
		giveBack(poi, preview);
		giveBack(description, poi);
		giveBack(title, description);
		giveBack(children, title);
		giveBack(categories, children);
		assertTrue(categories.isFinishing());
		giveBack(main, categories);

		// Once the wizard closes, the chat with the support account id is started.
		Intent chat = AppTestSupport.nextStartedActivity();
		assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(main.getString(R.string.chat_support_account_id), chat.getStringExtra(MessageListActivity.EXTRA_CONTACT_ID));
		// The server listing is polled until it contains the unique title.
		String stored = JobScreens.waitForServer("/products?createdby=mario&page=0&pageSize=100", unique);
		assertTrue(stored, stored.contains(unique));
	}

	@Test
	public void thePlaceOfARequestCanBeFoundByNameOrAddedAsANewOne() {
		((MyApp) main.getApplication()).setTempContent(new Content());
		WizardAskStepPoiActivity poi = Robolectric.buildActivity(WizardAskStepPoiActivity.class).setup().get();

		poi.findViewById(R.id.tv_poi_name).performClick();
		ShopsListNearestActivity shops = nearest(poi);
		((EditText) shops.findViewById(R.id.textPOI)).setText("Brera");
		// Typing Brera leaves two rows; row 1 opens a search by name. With a new name typed, row 0
		// opens AddShopActivity filled with that name.
		assertEquals(2, shops.getListAdapter().getCount());
		shadowOf(shops.getListView()).performItemClick(1);
		final ShopsListResultSearchActivity found = next(shops, ShopsListResultSearchActivity.class);
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return found.getListAdapter() != null && found.getListAdapter().getCount() > 0;
			}
		});
		shadowOf(found.getListView()).performItemClick(0);
		giveBack(shops, found);
		giveBack(poi, shops);
		// The result of the search is the place name with an accented e.
		assertEquals("Caff\u00e8 Brera", ((TextView) poi.findViewById(R.id.tv_poi_name)).getText().toString());

		String name = "Cortile di via Larga " + System.nanoTime();
		poi.findViewById(R.id.tv_poi_name).performClick();
		shops = nearest(poi);
		((EditText) shops.findViewById(R.id.textPOI)).setText(name);
		shadowOf(shops.getListView()).performItemClick(0);
		final AddShopActivity added = next(shops, AddShopActivity.class);
		assertEquals(name, ((EditText) added.findViewById(R.id.etShopName)).getText().toString());
		added.findViewById(R.id.btnCreateShop).performClick();
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return added.isFinishing();
			}
		});
		giveBack(shops, added);
		giveBack(poi, shops);
		assertEquals(name, ((TextView) poi.findViewById(R.id.tv_poi_name)).getText().toString());
		// After a place has been chosen, the next button becomes visible.
		assertEquals(View.VISIBLE, poi.findViewById(R.id.next_step_button).getVisibility());
	}

	@Test
	public void nearestPlacesLeftBeforeTheyShowedAreShownWhenTheUserComesBack() {
		// The nearest list is paused and stopped before it has shown anything, then restarted, and
		// must still fill with more than one row.
		ActivityController<ShopsListNearestActivity> controller =
				Robolectric.buildActivity(ShopsListNearestActivity.class).create().start().resume();
		// the user leaves at once (the home key) and comes back later
		controller.pause().stop();
		AppTestSupport.settle();
		controller.restart().start().resume();
		final ShopsListNearestActivity shops = controller.get();
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return shops.getListAdapter() != null && shops.getListAdapter().getCount() > 1;
			}
		}));
	}

	/**
	 * Opens the nearest list from the step and waits until it has more than one row.
	 */
	private static ShopsListNearestActivity nearest(Activity step) {
		final ShopsListNearestActivity shops = next(step, ShopsListNearestActivity.class);
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return shops.getListAdapter() != null && shops.getListAdapter().getCount() > 1;
			}
		});
		return shops;
	}

	/**
	 * Two subscriptions on the events channel are posted straight to the server, one for lucia and
	 * one for supporto, each with its own centre and radius. The test expects a push only to
	 * lucia.
	 */
	@Test
	public void giveUploadsTheItemThenPublishesItAndPushesItToTheSubscribersNearIt() throws Exception {
		// lucia follows the events around Milan (the subscriptions screen's job, done here on the server)
		AppTestSupport.call("http://script.notifications.example/gootta/notifications/subscriptions/subscribe_post.php?", null, null,
				"[{\"app_id\":\"Gootta\",\"subscriber\":\"subscriptors://gootta/users/lucia\",\"lat\":45.465,\"lon\":9.185,"
						+ "\"radius\":20000,\"channel\":\"/gootta/eventi\",\"enabled\":true},"
						+ "{\"app_id\":\"Gootta\",\"subscriber\":\"subscriptors://gootta/users/supporto\",\"lat\":45.0703,\"lon\":7.6869,"
						+ "\"radius\":10000,\"channel\":\"/gootta/eventi\",\"enabled\":true}]");
		Utils.saveSMSVerificationOnStorage(main, true);
		banner.getView().findViewById(R.id.btn_give).performClick();

		AddItemActivity addItem = next(main, AddItemActivity.class);
		clickCategory(addItem, "/gootta/eventi");
		SelectCategoryWizardActivity children = next(addItem, SelectCategoryWizardActivity.class);
		clickCategory(children, "/gootta/eventi/mercatini");

		WizardAddEventStepImageActivity image = next(children, WizardAddEventStepImageActivity.class);
		// The photo picker is started for a result. Its request code is reused to return a
		// temporary 64 by 48 PNG as the picked image's file URI.
		image.selectAPhotoClick(null);
		ShadowActivity.IntentForResult pick = shadowOf(image).getNextStartedActivityForResult();
		File photo = File.createTempFile("give", ".png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(image).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		WizardAddEventStepTitleActivity title = next(image, WizardAddEventStepTitleActivity.class);
		String unique = "Mercatino del riuso " + System.nanoTime();
		((EditText) title.findViewById(R.id.et_title)).setText(unique);
		// The event wizard goes forward through the action_next menu item, not a button.
		shadowOf(title).clickMenuItem(R.id.action_next);
		WizardAddEventStepDescriptionActivity description = next(title, WizardAddEventStepDescriptionActivity.class);
		((EditText) description.findViewById(R.id.et_description)).setText("Bancarelle di libri e giochi usati");
		shadowOf(description).clickMenuItem(R.id.action_next);
		// poiId is set: no place step, the event is at the place tab's shop
		WizardAddEventStepValidityActivity validity = next(description, WizardAddEventStepValidityActivity.class);
		// The start and end of validity are picked on their two fields, with the end after the
		// start.
		JobScreens.pickDateTime(validity, R.id.tv_validity_from, 2030, 0, 10, 9, 0);
		JobScreens.pickDateTime(validity, R.id.tv_validity_to, 2030, 0, 20, 9, 0);
		shadowOf(validity).clickMenuItem(R.id.action_next);
		WizardAddEventStepPriceActivity price = next(validity, WizardAddEventStepPriceActivity.class);
		((EditText) price.findViewById(R.id.et_start_price)).setText("5");
		shadowOf(price).clickMenuItem(R.id.action_next);
		final WizardAddEventStepPreviewActivity preview = next(price, WizardAddEventStepPreviewActivity.class);
		shadowOf(preview).clickMenuItem(R.id.action_save);
		// Saving finishes the preview once the upload is done, and only then are the results
		// handed back.
		AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return preview.isFinishing();
			}
		});

		giveBack(price, preview);
		giveBack(validity, price);
		giveBack(description, validity);
		giveBack(title, description);
		giveBack(image, title);
		giveBack(children, image);
		giveBack(addItem, children);
		giveBack(main, addItem);
		// The id of the new content is read from the result that AddItemActivity gives back to
		// main.
		String contentId = shadowOf(addItem).getResultIntent().getStringExtra("ContentId");
		assertNotNull(contentId);

		// The notification history is polled until it mentions the content id; it must carry the
		// new-donation text.
		String history = JobScreens.waitForServer("http://script.notifications.example/gootta/notifications/history/get_all.php?", contentId);
		assertTrue(history, history.contains("Nuova donazione da mario"));
		assertTrue(JobScreens.waitForPush("lucia", contentId));
		// pushed reads once without waiting, so the earlier wait for lucia's push gives the server
		// time to push to both.
		assertFalse(JobScreens.pushed("supporto", contentId));
	}

	@Test
	public void withThePhoneNotVerifiedAskAndGiveShowTheirDialogAndStartNothing() {
		// With the verification set to false, ask and give each show their own dialog message and
		// start no activity.
		Utils.saveSMSVerificationOnStorage(main, false);
		JobScreens.forgetStarted();
		banner.getView().findViewById(R.id.btn_ask).performClick();
		assertEquals(main.getString(R.string.phone_not_verified_dialog_request_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		banner.getView().findViewById(R.id.btn_give).performClick();
		assertEquals(main.getString(R.string.phone_not_verified_dialog_ad_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aFailedUploadIsListedFromTheWizardHeaderThenRetriedAndDeleted() {
		String retried = "Da riprovare " + System.nanoTime();
		String deleted = "Da cancellare " + System.nanoTime();
		User mario = FUtils.getUserLogged(main);
		// The server is stopped so both uploads fail and return null. The finally block starts it
		// again even if an assertion fails, and the rest of the test needs it running.
		StubServer.stop();
		try {
			assertNull(JobScreens.upload(mario, retried));
			assertNull(JobScreens.upload(mario, deleted));
		} finally {
			AppTestSupport.startServer();
		}
		Utils.saveSMSVerificationOnStorage(main, true);
		banner.getView().findViewById(R.id.btn_ask).performClick();
		WizardAskStepCategoriesListActivity categories = next(main, WizardAskStepCategoriesListActivity.class);
		JobScreens.forgetStarted();
		// tvLoaderManager on the categories step opens the pending uploads screen.
		categories.findViewById(R.id.tvLoaderManager).performClick();
		UploadsPendantManagerActivity pending =
				Robolectric.buildActivity(UploadsPendantManagerActivity.class, AppTestSupport.nextStartedActivity()).setup().get();
		// Pending uploads are listed in the order they failed.
		assertEquals(retried + "|" + deleted, titles(pending));

		// Refreshing row 0 uploads it again; once it is stored, only the other upload remains
		// listed.
		row(pending, 0).findViewById(R.id.ivRefresh).performClick();
		String stored = JobScreens.waitForServer("/products?createdby=mario&page=0&pageSize=100", retried);
		assertTrue(stored, stored.contains(retried));
		assertEquals(deleted, titles(pending));

		row(pending, 0).findViewById(R.id.ivDelete).performClick();
		// Deleting asks for confirmation, and the positive button removes the upload without it
		// ever reaching the server.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("", titles(pending));
		assertFalse(AppTestSupport.get("/products?createdby=mario&page=0&pageSize=100").contains(deleted));
	}

	/** The titles the pending list shows after its next refresh (every 5 seconds). */
	private static String titles(UploadsPendantManagerActivity pending) {
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pending.getListAdapter().getCount(); i++) {
			sb.append(i > 0 ? "|" : "").append(((TextView) row(pending, i).findViewById(R.id.tvTitle)).getText());
		}
		return sb.toString();
	}

	/**
	 * Builds a fresh row view for the position from the list's adapter.
	 */
	private static View row(UploadsPendantManagerActivity pending, int position) {
		return pending.getListAdapter().getView(position, null, pending.getListView());
	}

	/**
	 * Clicks the first row whose Category id equals the given id, and throws an AssertionError
	 * when no row matches.
	 */
	private static void clickCategory(Activity level, String id) {
		ListView list = (ListView) level.findViewById(R.id.lvCategories);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (id.equals(((Category) list.getAdapter().getItem(i)).getId())) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no category " + id);
	}
}
