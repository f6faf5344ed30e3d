// Stand-in for the chat SDK: keeps the list of the app's chat contacts, read from
// apps/<appId>/contacts in the Firebase stand-in and refreshed (on the main thread) when it
// changes. Each contact has the id, e-mail, full name and picture given to createContactFor.
package org.chat21.android.core.contacts.synchronizers;

import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactsSynchronizer {

	private static final String TAG = ContactsSynchronizer.class.getName();

	private final List<IChatUser> contacts = new ArrayList<IChatUser>();

	public ContactsSynchronizer(DatabaseReference contactsNode) {
		contactsNode.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				List<IChatUser> read = new ArrayList<IChatUser>();
				for (DataSnapshot child : snapshot.getChildren()) {
					if (child.getValue() instanceof Map) {
						read.add(toContact(child.getKey(), (Map<?, ?>) child.getValue()));
					}
				}
				synchronized (contacts) {
					contacts.clear();
					contacts.addAll(read);
				}
			}

			@Override
			public void onCancelled(DatabaseError error) {
				Log.e(TAG, "contacts not read: " + error.getMessage());
			}
		});
	}

	private static IChatUser toContact(String id, Map<?, ?> values) {
		IChatUser contact = new ChatUser();
		contact.setId(id);
		contact.setEmail(text(values.get("email")));
		String fullName = (text(values.get("firstname")) + " " + text(values.get("lastname"))).trim();
		contact.setFullName(fullName);
		contact.setProfilePictureUrl(values.get("imageurl") == null ? null : text(values.get("imageurl")));
		return contact;
	}

	private static String text(Object value) {
		return value == null ? "" : value.toString();
	}

	/** A copy of the contacts read so far. */
	public List<IChatUser> getContacts() {
		synchronized (contacts) {
			return new ArrayList<IChatUser>(contacts);
		}
	}
}
