/*
 * Produces a blurred, mutable copy of a bitmap in plain Java. The image is scaled to 40% of its
 * size, its pixels are read into an int array, run through a horizontal and then a vertical
 * box-blur pass, and written back. The passes swap between pixels and a temporary array, so the
 * final result lands back in pixels. Working on the smaller bitmap cuts the work per pass and
 * widens the blur compared with the original size.
 */
package it.smart21.android.gootta.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap: it is scaled down, then box-blurred horizontally and vertically.
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 8;

    public static Bitmap blur(Context context, Bitmap image) {
        // Sizes are kept at least 1 px; for example a height of 3 gives 1.2, which rounds to 1,
        // and a height of 1 gives 0.4, which rounds to 0 and is raised to 1.
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));

        // The ARGB_8888 copy is mutable, which setPixels requires, and it leaves the input bitmap
        // untouched.
        Bitmap outputBitmap = Bitmap.createScaledBitmap(image, width, height, false)
                .copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        outputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] tmp = new int[width * height];
        boxBlur(pixels, tmp, width, height, BLUR_RADIUS, true);
        boxBlur(tmp, pixels, width, height, BLUR_RADIUS, false);

        outputBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return outputBitmap;
    }

    /**
     * One pass of a box blur along rows (horizontal) or columns: each pixel becomes the mean of
     * the pixels within radius on that line, clamped at the edges.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the line's ends, so with radius 8 the first pixel
                // averages 9 values and a middle pixel averages 17; count divides by the real
                // number taken.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = horizontal ? in[line * width + k] : in[k * width + line];
                    // Each channel is 0 to 255, so a sum of at most 17 values stays well within an
                    // int.
                    a += (p >>> 24) & 0xff;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                int index = horizontal ? line * width + i : i * width + line;
                // Integer division truncates, and each mean stays in 0 to 255, so the shifted
                // channels do not overlap.
                out[index] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
