// Stand-in for the Facebook SDK: the token of the signed-in identity and the permissions granted
// to it. The current token is set by a login (LoginManager) and cleared by logOut; null when
// nobody is signed in.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

	private static AccessToken current;

	private final String token;
	private final Set<String> permissions;

	public AccessToken(String token, Collection<String> permissions) {
		this.token = token;
		this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public Set<String> getPermissions() {
		return permissions;
	}
}
