// Stand-in for Firebase Realtime Database: a path in the in-process tree of the FirebaseDatabase
// stand-in. Writes change the tree at once; listeners of the paths they touch run on the main
// thread.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DatabaseReference {

	public interface CompletionListener {
		void onComplete(DatabaseError error, DatabaseReference ref);
	}

	private static long lastPushTime;
	private static int pushCount;

	private final FirebaseDatabase database;
	private final List<String> path;

	DatabaseReference(FirebaseDatabase database, List<String> path) {
		this.database = database;
		this.path = Collections.unmodifiableList(path);
	}

	List<String> getPath() {
		return path;
	}

	/** The path may hold slashes, e.g. "/apps/x/contacts". */
	public DatabaseReference child(String pathString) {
		List<String> childPath = new ArrayList<String>(path);
		childPath.addAll(FirebaseDatabase.split(pathString));
		return new DatabaseReference(database, childPath);
	}

	/** A child with a new key; keys made later sort after the earlier ones. */
	public DatabaseReference push() {
		long now = System.currentTimeMillis();
		int count;
		synchronized (DatabaseReference.class) {
			if (now <= lastPushTime) {
				now = lastPushTime;
				pushCount++;
			} else {
				lastPushTime = now;
				pushCount = 0;
			}
			count = pushCount;
		}
		return child(String.format(Locale.US, "-%013d%05d", now, count));
	}

	public String getKey() {
		return path.isEmpty() ? null : path.get(path.size() - 1);
	}

	public void setValue(Object value) {
		database.write(path, value);
	}

	public void setValue(Object value, final CompletionListener listener) {
		database.write(path, value);
		database.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(null, DatabaseReference.this);
			}
		});
	}

	public void updateChildren(Map<String, Object> values) {
		database.update(path, values);
	}

	public void removeValue() {
		database.write(path, null);
	}

	/** Nothing to do: the tree is local. */
	public void keepSynced(boolean keepSynced) {
	}

	public ValueEventListener addValueEventListener(ValueEventListener listener) {
		database.addListener(this, listener);
		return listener;
	}

	public void removeEventListener(ValueEventListener listener) {
		database.removeListener(listener);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String key : path) {
			sb.append('/').append(key);
		}
		return sb.length() == 0 ? "/" : sb.toString();
	}
}
