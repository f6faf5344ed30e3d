/*
 * Keeps two kinds of change apart. saveFullName sends a new name and closes the screen. Each photo
 * action comes back from the change-photo dialog through a delegate method, is shown in the
 * ImageView and is uploaded at once through uploadPhoto. imageUri is the state shared by takePhoto
 * and onActivityResult. It is saved with the instance state because the activity may be re-created
 * while the camera is open.
 */
package it.smart21.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;

import it.smart21.android.R;
import it.smart21.android.fragments.ChangeUserProfileImageDialogFragment;
import it.smart21.android.model.ChangeUserProfileImageDialogDelegate;
import it.smart21.android.model.User;
import it.smart21.android.model.UserDAO;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.ImageUtils;

import java.io.File;

/**
 * Edits the profile of the logged user: the full name (saved through UserDAO.changeFullName) and
 * the photo (taken, chosen or deleted through the change-photo dialog and uploaded at once). It
 * answers RESULT_OK once something changed, so the profile is loaded again.
 */
public class EditProfileActivity extends AppCompatActivity implements ChangeUserProfileImageDialogDelegate {
	private static final String TAG = "EditProfileActivity";

	private ImageView ivUserPhoto;
	private EditText etFullName;
	private User user;
	private UserDAO userDAO;
	/**
	 * Location of the last photo taken or chosen; null before any photo and after a delete.
	 */
	private Uri imageUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		// Restored before anything else, so a camera result delivered to a re-created activity
		// still finds its file.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
		}
		setContentView(R.layout.edit_profile_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		user = FUtils.getUserLogged(this);
		// Without a logged user there is no profile to edit, so the screen closes at once and
		// nothing below runs.
		if (user == null) {
			finish();
			return;
		}
		userDAO = new UserDAO(this);

		ivUserPhoto = (ImageView) findViewById(R.id.ivUserPhoto);
		etFullName = (EditText) findViewById(R.id.etFullName);
		etFullName.setText(user.getFullName());

		// The photo is read from the service, skipping the caches, so a new photo shows at once.
		String userPhotoPath = FUtils.getPathUserPhoto(user.getUsername(), this);
		AQuery aq = new AQuery(this);
		aq.id(R.id.ivUserPhoto).image(userPhotoPath, false, false, 0, R.drawable.ic_user_image_null);

		ivUserPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeUserProfileImageDialogFragment myDialog = ChangeUserProfileImageDialogFragment.newInstance(true);
				myDialog.show(getSupportFragmentManager(), "ChangePhoto");
			}
		});

		findViewById(R.id.btnSaveProfile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveFullName();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("imageUri", imageUri);
	}

	private void saveFullName() {
		String fullName = etFullName.getText().toString().trim();
		// A blank name is ignored and the screen stays open.
		if (fullName.length() == 0) {
			return;
		}
		// The comparison uses the trimmed text, so typing "X " over a stored "X" sends nothing and
		// closes without a result.
		if (!fullName.equals(user.getFullName())) {
			Log.d(TAG, "saveFullName");
			userDAO.changeFullName(fullName, user);
			// RESULT_OK is set before finish so the caller reloads the profile. A photo upload
			// earlier in the same visit will already have set it.
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void takePhoto() {
		Log.d(TAG, "takePhoto");
		// Both a camera and an app that handles ACTION_IMAGE_CAPTURE are required; otherwise only
		// a message appears.
		if (FUtils.hasDeviceCamera(this) && FUtils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
			try {
				File photo = FUtils.createImageFile(this);
				// Kept in a field: the camera writes there and case 5 reads it back.
				imageUri = Uri.fromFile(photo);
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the image into that file. For that reason
				// onActivityResult reads imageUri rather than the returned intent.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(takePictureIntent, FUtils.TAKE_PHOTO_REQUEST);
			} catch (Exception e) {
				e.printStackTrace();
				FUtils.printMessage(this, getString(R.string.message_no_camera_intent), Toast.LENGTH_SHORT);
			}
		} else {
			FUtils.printMessage(this, getString(R.string.message_no_camera), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void choosePhoto() {
		Log.d(TAG, "choosePhoto");
		// Picks from the images on external storage. The returned content Uri is turned into a
		// file Uri in onActivityResult.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, FUtils.SELECT_PHOTO_REQUEST);
	}

	@Override
	public void deletePhoto() {
		Log.d(TAG, "deletePhoto");
		ivUserPhoto.setImageResource(R.drawable.ic_user_image_null);
		imageUri = null;
		// A null image removes the photo on the service.
		uploadPhoto(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case FUtils.TAKE_PHOTO_REQUEST:
				if (resultCode == RESULT_OK) {
					// Only the saved field tells where the camera wrote the photo.
					showPhoto(imageUri);
					uploadPhoto(imageUri);
				}
				break;
			case FUtils.SELECT_PHOTO_REQUEST:
				// A cancelled pick, or an answer without a Uri, leaves the current photo and
				// imageUri untouched.
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
					imageUri = ImageUtils.toFileUri(data.getData(), this);
					showPhoto(imageUri);
					uploadPhoto(imageUri);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPhoto(Uri uri) {
		// If the bitmap cannot be read, the old image stays in place; the upload is started by the
		// caller regardless.
		try {
			ivUserPhoto.setImageBitmap(ImageUtils.getBitmapFromUri(uri, this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void uploadPhoto(Uri uri) {
		Log.d(TAG, "uploadPhoto");
		userDAO.uploadPhoto(uri, user);
		// Set on every upload, a delete included, so the caller reloads the profile.
		setResult(RESULT_OK);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
