// Stand-in for the Facebook SDK: the share dialog. The app only builds it, gives it a callback and
// asks whether it can show link content (it can); it never shows it, so nothing else is here.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

public class ShareDialog {

	private static final String TAG = "ShareDialog";

	public ShareDialog(Activity activity) {
	}

	public static boolean canShow(Class<?> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		Log.d(TAG, "registerCallback");
	}
}
