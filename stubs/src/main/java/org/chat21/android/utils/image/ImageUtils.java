// Stand-in for the chat SDK's image helpers: a drawable tinted with a color resource.
package org.chat21.android.utils.image;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public class ImageUtils {

	public static Drawable changeDrawableColor(Context context, int colorRes, int drawableRes) {
		Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
		drawable.setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_ATOP);
		return drawable;
	}
}
