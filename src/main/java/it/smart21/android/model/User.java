package it.smart21.android.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A user of the app; the logged user also carries the basicAuth token the DAOs send. The
 * properties map holds the user's Property objects by name (see UserParser).
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String fullName;
	private String email;
	private String photo;
	private String basicAuth;
	private Map<String, Property> properties;

	/**
	 * The callers that have no properties yet pass an empty map of any value type; the parsers pass
	 * the Map<String,Property> they read.
	 */
	@SuppressWarnings("unchecked")
	public User(String username, String fullName, String email, String photo, String basicAuth,
			Map<String, ?> properties) {
		this.username = username;
		this.fullName = fullName;
		this.email = email;
		this.photo = photo;
		this.basicAuth = basicAuth;
		this.properties = (Map<String, Property>) properties;
	}

	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoto() {
		return photo;
	}

	public String getBasicAuth() {
		return basicAuth;
	}

	public void setBasicAuth(String basicAuth) {
		this.basicAuth = basicAuth;
	}

	public Map<String, Property> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Property> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return "User [username=" + username + ", fullName=" + fullName + ", email=" + email
				+ ", photo=" + photo + ", properties=" + properties + "]";
	}

}
