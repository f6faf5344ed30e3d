// Stand-in for the chat SDK: the plain chat user; two users are equal when their ids are.
package org.chat21.android.core.users.models;

public class ChatUser implements IChatUser {

	private String id;
	private String email;
	private String fullName;
	private String profilePictureUrl;

	public ChatUser() {
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Override
	public String getProfilePictureUrl() {
		return profilePictureUrl;
	}

	@Override
	public void setProfilePictureUrl(String profilePictureUrl) {
		this.profilePictureUrl = profilePictureUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IChatUser)) {
			return false;
		}
		String otherId = ((IChatUser) o).getId();
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return "ChatUser{id='" + id + "', email='" + email + "', fullName='" + fullName
				+ "', profilePictureUrl='" + profilePictureUrl + "'}";
	}
}
