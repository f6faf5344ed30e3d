// Stand-in for the Facebook SDK: logs in the identity of the settings file (see FacebookIdentity).
// A login, posted on the main thread, reads the file: with no identity it ends in the registered
// callback's onCancel; with one, it makes the current AccessToken (granting the permissions asked
// for, plus those already granted to the same identity) and the current Profile, then calls
// onSuccess. The callback is the last one registered. logOut clears token, profile and identity.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookIdentity;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

	private static final String TAG = "LoginManager";

	private static LoginManager instance;

	private FacebookCallback<LoginResult> callback;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn(permissions);
	}

	public void logOut() {
		Log.d(TAG, "logOut");
		FacebookIdentity.setSignedIn(null);
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	private void logIn(final Collection<String> permissions) {
		final FacebookCallback<LoginResult> callback = this.callback;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				FacebookIdentity identity = FacebookIdentity.load();
				if (identity == null) {
					Log.d(TAG, "login cancelled: no identity set");
					if (callback != null)
						callback.onCancel();
					return;
				}
				Set<String> granted = new HashSet<String>(permissions);
				FacebookIdentity before = FacebookIdentity.getSignedIn();
				AccessToken current = AccessToken.getCurrentAccessToken();
				if (before != null && current != null && before.id.equals(identity.id))
					granted.addAll(current.getPermissions());
				AccessToken token = new AccessToken(identity.token, granted);
				Log.d(TAG, "login of " + identity.id + " with " + granted);
				FacebookIdentity.setSignedIn(identity);
				AccessToken.setCurrentAccessToken(token);
				Profile.setCurrentProfile(new Profile(identity.id, identity.name));
				if (callback != null)
					callback.onSuccess(new LoginResult(token));
			}
		});
	}
}
