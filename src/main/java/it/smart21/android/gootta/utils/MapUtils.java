package it.smart21.android.gootta.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Builds the address of a static map image centred on a position, with a marker on it, on the same
 * static map service the app's other screens use.
 */
public class MapUtils {

    private static final String TAG = MapUtils.class.getName();

    public static final int MAP_ZOOM = 15;
    public static final int MAP_WIDTH = 600;
    public static final int MAP_HEIGHT = 300;
    public static final String MAP_TYPE = "roadmap";
    public static final String MAP_MARKER_COLOR = "red";

    public static String getStaticMapUrl(double lat, double lon, int zoom, int width, int height,
                                         int scale, String mapType, String markerColor) {
        String center = String.format(Locale.US, "%f,%f", lat, lon);
        String url = "http://maps.googleapis.com/maps/api/staticmap?center=" + center +
                "&zoom=" + zoom +
                "&size=" + width + "x" + height +
                "&scale=" + scale +
                "&maptype=" + mapType +
                "&markers=color:" + markerColor + "%7C" + center;
        Log.d(TAG, "getStaticMapUrl: " + url);
        return url;
    }
}
