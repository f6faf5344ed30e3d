// Stand-in for Firebase Realtime Database: the error thrown when a value cannot be stored or read
// back into a class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
