// Stand-in for the chat SDK: the current user's conversations, newest first (views built in
// code); a tap opens the messages screen of that conversation.
package org.chat21.android.ui.conversations.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.conversations.models.Conversation;
import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;
import org.chat21.android.ui.ChatUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConversationListFragment extends Fragment {

	private static final String TAG = ConversationListFragment.class.getName();

	private final List<Conversation> conversations = new ArrayList<Conversation>();
	private ArrayAdapter<String> adapter;
	private DatabaseReference node;

	private final ValueEventListener listener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot snapshot) {
			conversations.clear();
			for (DataSnapshot child : snapshot.getChildren()) {
				conversations.add(child.getValue(Conversation.class));
			}
			Collections.sort(conversations, new Comparator<Conversation>() {
				@Override
				public int compare(Conversation a, Conversation b) {
					return Long.compare(time(b), time(a));
				}
			});
			adapter.clear();
			for (Conversation conversation : conversations) {
				String name = conversation.getConvers_with_fullname() != null
						? conversation.getConvers_with_fullname() : conversation.getConvers_with();
				String text = conversation.getLast_message_text() != null ? conversation.getLast_message_text() : "";
				adapter.add(name + "\n" + text);
			}
		}

		@Override
		public void onCancelled(DatabaseError error) {
			Log.e(TAG, "conversations not read: " + error.getMessage());
		}
	};

	private static long time(Conversation conversation) {
		return conversation.getTimestamp() == null ? 0 : conversation.getTimestamp();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getContext());
		ListView list = new ListView(getContext());
		TextView empty = new TextView(getContext());
		empty.setText("No conversations");
		empty.setPadding(32, 32, 32, 32);
		layout.addView(list);
		layout.addView(empty);
		list.setEmptyView(empty);
		adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Conversation conversation = conversations.get(position);
				IChatUser contact = new ChatUser();
				contact.setId(conversation.getConvers_with());
				contact.setFullName(conversation.getConvers_with_fullname());
				ChatUI.getInstance().openConversationMessagesActivity(contact);
			}
		});
		return layout;
	}

	@Override
	public void onStart() {
		super.onStart();
		IChatUser user = ChatManager.getInstance().getLoggedUser();
		if (user != null) {
			node = ChatManager.getInstance().getConversationsNode(user.getId());
			node.addValueEventListener(listener);
		}
	}

	@Override
	public void onStop() {
		if (node != null) {
			node.removeEventListener(listener);
			node = null;
		}
		super.onStop();
	}
}
