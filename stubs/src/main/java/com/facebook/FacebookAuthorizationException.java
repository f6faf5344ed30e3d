// Stand-in for the Facebook SDK: a login error due to permissions not granted.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
