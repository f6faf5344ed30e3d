// Stand-in for the Facebook SDK: shares a link as the signed-in identity. The share is logged and,
// on the main thread, reported done to the callback with a new post id; without a current access
// token it ends in onError.
package com.facebook.share;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookIdentity;
import com.facebook.share.model.ShareLinkContent;

public class ShareApi {

	private static final String TAG = "ShareApi";

	public static void share(final ShareLinkContent content, final FacebookCallback<Sharer.Result> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (AccessToken.getCurrentAccessToken() == null || FacebookIdentity.getSignedIn() == null) {
					Log.d(TAG, "share failed, nobody signed in: " + content);
					if (callback != null)
						callback.onError(new FacebookException("No access token"));
					return;
				}
				String postId = FacebookIdentity.newPostId();
				Log.d(TAG, "shared " + postId + ": " + content);
				if (callback != null)
					callback.onSuccess(new Sharer.Result(postId));
			}
		});
	}
}
