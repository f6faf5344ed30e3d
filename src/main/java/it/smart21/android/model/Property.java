package it.smart21.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * A named property of a user or of a content, with its list of values, as the parsers read it
 * from the "properties" object of the JSON.
 */
public class Property implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String displayName;
	private List<String> values;

	public Property(String id, String displayName, List<String> values) {
		this.id = id;
		this.displayName = displayName;
		this.values = values;
	}

	public String get_id() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		return "Property [id=" + id + ", displayName=" + displayName + ", values=" + values + "]";
	}

}
