// Stand-in for the chat SDK's Glide (3.7) transformation that crops a picture to a circle: the
// largest centered square, with the outside of its inscribed circle made transparent.
package org.chat21.android.utils.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Paints the centered source as a circle of diameter min(width, height) onto a pooled or new
 * ARGB_8888 square; outWidth and outHeight are ignored.
 */
public class CropCircleTransformation extends BitmapTransformation {

	public CropCircleTransformation(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
		Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
		if (result == null) {
			result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}
		BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setTranslate((size - toTransform.getWidth()) / 2f, (size - toTransform.getHeight()) / 2f);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		float radius = size / 2f;
		new Canvas(result).drawCircle(radius, radius, radius, paint);
		return result;
	}

	@Override
	public String getId() {
		return "org.chat21.android.utils.image.CropCircleTransformation";
	}
}
