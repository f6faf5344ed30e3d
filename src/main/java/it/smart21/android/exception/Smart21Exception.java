/*
 * Checked exception for the app's own failures, built from a message, a cause, or both, as with
 * the standard Exception constructors.
 */
package it.smart21.android.exception;

public class Smart21Exception extends Exception {

	private static final long serialVersionUID = 5695111784844867623L;

	public Smart21Exception(String detailedMessage){
		super(detailedMessage);
	}

	public Smart21Exception(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}

	public Smart21Exception(Throwable throwable){
		super(throwable);
	}

}
