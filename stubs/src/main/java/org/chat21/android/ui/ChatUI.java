// Stand-in for the chat SDK's screens: the list of the current user's conversations as a
// (support) fragment put into the caller's container, and the messages screen for one contact.
package org.chat21.android.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.users.models.IChatUser;
import org.chat21.android.ui.conversations.fragments.ConversationListFragment;
import org.chat21.android.ui.messages.activities.MessageListActivity;

public class ChatUI {

	private static final String TAG = ChatUI.class.getName();

	private static ChatUI instance;

	private ChatUI() {
	}

	public static synchronized ChatUI getInstance() {
		if (instance == null) {
			instance = new ChatUI();
		}
		return instance;
	}

	public void openConversationsListFragment(FragmentManager fragmentManager, int containerId) {
		fragmentManager.beginTransaction()
				.replace(containerId, new ConversationListFragment())
				.commitAllowingStateLoss();
	}

	public void openConversationMessagesActivity(IChatUser contact) {
		Context context = ChatManager.getInstance().getContext();
		if (context == null) {
			Log.e(TAG, "openConversationMessagesActivity: no context");
			return;
		}
		Intent intent = new Intent(context, MessageListActivity.class);
		intent.putExtra(MessageListActivity.EXTRA_CONTACT_ID, contact.getId());
		intent.putExtra(MessageListActivity.EXTRA_CONTACT_FULL_NAME, contact.getFullName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
