/*
 * Unchecked exception for app failures that callers need not declare or catch, built from a
 * message, a cause, or both.
 */
package it.smart21.android.exception;

public class Smart21RuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = 5695111784844867623L;

	public Smart21RuntimeException(String detailedMessage){
		super(detailedMessage);
	}

	public Smart21RuntimeException(String detailMessage, Throwable throwable){
		super(detailMessage, throwable);
	}
	
	public Smart21RuntimeException(Throwable throwable){
		super(throwable);
	}
}
