// Stand-in for the Facebook SDK: initialisation. There is nothing to set up; it only logs.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {

	private static final String TAG = "FacebookSdk";

	public static void sdkInitialize(Context context) {
		Log.d(TAG, "sdkInitialize: " + context.getPackageName());
	}
}
