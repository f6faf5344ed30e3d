/*
 * Runs the profile photo and profile editing flows under Robolectric against a local test server,
 * which setUp starts before each test. Each photo test clicks the user image, picks an item from
 * the three-entry dialog and captures the activity the app started for a result. It then fakes the
 * other app's answer: a camera writing the output file, or a gallery answering with a content URI.
 * Finally it reads the user's photo back from the server and compares it as text. Gallery is
 * registered under the "media" authority, and its static path field is the state the gallery tests
 * set before delivering a result.
 */
package it.smart21.android.gootta.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.Supplier;

import it.smart21.android.AppTestSupport;
import it.smart21.android.activities.EditProfileActivity;
import it.smart21.android.activities.MainActivity;
import it.smart21.android.gootta.AccountTestSupport;
import it.smart21.android.gootta.R;
import it.smart21.android.gootta.fragments.TabProfileMenuFragment;
import it.smart21.android.utils.FUtils;

/** Job: change the profile photo (take, choose, delete) and edit the profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

	/** The gallery's media provider: a picked image is a content URI whose DATA column is its file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance, so the test can only reach it
		 * through the class; null makes the DATA column null, which forces the app to open the
		 * picture as a stream instead of a file.
		 */
		public static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// One column and one row, whatever URI, projection or selection is asked for, so any
			// lookup of a picked image yields the current path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		AppTestSupport.deviceReady();
	}

	@Test
	public void theProfileTabPhotoOpensTheEditorAndTheNewNameIsShown() throws Exception {
		String user = AccountTestSupport.newUser("edit");
		MainActivity main = AppTestSupport.startApp();
		final View tab = AccountTestSupport.openTab(main, "TAB_MENU_APPLICATION", TabProfileMenuFragment.class).getView();
		// Clicking the photo on the profile tab starts the editor for a result; building the
		// editor from that same intent gives it the extras the app sent.
		tab.findViewById(R.id.iv_user).performClick();
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, next.intent).setup().get();

		EditText name = (EditText) editor.findViewById(R.id.etFullName);
		// The field must come pre-filled with the account's full name, which the test expects to
		// be "Test " followed by the username.
		assertEquals("Test " + user, name.getText().toString());
		name.setText("Anna Bianchi");
		editor.findViewById(R.id.btnSaveProfile).performClick();
		assertTrue(editor.isFinishing());
		// Lets the save request reach the server before the person is read back.
		AppTestSupport.settle();
		assertTrue(AppTestSupport.get("http://localhost/api/people/" + user).contains("Anna Bianchi"));

		// Robolectric does not route the editor's result back on its own, so the editor's result
		// code is handed to the main activity by hand; the tab then updates later, which is why
		// the name is polled with waitFor.
		shadowOf(main).receiveResult(next.intent, shadowOf(editor).getResultCode(), null);
		assertTrue(AppTestSupport.waitFor(new AppTestSupport.Condition() {
			@Override
			public boolean holds() {
				return "Anna Bianchi".equals(((TextView) tab.findViewById(R.id.fullname)).getText().toString());
			}
		}));
	}

	@Test
	public void onTheOwnProfileThePhotoIsTakenChosenAndDeleted() throws Exception {
		String user = AccountTestSupport.newUser("photo");
		// Must come before the menu is used, or the take item would find no capture handler.
		cameraOnTheDevice();
		Robolectric.setupContentProvider(Gallery.class, "media");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoottaUserInfoActivity.class).putExtra("username", user);
		GoottaUserInfoActivity profile = Robolectric.buildActivity(GoottaUserInfoActivity.class, intent).setup().get();
		AppTestSupport.settle();
		// the own profile offers no chat and no review of oneself; with no reviews the average is zero
		assertEquals(View.GONE, profile.findViewById(R.id.boxContacts).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.send_review).getVisibility());
		assertEquals("0.0", ((TextView) profile.findViewById(R.id.average)).getText().toString());

		// take: the camera writes the picture into the file the app gave it
		ShadowActivity.IntentForResult take = pick(profile, 0);
		assertEquals(FUtils.TAKE_PHOTO_REQUEST, take.requestCode);
		byte[] taken = "taken picture".getBytes("UTF-8");
		// Acts as the camera: the bytes go to the file whose URI the app put in EXTRA_OUTPUT, and
		// RESULT_OK carries no data because the app reads the file it chose itself.
		write(new File(((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), taken);
		shadowOf(profile).receiveResult(take.intent, Activity.RESULT_OK, null);
		assertPhoto(user, taken);

		// choose: the gallery answers with a content URI of its own
		ShadowActivity.IntentForResult choose = pick(profile, 1);
		assertEquals(Intent.ACTION_PICK, choose.intent.getAction());
		byte[] chosen = "chosen picture".getBytes("UTF-8");
		File file = File.createTempFile("gallery", ".png");
		write(file, chosen);
		// Set before the result is delivered, because the app queries the provider when it handles
		// the result.
		Gallery.path = file.getPath();
		shadowOf(profile).receiveResult(choose.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertPhoto(user, chosen);

		// delete: the service shows the default picture again
		ShadowAlertDialog.reset();
		profile.findViewById(R.id.iv_user).performClick();
		AppTestSupport.settle();
		// Item 2 is delete, after take at 0 and choose at 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AppTestSupport.settle();
		// Only checks that the stored photo is no longer the chosen one, since the test does not
		// know the content of the default picture.
		assertFalse(new String(chosen, "UTF-8").equals(photo(user)));
	}

	@Test
	public void aPhotoTakenWhileTheSystemRecreatedTheEditorIsUploaded() throws Exception {
		String user = AccountTestSupport.newUser("again");
		cameraOnTheDevice();
		// Built with no intent, so the editor starts for the logged-in user created above.
		ActivityController<EditProfileActivity> editor = Robolectric.buildActivity(EditProfileActivity.class).setup();
		ShadowAlertDialog.reset();
		editor.get().findViewById(R.id.ivUserPhoto).performClick();
		AppTestSupport.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult take = AccountTestSupport.nextForResult(editor.get());

		// while the camera is in front the system destroys the editor and makes it again
		editor.recreate();
		byte[] taken = "picture taken meanwhile".getBytes("UTF-8");
		write(new File(((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), taken);
		shadowOf(editor.get()).receiveResult(take.intent, Activity.RESULT_OK, null);
		assertPhoto(user, taken);
	}

	@Test
	public void aChosenPictureThatHasNoFilePathIsUploadedToo() throws Exception {
		String user = AccountTestSupport.newUser("nopath");
		Robolectric.setupContentProvider(Gallery.class, "media");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoottaUserInfoActivity.class).putExtra("username", user);
		GoottaUserInfoActivity profile = Robolectric.buildActivity(GoottaUserInfoActivity.class, intent).setup().get();
		AppTestSupport.settle();

		// the gallery gives no file path for a picture it keeps elsewhere, but opens it
		ShadowActivity.IntentForResult choose = pick(profile, 1);
		final byte[] chosen = "picture kept elsewhere".getBytes("UTF-8");
		Uri picked = Uri.parse("content://media/external/images/media/8");
		// A null DATA column leaves the app no file path, so the bytes can only come from the
		// stream registered for the same URI.
		Gallery.path = null;
		// The supplier builds a new stream on each call, so every open reads all the bytes from
		// the start.
		shadowOf(profile.getContentResolver()).registerInputStreamSupplier(picked, new Supplier<InputStream>() {
			@Override
			public InputStream get() {
				return new ByteArrayInputStream(chosen);
			}
		});
		shadowOf(profile).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertPhoto(user, chosen);
	}

	/**
	 * Declares the camera feature and registers an activity that resolves ACTION_IMAGE_CAPTURE, so
	 * both a feature check and an intent resolution for capture succeed; the package and class
	 * names are arbitrary.
	 */
	private static void cameraOnTheDevice() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Take";
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/**
	 * Resets the dialog shadow, opens the photo menu and settles so the dialog is shown, checks it
	 * has three items, clicks the given one and returns the next intent started for a result.
	 */
	private static ShadowActivity.IntentForResult pick(GoottaUserInfoActivity profile, int item) {
		ShadowAlertDialog.reset();
		profile.findViewById(R.id.iv_user).performClick();
		AppTestSupport.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(item);
		return AccountTestSupport.nextForResult(profile);
	}

	/**
	 * Settles first so the upload has finished; comparing as UTF-8 text works because every test
	 * payload is plain ASCII.
	 */
	private static void assertPhoto(String user, byte[] expected) throws Exception {
		AppTestSupport.settle();
		assertEquals(new String(expected, "UTF-8"), photo(user));
	}

	private static String photo(String user) {
		// Downloads the photo from the URL that FUtils builds for the user, so the check covers
		// whatever address the app itself uses.
		return AppTestSupport.get(FUtils.getPathUserPhoto(user, RuntimeEnvironment.getApplication()));
	}

	private static void write(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}
}
