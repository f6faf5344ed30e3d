// Stand-in for Firebase Realtime Database: an error handed to listeners. The in-process database
// of the stand-in has no rules and no network, so completion listeners get null.
package com.google.firebase.database;

public class DatabaseError {

	private final String message;

	DatabaseError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public DatabaseException toException() {
		return new DatabaseException("Firebase Database error: " + message);
	}
}
