// Stand-in for the Facebook SDK: the profile (id and name) of the signed-in identity. Setting the
// current profile to another one tells every ProfileTracker that is tracking.
package com.facebook;

public class Profile {

	private static Profile current;

	private final String id;
	private final String name;

	public Profile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public static synchronized Profile getCurrentProfile() {
		return current;
	}

	public static void setCurrentProfile(Profile profile) {
		Profile old;
		synchronized (Profile.class) {
			old = current;
			current = profile;
		}
		boolean changed = old == null ? profile != null : profile == null || !old.id.equals(profile.id);
		if (changed) {
			for (ProfileTracker tracker : ProfileTracker.tracking())
				tracker.onCurrentProfileChanged(old, profile);
		}
	}

	@Override
	public String toString() {
		return "Profile " + id + " " + name;
	}
}
