package it.smart21.android.gootta.utils;

import android.util.Log;

import it.smart21.android.gootta.R;

import java.util.Locale;

/**
 * Builds the address of a static map image centred on a position, with a marker on it. The image
 * is served by the app's own host (R.string.service_host), path "/staticmap".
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
        String host = MyApp.getInstance().getResources().getString(R.string.service_host);
        // The host resource may end with "/"; the path adds its own.
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }

        String center = String.format(Locale.US, "%f,%f", lat, lon);
        String url = host + "/staticmap?center=" + center +
                "&zoom=" + zoom +
                "&size=" + width + "x" + height +
                "&scale=" + scale +
                "&maptype=" + mapType +
                "&markers=color:" + markerColor + "%7C" + center;
        Log.d(TAG, "getStaticMapUrl: " + url);
        return url;
    }
}
