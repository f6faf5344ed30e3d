package it.smart21.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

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
