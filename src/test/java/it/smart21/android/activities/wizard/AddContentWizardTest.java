/*
 * Walks the add-content wizards against the local test server. It covers a deal from the add tab
 * to the home list, each step's validation, input kept across recreation, photo orientation, event
 * dates and price, and a report placed from the map. Steps are chained by helpers: next() finds
 * the intent a screen started for a result and builds that activity, tap() presses an enabled
 * action of the step's bar, and giveBack() returns a finished step's result to the step before.
 * Several tests build a later step directly after startWizard() has seeded the application's temp
 * content, which the steps read and fill. Published contents are then looked up on the server by
 * title or description.
 */
package it.smart21.android.activities.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.activities.SelectCategoryWizardActivity;
import it.smart21.android.activities.UploadsPendantManagerActivity;
import it.smart21.android.activities.wizard.ad.WizardAddAdStepPreviewActivity;
import it.smart21.android.activities.wizard.deal.WizardAddDealStepDescriptionActivity;
import it.smart21.android.activities.wizard.deal.WizardAddDealStepImageActivity;
import it.smart21.android.activities.wizard.deal.WizardAddDealStepPreviewActivity;
import it.smart21.android.activities.wizard.deal.WizardAddDealStepPriceActivity;
import it.smart21.android.activities.wizard.deal.WizardAddDealStepTitleActivity;
import it.smart21.android.activities.wizard.deal.WizardAddDealStepValidityActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepPreviewActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepPriceActivity;
import it.smart21.android.activities.wizard.event.WizardAddEventStepValidityActivity;
import it.smart21.android.activities.wizard.photo.WizardAddPhotoStepDescriptionActivity;
import it.smart21.android.activities.wizard.photo.WizardAddPhotoStepImageActivity;
import it.smart21.android.activities.wizard.photo.WizardAddPhotoStepPoiActivity;
import it.smart21.android.activities.wizard.photo.WizardAddPhotoStepTitleActivity;
import it.smart21.android.activities.wizard.report.WizardAddReportStepMapActivity;
import it.smart21.android.activities.wizard.report.WizardAddReportStepPreviewActivity;
import it.smart21.android.fragments.SelectCategoryWizardFragment;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.JobScreens;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.activities.GoottaSplashScreenActivity;
import it.smart21.android.gootta.activities.ProfilePhotoTest;
import it.smart21.android.gootta.fragments.TabHomeFragment;
import it.smart21.android.model.Content;
import it.smart21.android.model.Category;
import it.smart21.android.uploads.manager.UploadPendant;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.StorageUtils;

/** Job: the add-content tab (TAB_ADD) and its wizards, from the category to the content published. */
@RunWith(RobolectricTestRunner.class)
public class AddContentWizardTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void aDealRunsFromTheAddTabToThePublishedContentShownInTheHome() throws Exception {
		// The splash screen is set up first, and the intent it starts is used to build
		// MainActivity.
		AppTestSupport.logIn("mario", "mario123");
		Robolectric.buildActivity(GoottaSplashScreenActivity.class).setup();
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, AppTestSupport.nextStartedActivity()).setup();
		MainActivity main = app.get();
		SelectCategoryWizardFragment tab = AccountTestSupport.openTab(main, "TAB_ADD", SelectCategoryWizardFragment.class);
		// The rows are picked by their English labels; the category stored for this path is
		// asserted below as /gootta/casa/idraulico.
		clickRow(tab.getListView(), "Home");
		SelectCategoryWizardActivity children = Robolectric.buildActivity(SelectCategoryWizardActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		clickRow((ListView) children.findViewById(R.id.lvCategories), "Plumber");

		WizardAddDealStepImageActivity image = next(children, WizardAddDealStepImageActivity.class);
		pickImage(image);
		WizardAddDealStepTitleActivity title = next(image, WizardAddDealStepTitleActivity.class);
		// nanoTime makes the title unique, so stored() finds this run's content among the user's
		// earlier ones.
		String unique = "Caldaia revisionata " + System.nanoTime();
		((EditText) title.findViewById(R.id.et_title)).setText(unique);
		tap(title, R.id.action_next);
		WizardAddDealStepDescriptionActivity description = next(title, WizardAddDealStepDescriptionActivity.class);
		((EditText) description.findViewById(R.id.et_description)).setText("Revisione completa con analisi fumi");
		tap(description, R.id.action_next);
		// poiId is set, so the place step is skipped
		WizardAddDealStepValidityActivity validity = next(description, WizardAddDealStepValidityActivity.class);
		// Month indexes start from zero here: the event test picks month 5 and the field shows 06.
		JobScreens.pickDateTime(validity, R.id.tv_validity_from, 2030, 0, 10, 9, 0);
		JobScreens.pickDateTime(validity, R.id.tv_validity_to, 2030, 0, 20, 18, 30);
		tap(validity, R.id.action_next);
		WizardAddDealStepPriceActivity price = next(validity, WizardAddDealStepPriceActivity.class);
		((EditText) price.findViewById(R.id.et_start_price)).setText("100");
		((EditText) price.findViewById(R.id.et_end_price)).setText("60");
		tap(price, R.id.action_next);
		WizardAddDealStepPreviewActivity preview = next(price, WizardAddDealStepPreviewActivity.class);
		assertEquals(unique, text(preview, R.id.tv_title));
		assertEquals("Revisione completa con analisi fumi", text(preview, R.id.tv_description));
		assertEquals(View.VISIBLE, preview.findViewById(R.id.box_validity).getVisibility());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.box_price).getVisibility());
		// Saving publishes asynchronously, so the preview's finishing is polled for.
		tap(preview, R.id.action_save);
		assertTrue(AppTestSupport.waitFor(() -> preview.isFinishing()));

		// The server copy keeps both prices as strings, the dates as serverDate formats them, and
		// imageSize "8,6" from the 8 by 6 picture pickImage supplies; no upload may be left
		// pending.
		JSONObject stored = stored("mario", unique);
		assertEquals("/gootta/casa/idraulico", stored.getString("category"));
		assertEquals("100", stored.getString("startPrice"));
		assertEquals("60", stored.getString("price"));
		assertEquals(serverDate(2030, 0, 10, 9, 0), stored.getString("startDate"));
		assertEquals(serverDate(2030, 0, 20, 18, 30), stored.getString("endDate"));
		assertEquals("8,6", stored.getString("imageSize"));
		assertTrue(app().getUploadPendantManager().getUploadsPendant().isEmpty());
		// the steps close one after the other back to the category list
		giveBack(price, preview);
		giveBack(validity, price);
		giveBack(description, validity);
		giveBack(title, description);
		giveBack(image, title);
		giveBack(children, image);
		assertTrue(children.isFinishing());

		// back on the main screen the home list is built again, the new deal first
		app.pause().resume();
		final TabHomeFragment home = AccountTestSupport.openTab(main, "TAB_HOME", TabHomeFragment.class);
		assertTrue(AppTestSupport.waitFor(() -> home.getListAdapter() != null && home.getListAdapter().getCount() > 1));
		ListView list = home.getListView();
		assertEquals(unique, ((Content) home.getListAdapter().getItem(0)).getTitle());
		assertTrue(JobScreens.textOf(list.getAdapter().getView(list.getHeaderViewsCount(), null, list)).contains(unique));
	}

	@Test
	public void aRefusedUploadStaysPendingAndTheAddTabOffersIt() throws Exception {
		// The account logged in here is one whose upload the server refuses.
		MainActivity main = addTab("ospite", "ospite123");
		startWizard(main, "/gootta/casa/idraulico", "Offerta non ammessa");
		// The preview is built directly on the draft startWizard seeded, so no earlier step is
		// run.
		final WizardAddDealStepPreviewActivity preview = Robolectric.buildActivity(WizardAddDealStepPreviewActivity.class).setup().get();
		tap(preview, R.id.action_save);
		final List<UploadPendant> pending = app().getUploadPendantManager().getUploadsPendant();
		// the server refuses the user: the upload is kept as failed (state 3)
		assertTrue(AppTestSupport.waitFor(() -> pending.size() == 1 && pending.get(0).getState() == 3));
		assertFalse(preview.isFinishing());

		// A new app start must show the loader-manager bar in the add tab, and tapping its text
		// opens UploadsPendantManagerActivity.
		MainActivity again = AppTestSupport.startApp();
		View header = AccountTestSupport.openTab(again, "TAB_ADD", SelectCategoryWizardFragment.class).getView();
		assertEquals(View.VISIBLE, header.findViewById(R.id.viewLoaderManager).getVisibility());
		header.findViewById(R.id.tvLoaderManager).performClick();
		assertEquals(UploadsPendantManagerActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRequiredStepLeftEmptyIsRefused() throws Exception {
		MainActivity main = addTab("mario", "mario123");
		SelectCategoryWizardFragment tab = AccountTestSupport.openTab(main, "TAB_ADD", SelectCategoryWizardFragment.class);
		clickRow(tab.getListView(), "Photos");
		SelectCategoryWizardActivity children = Robolectric.buildActivity(SelectCategoryWizardActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		clickRow((ListView) children.findViewById(R.id.lvCategories), "Landscapes");
		WizardAddPhotoStepImageActivity image = next(children, WizardAddPhotoStepImageActivity.class);
		// image: a gallery that answers with no picture leaves the user on the step
		image.findViewById(R.id.btn_select_a_photo).performClick();
		// The cancelled gallery result is delivered, then every intent started after it is drained
		// to check that none of them is the title step.
		shadowOf(image).receiveResult(shadowOf(image).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		for (org.robolectric.shadows.ShadowActivity.IntentForResult started; (started = shadowOf(image).getNextStartedActivityForResult()) != null;) {
			assertFalse(started.intent.getComponent().getClassName().equals(WizardAddPhotoStepTitleActivity.class.getName()));
		}
		// A real pick follows, so the flow can go on to the title step.
		pickImage(image);

		WizardAddPhotoStepTitleActivity title = next(image, WizardAddPhotoStepTitleActivity.class);
		// An empty title is refused, and the step's validation text is not empty.
		refused(title, R.id.action_next);
		assertFalse(text(title, R.id.tv_validation).isEmpty());
		((EditText) title.findViewById(R.id.et_title)).setText("Lago");
		tap(title, R.id.action_next);
		WizardAddPhotoStepDescriptionActivity description = next(title, WizardAddPhotoStepDescriptionActivity.class);
		((EditText) description.findViewById(R.id.et_description)).setText("Al sole");
		// The shorter description is refused while the longer one below is accepted.
		refused(description, R.id.action_next);
		((EditText) description.findViewById(R.id.et_description)).setText("Al sole del mattino");
		tap(description, R.id.action_next);
		WizardAddPhotoStepPoiActivity poi = next(description, WizardAddPhotoStepPoiActivity.class);
		// The place step is refused while no place has been chosen.
		refused(poi, R.id.action_next);

		// The validity step is built directly: it is refused with no dates, and again with the end
		// before the start, showing the dates-validation message.
		WizardAddDealStepValidityActivity validity = Robolectric.buildActivity(WizardAddDealStepValidityActivity.class).setup().get();
		refused(validity, R.id.action_next);
		JobScreens.pickDateTime(validity, R.id.tv_validity_from, 2030, 0, 20, 9, 0);
		JobScreens.pickDateTime(validity, R.id.tv_validity_to, 2030, 0, 10, 9, 0);
		refused(validity, R.id.action_next);
		assertEquals(validity.getString(R.string.wizard_item_step_validity_dates_validation), text(validity, R.id.tv_validation));

		WizardAddDealStepPriceActivity price = Robolectric.buildActivity(WizardAddDealStepPriceActivity.class).setup().get();
		((EditText) price.findViewById(R.id.et_start_price)).setText("0");
		refused(price, R.id.action_next);
		((EditText) price.findViewById(R.id.et_start_price)).setText("50");
		((EditText) price.findViewById(R.id.et_end_price)).setText("70");
		refused(price, R.id.action_next);
		assertEquals(price.getString(R.string.wizard_add_content_step_price_validation_price_not_valid), text(price, R.id.tv_validation));

		// the ad's preview: without a departure date nothing is published
		app().getTempContent().setDescription("Divano in buono stato");
		// The pending-upload count is taken before the save, so it can show the save added
		// nothing.
		int pending = app().getUploadPendantManager().getUploadsPendant().size();
		WizardAddAdStepPreviewActivity ad = Robolectric.buildActivity(WizardAddAdStepPreviewActivity.class).setup().get();
		((EditText) ad.findViewById(R.id.et_location_from)).setText("Milano");
		((EditText) ad.findViewById(R.id.et_location_to)).setText("Roma");
		((EditText) ad.findViewById(R.id.et_duration)).setText("6 ore");
		tap(ad, R.id.action_save);
		assertFalse(ad.isFinishing());
		assertEquals(pending, app().getUploadPendantManager().getUploadsPendant().size());
	}

	@Test
	public void whatWasTypedBeforeTheScreenTurnsIsKeptAndLetsTheUserGoOn() throws Exception {
		MainActivity main = addTab("mario", "mario123");
		// A null title is seeded here, since the title step below supplies it.
		startWizard(main, "/gootta/casa/idraulico", null);
		ActivityController<WizardAddDealStepTitleActivity> title = Robolectric.buildActivity(WizardAddDealStepTitleActivity.class).setup();
		((EditText) title.get().findViewById(R.id.et_title)).setText("Caldaia revisionata");
		// the screen turns: it is made again and its text restored before its menu exists
		title.recreate();
		// The recreated screen still holds the typed title, and tap() checks that its next action
		// is enabled.
		assertEquals("Caldaia revisionata", text(title.get(), R.id.et_title));
		tap(title.get(), R.id.action_next);
		next(title.get(), WizardAddDealStepDescriptionActivity.class);

		ActivityController<WizardAddDealStepValidityActivity> validity = Robolectric.buildActivity(WizardAddDealStepValidityActivity.class).setup();
		JobScreens.pickDateTime(validity.get(), R.id.tv_validity_from, 2030, 0, 10, 9, 0);
		JobScreens.pickDateTime(validity.get(), R.id.tv_validity_to, 2030, 0, 20, 18, 30);
		validity.recreate();
		// After recreation the start date is still shown in the dd/MM/yyyy HH:mm form.
		assertEquals("10/01/2030 09:00", text(validity.get(), R.id.tv_validity_from));
		tap(validity.get(), R.id.action_next);
		next(validity.get(), WizardAddDealStepPriceActivity.class);

		ActivityController<WizardAddDealStepPriceActivity> price = Robolectric.buildActivity(WizardAddDealStepPriceActivity.class).setup();
		((EditText) price.get().findViewById(R.id.et_start_price)).setText("100");
		((EditText) price.get().findViewById(R.id.et_end_price)).setText("60");
		price.recreate();
		assertEquals("60", text(price.get(), R.id.et_end_price));
		tap(price.get(), R.id.action_next);
		next(price.get(), WizardAddDealStepPreviewActivity.class);
	}

	@Test
	public void aGalleryPhotoTakenSidewaysIsSavedUpright() throws Exception {
		MainActivity main = addTab("mario", "mario123");
		startWizard(main, "/gootta/casa/idraulico", null);
		// startWizard started the image step from the main screen, so its intent is looked up
		// there.
		WizardAddDealStepImageActivity image = next(main, WizardAddDealStepImageActivity.class);
		// An 8 wide by 6 high JPEG is written with an EXIF orientation of ROTATE_90.
		File file = File.createTempFile("gallery", ".jpg");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		final File picked = file;
		// A content URI is served from the file through the resolver's input-stream supplier, with
		// ProfilePhotoTest.Gallery registered as the "media" provider holding the file's path.
		Uri uri = Uri.parse("content://media/external/images/media/7");
		ProfilePhotoTest.Gallery.path = file.getPath();
		Robolectric.setupContentProvider(ProfilePhotoTest.Gallery.class, "media");
		shadowOf(image.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(picked);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});

		image.findViewById(R.id.btn_select_a_photo).performClick();
		shadowOf(image).receiveResult(shadowOf(image).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(uri));
		// The saved picture is 6 wide and 8 high, that is, turned by the tagged 90 degrees.
		Bitmap saved = StorageUtils.getBitmapFromFile(app().getTempContent().getImageUUID(), image);
		assertEquals(6, saved.getWidth());
		assertEquals(8, saved.getHeight());
	}

	@Test
	public void theEventsDateAndTimeComeFromThePickersAndThePriceIsOptional() throws Exception {
		MainActivity main = addTab("mario", "mario123");
		startWizard(main, "/gootta/eventi/concerti", "Concerto in piazza " + System.nanoTime());
		WizardAddEventStepValidityActivity validity = Robolectric.buildActivity(WizardAddEventStepValidityActivity.class).setup().get();
		JobScreens.pickDateTime(validity, R.id.tv_validity_from, 2030, 5, 21, 21, 0);
		JobScreens.pickDateTime(validity, R.id.tv_validity_to, 2030, 5, 21, 23, 45);
		assertEquals("21/06/2030 21:00", text(validity, R.id.tv_validity_from));
		assertEquals("21/06/2030 23:45", text(validity, R.id.tv_validity_to));
		tap(validity, R.id.action_next);
		WizardAddEventStepPriceActivity price = next(validity, WizardAddEventStepPriceActivity.class);
		// The event's price step hides the end price, leaving a single price field.
		assertEquals(View.GONE, price.findViewById(R.id.et_end_price).getVisibility());
		tap(price, R.id.action_next);
		// an empty price is asked for confirmation first
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work posted by the dialog's button, so the next step's start is
		// recorded.
		ShadowLooper.idleMainLooper();
		WizardAddEventStepPreviewActivity preview = next(price, WizardAddEventStepPreviewActivity.class);
		assertEquals(View.VISIBLE, preview.findViewById(R.id.box_validity).getVisibility());
		assertTrue(text(preview, R.id.tv_start_date).contains("21/06/2030 21:00"));
		tap(preview, R.id.action_save);
		assertTrue(AppTestSupport.waitFor(() -> preview.isFinishing()));
		JSONObject stored = stored("mario", app().getTempContent().getTitle());
		assertEquals(serverDate(2030, 5, 21, 21, 0), stored.getString("startDate"));
		assertEquals(serverDate(2030, 5, 21, 23, 45), stored.getString("endDate"));
		// The empty price is stored as JSON null.
		assertTrue(stored.isNull("price"));
	}

	@Test
	public void theReportIsPlacedWhereTheMapIsCentredAndPublishedOnConfirmation() throws Exception {
		MainActivity main = addTab("mario", "mario123");
		startWizard(main, "/gootta/segnalazioni/buche", null);
		String description = "Buca profonda " + System.nanoTime();
		app().getTempContent().setDescription(description);
		WizardAddReportStepMapActivity map = Robolectric.buildActivity(WizardAddReportStepMapActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// A one-element array lets the lambda hand out the map it receives.
		final GoogleMap[] shown = { null };
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> shown[0] = m);
		ShadowLooper.idleMainLooper();
		android.location.Location here = FUtils.getCurrentLocation(map);
		// The camera starts centred on the device's current location, compared to within 1e-9
		// degrees.
		assertEquals(here.getLatitude(), shown[0].getCameraPosition().target.latitude, 1e-9);
		// the user pans the map onto the hole
		shown[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.4701, 9.1802), 17));
		tap(map, R.id.action_next);
		WizardAddReportStepPreviewActivity preview = next(map, WizardAddReportStepPreviewActivity.class);
		assertEquals(description, text(preview, R.id.tv_description));
		tap(preview, R.id.action_save);
		// published only once the user confirms
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Cancelling the confirmation keeps the preview open and publishes nothing.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(preview.isFinishing());
		tap(preview, R.id.action_save);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(preview.isFinishing());
		// Publishing is asynchronous, so the server is polled; a failed lookup counts as not there
		// yet.
		final JSONObject[] stored = { null };
		AppTestSupport.waitFor(() -> {
			try {
				stored[0] = byDescription("mario", description);
			} catch (Exception e) {
				stored[0] = null;
			}
			return stored[0] != null;
		});
		assertNotNull(stored[0]);
		assertEquals("/gootta/segnalazioni/buche", stored[0].getString("category"));
		// The stored shopLat and shopLon equal the point the map was centred on (45.4701, 9.1802).
		assertEquals(45.4701, stored[0].getDouble("shopLat"), 1e-9);
		assertEquals(9.1802, stored[0].getDouble("shopLon"), 1e-9);
	}

	// ------------------------------------------------------------------ helpers

	private static MyApplication app() {
		// The application, cast to MyApplication, gives access to the temp content, categories
		// tree and upload manager.
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Logs the account in before starting the app, so the main screen opens signed in.
	 */
	private static MainActivity addTab(String user, String password) {
		AppTestSupport.logIn(user, password);
		return AppTestSupport.startApp();
	}

	/** Starts the wizard of the category as its row in the add tab does, with the earlier steps' title. */
	private static void startWizard(MainActivity main, String categoryId, String title) {
		// Every category in the tree is checked, and the wizard starts only for the matching id;
		// with no match nothing starts, but the title and a description are seeded all the same.
		for (Category category : app().getCategoriesTree().getCategories()) {
			if (category.getId().equals(categoryId)) {
				FUtils.startWizard(category, main);
			}
		}
		app().getTempContent().setTitle(title);
		app().getTempContent().setDescription("Una descrizione abbastanza lunga");
	}

	/** The action is there but disabled, and the step's message says why. */
	private static void refused(Activity a, int id) {
		// Takes the menu item through item(), which idles the looper first so the enabled state is
		// current.
		assertFalse(item(a, id).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_validation).getVisibility());
	}

	private static void giveBack(Activity from, Activity finished) {
		assertTrue(finished.isFinishing());
		// The request is named by a new intent for the finished step's class, and the result code
		// and intent are the ones that step set.
		shadowOf(from).receiveResult(new Intent(from, finished.getClass()), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	private static JSONObject byDescription(String user, String description) throws Exception {
		// A single page of up to 200 of the user's products is read, and the first whose
		// description matches is returned, or null.
		JSONArray items = new JSONObject(AppTestSupport.get("http://localhost/api/products?page=0&pageSize=200&createdby=" + user))
				.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (description.equals(items.getJSONObject(i).optString("description"))) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	/** A time picked on the device, as the server gives it back. */
	private static String serverDate(int year, int month, int day, int hour, int minute) {
		// clear() zeroes seconds and milliseconds, and the fields are read in the default time
		// zone, then printed in UTC; with a default of UTC+1, 9:00 is printed as 08:00:00 +0000.
		java.util.Calendar picked = java.util.Calendar.getInstance();
		picked.clear();
		picked.set(year, month, day, hour, minute);
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US);
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return format.format(picked.getTime());
	}

	private static JSONObject stored(String user, final String title) throws Exception {
		JSONArray items = new JSONObject(AppTestSupport.get("http://localhost/api/products?page=0&pageSize=200&createdby=" + user))
				.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			if (title.equals(items.getJSONObject(i).optString("title"))) {
				return items.getJSONObject(i);
			}
		}
		// Unlike byDescription, a missing title fails the test at once.
		throw new AssertionError("not on the server: " + title);
	}

	/** Starts the activity the given one started for a result, as the system would. */
	private static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Idling first lets pending starts be recorded; idling after setup runs the new step's
		// posted work.
		ShadowLooper.idleMainLooper();
		Intent intent = started(from, expected);
		T step = Robolectric.buildActivity(expected, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return step;
	}

	/** The last intent the app started for a result for the given screen (the earlier ones are dropped). */
	private static Intent started(Activity from, Class<?> expected) {
		Intent intent;
		// Intents for other screens are skipped; when the list runs out, the assertNotNull fails
		// and names the expected screen.
		do {
			org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
			assertNotNull("not started: " + expected.getSimpleName(), next);
			intent = next.intent;
		} while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(expected.getName()));
		return intent;
	}

	/**
	 * Menus made for screens without a toolbar are kept per activity, so repeated item() calls see
	 * the same menu and its enabled states; weak keys let finished activities be collected.
	 */
	private static final Map<Activity, Menu> MENUS = new WeakHashMap<Activity, Menu>();

	private static MenuItem item(Activity a, int id) {
		ShadowLooper.idleMainLooper();
		Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
		// A toolbar's own menu is used when the screen has one; otherwise the remembered menu is
		// looked up.
		Menu menu = toolbar != null ? toolbar.getMenu() : MENUS.get(a);
		if (menu == null) {
			// the framework bar's menu, as the window asks the screen for it
			menu = new RoboMenu(a);
			// The screen fills a RoboMenu through onCreateOptionsMenu, as the window would for the
			// framework bar.
			a.onCreateOptionsMenu(menu);
			MENUS.put(a, menu);
		}
		MenuItem item = menu.findItem(id);
		assertNotNull(item);
		return item;
	}

	/** Taps an action of the step's bar as a user can: only when it is enabled. */
	private static void tap(Activity a, int id) {
		MenuItem item = item(a, id);
		assertTrue("disabled " + a.getResources().getResourceEntryName(id), item.isEnabled());
		// The screen's handler is called directly with the item, then the looper is idled so the
		// work it posts runs.
		a.onOptionsItemSelected(item);
		ShadowLooper.idleMainLooper();
	}

	/** The gallery hands back a picture. */
	private static void pickImage(Activity image) throws Exception {
		image.findViewById(R.id.btn_select_a_photo).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(image).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picture is an 8 by 6 PNG written to a temporary file and returned as a file URI with
		// RESULT_OK, after the step is checked to have asked with ACTION_PICK.
		File file = File.createTempFile("gallery", ".png");
		java.awt.image.BufferedImage png = new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(png, "png", file);
		shadowOf(image).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** Taps the date field and answers the date picker, then the time picker. */
	private static String text(Activity a, int id) {
		// Returns the text of any TextView, EditText fields included, as a String.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void clickRow(ListView list, String label) {
		// Each row is rendered through the adapter's getView to read its text, and the first row
		// containing the label is clicked with its position and item id; without a match the test
		// fails.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (JobScreens.textOf(row).contains(label)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + label);
	}
}
