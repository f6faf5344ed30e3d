// Stand-in for the chat SDK: a chat user (the signed-in user or a contact). The id is the user's
// Firebase uid.
package org.chat21.android.core.users.models;

public interface IChatUser {

	String getId();

	void setId(String id);

	String getEmail();

	void setEmail(String email);

	String getFullName();

	void setFullName(String fullName);

	String getProfilePictureUrl();

	void setProfilePictureUrl(String profilePictureUrl);
}
