package it.smart21.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drawable and bitmap helpers.
 */
public class ImageUtils {

	public static final int POSITION_LEFT = 0;

	/**
	 * Returns a copy of the drawable resource tinted with the color resource; the shared drawable
	 * is not changed.
	 */
	public static Drawable changeDrawableColor(Context context, int colorRes, int drawableRes) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
		int color = ContextCompat.getColor(context, colorRes);
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}

	/**
	 * Sets the drawable as the left compound drawable of the view (callers pass POSITION_LEFT or null).
	 */
	public static void setDrawablePosition(TextView view, Drawable drawable, Integer position) {
		view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}

	/**
	 * The gallery answers with a content URI; the upload reads a file, so the file path is looked
	 * up in the MediaStore DATA column. When the provider has no path the URI is kept as it is.
	 */
	public static Uri toFileUri(Uri contentUri, Context context) {
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, filePathColumn, null, null, null);
		Uri result = contentUri;
		if (cursor != null) {
			try {
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				if (cursor.moveToFirst() && columnIndex >= 0) {
					String imagePath = cursor.getString(columnIndex);
					if (imagePath != null) {
						result = Uri.fromFile(new File(imagePath));
					}
				}
			} finally {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Decodes the image behind a content or file Uri.
	 */
	public static Bitmap getBitmapFromUri(Uri uri, Context context) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null) {
			throw new IOException("cannot open image " + uri);
		}
		try {
			Bitmap image = BitmapFactory.decodeStream(in);
			if (image == null) {
				throw new IOException("cannot decode image " + uri);
			}
			return image;
		} finally {
			in.close();
		}
	}
}
