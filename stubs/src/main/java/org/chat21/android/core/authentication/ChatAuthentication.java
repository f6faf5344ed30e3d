// Stand-in for the chat SDK's sign-in: signs in and out through the FirebaseAuth stand-in (which
// checks no password) and reports to the callbacks on the main thread.
package org.chat21.android.core.authentication;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;

public class ChatAuthentication {

	public interface OnChatLoginCallback {
		void onChatLoginSuccess(IChatUser currentUser);

		void onChatLoginError(Exception e);
	}

	public interface OnChatLogoutCallback {
		void onChatLogoutSuccess();

		void onChatLogoutError(Exception e);
	}

	private static ChatAuthentication instance;

	private ChatAuthentication() {
	}

	public static synchronized ChatAuthentication getInstance() {
		if (instance == null) {
			instance = new ChatAuthentication();
		}
		return instance;
	}

	public FirebaseAuth getFirebaseAuth() {
		return FirebaseAuth.getInstance();
	}

	public void signInWithEmailAndPassword(Activity activity, String email, String password,
										   final OnChatLoginCallback callback) {
		getFirebaseAuth().signInWithEmailAndPassword(email, password)
				.addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						if (task.isSuccessful()) {
							FirebaseUser firebaseUser = task.getResult().getUser();
							IChatUser user = new ChatUser();
							user.setId(firebaseUser.getUid());
							user.setEmail(firebaseUser.getEmail());
							callback.onChatLoginSuccess(user);
						} else {
							callback.onChatLoginError(task.getException());
						}
					}
				});
	}

	public void signOut(String appId, OnChatLogoutCallback callback) {
		getFirebaseAuth().signOut();
		callback.onChatLogoutSuccess();
	}
}
