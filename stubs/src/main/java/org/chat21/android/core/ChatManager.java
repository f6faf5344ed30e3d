// Stand-in for the chat SDK's entry point: start() keeps the context, the app id and the current
// user; contacts are stored under apps/<appId>/contacts, and conversations and messages under
// tenantUsers/<tenant>-<user id>/{conversations,messages} in the Firebase database stand-in
// (tenant = the app's "tenant" string). The current user is the one signed in to FirebaseAuth.
package org.chat21.android.core;

import android.content.Context;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.chat21.android.core.contacts.listeners.OnContactCreatedCallback;
import org.chat21.android.core.contacts.synchronizers.ContactsSynchronizer;
import org.chat21.android.core.exception.ChatRuntimeException;
import org.chat21.android.core.users.models.ChatUser;
import org.chat21.android.core.users.models.IChatUser;
import org.chat21.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ChatManager {

	private static final String TAG = ChatManager.class.getName();

	private static ChatManager instance;

	private Context context;
	private String appId;
	private IChatUser startedUser;
	private ContactsSynchronizer contactsSynchronizer;

	public static class Configuration {

		public static String firebaseUrl;
		public static String appId;

		public static class Builder {

			public Builder(String appId) {
			}

			public Configuration build() {
				return new Configuration();
			}
		}
	}

	private ChatManager() {
	}

	public static void start(Context context, IChatUser currentUser) {
		start(context, Configuration.appId != null ? Configuration.appId : appName(context), currentUser);
	}

	public static void start(Context context, String appId, IChatUser currentUser) {
		ChatManager manager = getInstance();
		synchronized (manager) {
			manager.context = context.getApplicationContext();
			manager.startedUser = currentUser;
			manager.setAppId(appId);
		}
		Log.d(TAG, "started for " + currentUser + " in app " + appId);
	}

	/** Works before start() too, with the application's context and name. */
	public static synchronized ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
			instance.context = currentApplication();
			instance.setAppId(Configuration.appId != null ? Configuration.appId : appName(instance.context));
		}
		return instance;
	}

	private void setAppId(String appId) {
		if (appId != null && !appId.equals(this.appId)) {
			this.appId = appId;
			Configuration.appId = appId;
			contactsSynchronizer = new ContactsSynchronizer(contactsNode());
		}
	}

	public synchronized String getAppId() {
		return appId;
	}

	/** The running application, else the context given to start(). */
	public synchronized Context getContext() {
		Context application = currentApplication();
		return application != null ? application : context;
	}

	public synchronized ContactsSynchronizer getContactsSynchronizer() {
		return contactsSynchronizer;
	}

	/** The user signed in to FirebaseAuth (with the details given to start() if it is the same), or null. */
	public synchronized IChatUser getLoggedUser() {
		FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
		if (firebaseUser == null) {
			return null;
		}
		if (startedUser != null && firebaseUser.getUid().equals(startedUser.getId())) {
			return startedUser;
		}
		IChatUser user = new ChatUser();
		user.setId(firebaseUser.getUid());
		user.setEmail(firebaseUser.getEmail());
		return user;
	}

	public void createContactFor(String id, String email, String firstName, String lastName, String imageUrl,
								 final OnContactCreatedCallback callback) {
		if (!StringUtils.isValid(id)) {
			callback.onContactCreatedSuccess(new ChatRuntimeException("The contact id is empty"));
			return;
		}
		Map<String, Object> contact = new HashMap<String, Object>();
		contact.put("uid", id);
		contact.put("email", email);
		contact.put("firstname", firstName);
		contact.put("lastname", lastName);
		contact.put("imageurl", imageUrl);
		contact.put("timestamp", System.currentTimeMillis());
		contactsNode().child(id).setValue(contact, new DatabaseReference.CompletionListener() {
			@Override
			public void onComplete(DatabaseError error, DatabaseReference ref) {
				callback.onContactCreatedSuccess(error == null ? null : new ChatRuntimeException(error.getMessage()));
			}
		});
	}

	/**
	 * Sends from the logged user to the recipient: both users' conversations are updated (with the
	 * extras, when given) and, when the text is not empty, the message is added to both.
	 */
	public void sendTextMessage(IChatUser recipient, String text, Map<String, Object> extras) {
		IChatUser sender = getLoggedUser();
		if (sender == null) {
			throw new ChatRuntimeException("No chat user is signed in");
		}
		long now = System.currentTimeMillis();
		updateConversation(sender.getId(), recipient, text, now, extras);
		updateConversation(recipient.getId(), sender, text, now, extras);
		if (StringUtils.isValid(text)) {
			Map<String, Object> message = new HashMap<String, Object>();
			message.put("sender", sender.getId());
			message.put("sender_fullname", sender.getFullName());
			message.put("recipient", recipient.getId());
			message.put("text", text);
			message.put("timestamp", now);
			String key = getMessagesNode(sender.getId(), recipient.getId()).push().getKey();
			getMessagesNode(sender.getId(), recipient.getId()).child(key).setValue(message);
			getMessagesNode(recipient.getId(), sender.getId()).child(key).setValue(message);
		}
	}

	private void updateConversation(String userId, IChatUser other, String text, long now, Map<String, Object> extras) {
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("convers_with", other.getId());
		if (other.getFullName() != null) {
			values.put("convers_with_fullname", other.getFullName());
		}
		values.put("timestamp", now);
		if (StringUtils.isValid(text)) {
			values.put("last_message_text", text);
		}
		if (extras != null) {
			values.put("extras", extras);
		}
		getConversationsNode(userId).child(other.getId()).updateChildren(values);
	}

	public DatabaseReference getConversationsNode(String userId) {
		return userNode(userId).child("conversations");
	}

	/** The messages of the user's conversation with the other user. */
	public DatabaseReference getMessagesNode(String userId, String otherId) {
		return userNode(userId).child("messages").child(otherId);
	}

	private DatabaseReference userNode(String userId) {
		String tenant = stringResource(getContext(), "tenant");
		if (tenant == null) {
			tenant = getAppId();
		}
		return FirebaseDatabase.getInstance().getReference().child("tenantUsers").child(tenant + "-" + userId);
	}

	private DatabaseReference contactsNode() {
		return FirebaseDatabase.getInstance().getReference().child("apps").child(String.valueOf(appId)).child("contacts");
	}

	private static String appName(Context context) {
		String name = stringResource(context, "app_name");
		return name != null ? name : "chat";
	}

	/** The app's string resource of that name, or null. */
	private static String stringResource(Context context, String name) {
		if (context == null) {
			return null;
		}
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}

	/** The running application (also for callers that never gave a context), or null. */
	private static Context currentApplication() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			Log.e(TAG, "no application context: " + e.getMessage());
			return null;
		}
	}
}
