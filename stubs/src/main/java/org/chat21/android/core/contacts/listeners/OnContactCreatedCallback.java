// Stand-in for the chat SDK: told on the main thread when ChatManager.createContactFor has stored
// a contact; the exception is null on success.
package org.chat21.android.core.contacts.listeners;

import org.chat21.android.core.exception.ChatRuntimeException;

public interface OnContactCreatedCallback {

	void onContactCreatedSuccess(ChatRuntimeException e);
}
