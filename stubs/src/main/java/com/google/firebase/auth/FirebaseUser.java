// Stand-in for Firebase Authentication: an account kept by the FirebaseAuth stand-in. Its uid is
// the name it signed up or signed in with (an e-mail or a username), as given.
package com.google.firebase.auth;

public class FirebaseUser {

	private final String uid;
	private final String email;

	FirebaseUser(String uid, String email) {
		this.uid = uid;
		this.email = email;
	}

	public String getUid() {
		return uid;
	}

	public String getEmail() {
		return email;
	}
}
