// Stand-in for Firebase Authentication: the accounts and the signed-in user are kept in this
// process. It is a sign-in service, so passwords are not checked: signing in with a name that has
// no account yet creates it. Tasks complete at once; their listeners run on the main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

	private static FirebaseAuth instance;

	private final Map<String, FirebaseUser> accounts = new HashMap<String, FirebaseUser>();
	private FirebaseUser currentUser;

	private FirebaseAuth() {
	}

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null) {
			instance = new FirebaseAuth();
		}
		return instance;
	}

	public synchronized FirebaseUser getCurrentUser() {
		return currentUser;
	}

	public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		TaskCompletionSource<AuthResult> source = new TaskCompletionSource<AuthResult>();
		synchronized (this) {
			if (email == null || email.trim().isEmpty()) {
				source.setException(new IllegalArgumentException("Given String is empty or null"));
			} else if (accounts.containsKey(email)) {
				source.setException(new IllegalStateException("The email address is already in use by another account."));
			} else {
				FirebaseUser user = new FirebaseUser(email, email);
				accounts.put(email, user);
				currentUser = user;
				source.setResult(result(user));
			}
		}
		return source.getTask();
	}

	public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		TaskCompletionSource<AuthResult> source = new TaskCompletionSource<AuthResult>();
		synchronized (this) {
			if (email == null || email.trim().isEmpty()) {
				source.setException(new IllegalArgumentException("Given String is empty or null"));
			} else {
				FirebaseUser user = accounts.get(email);
				if (user == null) {
					user = new FirebaseUser(email, email);
					accounts.put(email, user);
				}
				currentUser = user;
				source.setResult(result(user));
			}
		}
		return source.getTask();
	}

	public synchronized void signOut() {
		currentUser = null;
	}

	private static AuthResult result(final FirebaseUser user) {
		return new AuthResult() {
			@Override
			public FirebaseUser getUser() {
				return user;
			}
		};
	}
}
