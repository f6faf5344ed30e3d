// Stand-in for the chat SDK: a listener for the count of unread conversations (the app implements
// it but never registers it, so the stand-in never calls it).
package org.chat21.android.core.conversations.listeners;

import org.chat21.android.core.exception.ChatRuntimeException;

public interface UnreadConversationsListener {

	void onUnreadConversationCounted(int count, ChatRuntimeException e);
}
