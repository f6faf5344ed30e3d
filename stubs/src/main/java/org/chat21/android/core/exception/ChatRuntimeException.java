// Stand-in for the chat SDK: the error its callbacks report.
package org.chat21.android.core.exception;

public class ChatRuntimeException extends RuntimeException {

	public ChatRuntimeException(String message) {
		super(message);
	}
}
