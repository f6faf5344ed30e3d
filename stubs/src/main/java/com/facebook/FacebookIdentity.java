// Stand-in for the Facebook SDK; this class is the stand-in's own (the real SDK has none): the
// identity that a Facebook login signs in. It is read, at each login, from a settings file with
// the keys id, name, email and token: the file named by the system property
// "facebook.identity.file", else "stubs/facebook-identity.properties" relative to the working
// directory. No file, or an empty id, means no identity: a login is then cancelled.
// It also keeps the identity signed in now, which the Graph and share stand-ins answer from.
package com.facebook;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class FacebookIdentity {

	private static final String TAG = "FacebookIdentity";

	public static final String FILE_PROPERTY = "facebook.identity.file";
	public static final String DEFAULT_FILE = "stubs/facebook-identity.properties";

	private static FacebookIdentity signedIn;
	private static int posts;

	public final String id;
	public final String name;
	public final String email;
	public final String token;

	private FacebookIdentity(String id, String name, String email, String token) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.token = token;
	}

	/** The identity in the settings file, or null when none is set. */
	public static FacebookIdentity load() {
		String path = System.getProperty(FILE_PROPERTY);
		File file = new File(path != null && !path.isEmpty() ? path : DEFAULT_FILE);
		if (!file.isFile()) {
			Log.d(TAG, "no identity file: " + file.getAbsolutePath());
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			Log.w(TAG, "cannot read " + file + ": " + e.getMessage());
			return null;
		}
		String id = p.getProperty("id", "").trim();
		if (id.isEmpty())
			return null;
		return new FacebookIdentity(id, p.getProperty("name", "").trim(),
				p.getProperty("email", "").trim(), p.getProperty("token", "").trim());
	}

	public static synchronized FacebookIdentity getSignedIn() {
		return signedIn;
	}

	public static synchronized void setSignedIn(FacebookIdentity identity) {
		signedIn = identity;
	}

	/** A new id for a post of the signed-in identity ("<user id>_<n>"). */
	public static synchronized String newPostId() {
		posts++;
		return (signedIn != null ? signedIn.id : "0") + "_" + posts;
	}
}
