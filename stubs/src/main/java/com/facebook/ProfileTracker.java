// Stand-in for the Facebook SDK: told when the current Profile changes (on the thread that changes
// it: the main thread). It tracks from its creation until stopTracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {

	private static final List<ProfileTracker> trackers = new ArrayList<ProfileTracker>();

	public ProfileTracker() {
		synchronized (trackers) {
			trackers.add(this);
		}
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
		synchronized (trackers) {
			trackers.remove(this);
		}
	}

	static List<ProfileTracker> tracking() {
		synchronized (trackers) {
			return new ArrayList<ProfileTracker>(trackers);
		}
	}
}
