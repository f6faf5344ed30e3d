// Stand-in for Firebase Realtime Database: a copy of the value of a node of the FirebaseDatabase
// stand-in at one moment. getValue(Class) fills a class by its no-argument constructor and its
// setters or public fields.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

	private final DatabaseReference ref;
	// a Map<String, Object> node, a String, Long, Double or Boolean, or null when the node is empty
	private final Object value;

	DataSnapshot(DatabaseReference ref, Object value) {
		this.ref = ref;
		this.value = value;
	}

	public String getKey() {
		return ref.getKey();
	}

	public DatabaseReference getRef() {
		return ref;
	}

	public boolean exists() {
		return value != null;
	}

	public Object getValue() {
		return value;
	}

	public <T> T getValue(Class<T> valueType) {
		return ValueMapper.fromTree(value, valueType);
	}

	public long getChildrenCount() {
		return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
	}

	public Iterable<DataSnapshot> getChildren() {
		List<DataSnapshot> children = new ArrayList<DataSnapshot>();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue()));
			}
		}
		return children;
	}
}
