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
	public static final int POSITION_TOP = 1;
	public static final int POSITION_RIGHT = 2;
	public static final int POSITION_BOTTOM = 3;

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
	 * Sets the drawable as compound drawable of the view, at one of the POSITION_* sides; null
	 * means left.
	 */
	public static void setDrawablePosition(TextView view, Drawable drawable, Integer position) {
		int side = (position == null) ? POSITION_LEFT : position;
		switch (side) {
		case POSITION_TOP:
			view.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			break;
		case POSITION_RIGHT:
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
			break;
		case POSITION_BOTTOM:
			view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
			break;
		default:
			view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			break;
		}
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
