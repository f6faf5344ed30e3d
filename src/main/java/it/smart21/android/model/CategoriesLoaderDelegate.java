/*
 * Callback through which a category load hands back its list or an error message.
 */
package it.smart21.android.model;

import java.util.List;

public interface CategoriesLoaderDelegate {
	public void categoriesLoaded(List<Category> categories, String error_message);
}
