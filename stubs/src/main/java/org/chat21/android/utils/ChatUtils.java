// Stand-in for the chat SDK's helpers: the app's version code.
package org.chat21.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Returns the package's versionCode, or 0 if lookup fails.
 */
public class ChatUtils {

	private static final String TAG = ChatUtils.class.getName();

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getVersionCode: " + e.getMessage());
			return 0;
		}
	}
}
