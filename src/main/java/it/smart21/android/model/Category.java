/*
 * Holds one category exactly as its constructor receives it, and nothing can change it afterwards.
 * Every field except name has a getter, and name is read only by toString.
 */
package it.smart21.android.model;

import java.io.Serializable;

/**
 * A node of the category tree. The visibility code tells which lists show the category (10, 20
 * or 30, see CategoriesListAdapter); otype chooses the wizard of its contents.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String label;
	private String parent;
	private String path;
	private String otype;
	/**
	 * Read through isAllowUserContentCreation.
	 */
	private boolean allowUserContentCreation;
	private int visibility;

	public Category(String id, String name, String label, String parent, String path, String otype,
			boolean allowUserContentCreation, int visibility) {
		this.id = id;
		this.name = name;
		this.label = label;
		this.parent = parent;
		this.path = path;
		this.otype = otype;
		this.allowUserContentCreation = allowUserContentCreation;
		this.visibility = visibility;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getParent() {
		return parent;
	}

	public String getPath() {
		return path;
	}

	public String getOtype() {
		return otype;
	}

	public boolean isAllowUserContentCreation() {
		return allowUserContentCreation;
	}

	public int getVisibility() {
		return visibility;
	}

	@Override
	public String toString() {
		// Only id, name and label are shown, which keeps log lines short.
		return "Category [id=" + id + ", name=" + name + ", label=" + label + "]";
	}

}
