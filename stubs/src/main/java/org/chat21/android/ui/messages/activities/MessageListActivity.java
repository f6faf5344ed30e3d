// Stand-in for the chat SDK: the messages between the current user and one contact (views built
// in code), with a field and a button to write and send a new one; messages are kept in the
// Firebase database stand-in through ChatManager.sendTextMessage.
package org.chat21.android.ui.messages.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.chat21.android.core.ChatManager;
import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows the messages between the logged user and one contact. onStart listens to the node from
 * ChatManager.getMessagesNode and onStop removes the listener. Each change rebuilds the whole
 * list, labelling each message "Me" or the contact's name before its text. Send passes trimmed,
 * non-empty text to sendTextMessage. The activity finishes at once when no user is logged in or no
 * contact id is given.
 */
public class MessageListActivity extends Activity {

	private static final String TAG = MessageListActivity.class.getName();

	public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
	public static final String EXTRA_CONTACT_FULL_NAME = "EXTRA_CONTACT_FULL_NAME";

	private IChatUser contact;
	private IChatUser loggedUser;
	private ArrayAdapter<String> adapter;
	private EditText messageText;
	private DatabaseReference node;

	private final ValueEventListener listener = new ValueEventListener() {
		@Override
		public void onDataChange(DataSnapshot snapshot) {
			adapter.clear();
			for (DataSnapshot child : snapshot.getChildren()) {
				Map<?, ?> message = (Map<?, ?>) child.getValue();
				String sender = loggedUser.getId().equals(message.get("sender")) ? "Me" : contactName();
				adapter.add(sender + ": " + message.get("text"));
			}
		}

		@Override
		public void onCancelled(DatabaseError error) {
			Log.e(TAG, "messages not read: " + error.getMessage());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loggedUser = ChatManager.getInstance().getLoggedUser();
		String contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);
		if (loggedUser == null || contactId == null) {
			Toast.makeText(this, "Chat not available", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		contact = new ChatUser();
		contact.setId(contactId);
		contact.setFullName(getIntent().getStringExtra(EXTRA_CONTACT_FULL_NAME));
		setTitle(contactName());

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(this);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout bar = new LinearLayout(this);
		messageText = new EditText(this);
		messageText.setHint("Write a message");
		bar.addView(messageText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(this);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = messageText.getText().toString().trim();
				if (!text.isEmpty()) {
					ChatManager.getInstance().sendTextMessage(contact, text, null);
					messageText.setText("");
				}
			}
		});
		bar.addView(send);
		layout.addView(bar);
		setContentView(layout);
	}

	private String contactName() {
		return contact.getFullName() != null ? contact.getFullName() : contact.getId();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (contact != null) {
			node = ChatManager.getInstance().getMessagesNode(loggedUser.getId(), contact.getId());
			node.addValueEventListener(listener);
		}
	}

	@Override
	protected void onStop() {
		if (node != null) {
			node.removeEventListener(listener);
			node = null;
		}
		super.onStop();
	}
}
