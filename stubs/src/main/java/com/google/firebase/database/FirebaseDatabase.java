// Stand-in for Firebase Realtime Database: one tree of values kept in this process (nothing is
// sent anywhere). Any URL reaches the same tree through its path. Value listeners run on the main
// thread once when added and again after each change of their node.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the whole tree in one map and applies each write or update under the database lock, then
 * posts a fresh snapshot to every registration whose node value changed. getInstance needs no app
 * set up here, unlike the library, where it throws IllegalStateException when no default
 * FirebaseApp is initialized.
 */
public class FirebaseDatabase {

	private static FirebaseDatabase instance;

	// nodes are Map<String, Object> (ValueMapper.newNode), leaves String, Long, Double or Boolean
	private final Map<String, Object> root = ValueMapper.newNode();
	private final List<Registration> registrations = new ArrayList<Registration>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static class Registration {
		final DatabaseReference ref;
		final ValueEventListener listener;

		Registration(DatabaseReference ref, ValueEventListener listener) {
			this.ref = ref;
			this.listener = listener;
		}
	}

	private FirebaseDatabase() {
	}

	public static synchronized FirebaseDatabase getInstance() {
		if (instance == null) {
			instance = new FirebaseDatabase();
		}
		return instance;
	}

	public DatabaseReference getReference() {
		return new DatabaseReference(this, new ArrayList<String>());
	}

	public DatabaseReference getReference(String path) {
		return getReference().child(path);
	}

	/** Any URL: only its path counts, e.g. "https://host/a/b" is the node a/b. */
	public DatabaseReference getReferenceFromUrl(String url) {
		// Unlike the library, which throws DatabaseException for a URL outside its configured
		// database, this ignores the host.
		String path = url;
		int scheme = url.indexOf("://");
		if (scheme >= 0) {
			int slash = url.indexOf('/', scheme + 3);
			path = slash < 0 ? "" : url.substring(slash);
		}
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return getReference(path);
	}

	/**
	 * Keys are not checked here, while the library rejects paths holding '.', '#', '$', '[' or
	 * ']'.
	 */
	static List<String> split(String path) {
		List<String> keys = new ArrayList<String>();
		for (String key : path.split("/")) {
			if (!key.isEmpty()) {
				keys.add(key);
			}
		}
		return keys;
	}

	void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	void write(List<String> path, Object value) {
		Object node = ValueMapper.toTree(value);
		synchronized (this) {
			List<Object> before = valuesOfListeners();
			put(path, node);
			notifyChanged(before);
		}
	}

	void update(List<String> path, Map<String, Object> values) {
		List<List<String>> paths = new ArrayList<List<String>>();
		List<Object> nodes = new ArrayList<Object>();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			List<String> childPath = new ArrayList<String>(path);
			childPath.addAll(split(entry.getKey()));
			paths.add(childPath);
			nodes.add(ValueMapper.toTree(entry.getValue()));
		}
		synchronized (this) {
			List<Object> before = valuesOfListeners();
			for (int i = 0; i < paths.size(); i++) {
				put(paths.get(i), nodes.get(i));
			}
			notifyChanged(before);
		}
	}

	synchronized void addListener(DatabaseReference ref, ValueEventListener listener) {
		Registration registration = new Registration(ref, listener);
		registrations.add(registration);
		deliver(registration, read(ref.getPath()));
	}

	synchronized void removeListener(ValueEventListener listener) {
		for (int i = registrations.size() - 1; i >= 0; i--) {
			if (registrations.get(i).listener == listener) {
				registrations.remove(i);
			}
		}
	}

	private List<Object> valuesOfListeners() {
		List<Object> values = new ArrayList<Object>();
		for (Registration registration : registrations) {
			values.add(read(registration.ref.getPath()));
		}
		return values;
	}

	private void notifyChanged(List<Object> before) {
		for (int i = 0; i < before.size(); i++) {
			Registration registration = registrations.get(i);
			Object after = read(registration.ref.getPath());
			Object old = before.get(i);
			if (old == null ? after != null : !old.equals(after)) {
				deliver(registration, after);
			}
		}
	}

	private void deliver(final Registration registration, final Object value) {
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (FirebaseDatabase.this) {
					if (!registrations.contains(registration)) {
						return;
					}
				}
				registration.listener.onDataChange(new DataSnapshot(registration.ref, value));
			}
		});
	}

	/** A copy of the value at the path, or null. */
	private Object read(List<String> path) {
		Object node = root;
		for (String key : path) {
			if (!(node instanceof Map)) {
				return null;
			}
			node = ((Map<?, ?>) node).get(key);
		}
		if (node == root && root.isEmpty()) {
			return null;
		}
		return ValueMapper.copy(node);
	}

	/** Sets the value at the path (null removes it) and drops the nodes left empty. */
	@SuppressWarnings("unchecked")
	private void put(List<String> path, Object value) {
		if (path.isEmpty()) {
			root.clear();
			if (value instanceof Map) {
				root.putAll((Map<String, Object>) value);
			}
			return;
		}
		List<Map<String, Object>> parents = new ArrayList<Map<String, Object>>();
		Map<String, Object> node = root;
		for (int i = 0; i < path.size() - 1; i++) {
			parents.add(node);
			Object child = node.get(path.get(i));
			if (!(child instanceof Map)) {
				if (value == null) {
					return;
				}
				child = ValueMapper.newNode();
				node.put(path.get(i), child);
			}
			node = (Map<String, Object>) child;
		}
		String key = path.get(path.size() - 1);
		if (value != null) {
			node.put(key, value);
			return;
		}
		node.remove(key);
		// prune the parents left without children
		for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
			node = parents.get(i);
			node.remove(path.get(i));
		}
	}
}
