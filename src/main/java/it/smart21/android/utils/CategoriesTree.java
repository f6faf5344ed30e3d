/*
 * Holds a flat list of categories whose ids are slash-separated paths and answers hierarchy
 * questions about it. It can return the first level, the descendants of an id found by prefix, and
 * a wizard subset. The constructor computes the wizard subset once from two resource arrays;
 * setCategories does not recompute it. Wizard child lookups use each category's parent field
 * rather than id prefixes.
 */
package it.smart21.android.utils;

import android.content.Context;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.model.Category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CategoriesTree implements Serializable {

	private static final String TAG = "CategoriesTree";
	private static final long serialVersionUID = -6549645911325895768L;
	
	private List<Category> categories = null;
	/**
	 * Categories allowed in the wizard, filtered from categories at construction.
	 */
	private List<Category> categoriesWizard = null;
		
	public CategoriesTree(List<Category> categories,Context context) {
		Log.d(TAG, "CategoriesTree");
		this.categories = categories;
		this.categoriesWizard = getWizardCategoriesAllowed(context);
	}
	
	public List<Category> getCategoriesFirstLevel() {
		Log.d(TAG, "getCategoriesFirstLevel");
		List<Category> categoriesFirstLevel = new ArrayList<Category>();
		for(Category category : categories) {
			// First level means exactly two "/" characters. Example: "/x/y" qualifies, "/x/y/z"
			// has three and does not.
			if(findOccurrences(category.getId(),"/") == 2) {
				categoriesFirstLevel.add(category);
			}
		}
		return categoriesFirstLevel;
	}
	
	
	private int findOccurrences(String str,String toFind) {
			// toFind is compiled as a regex. "/" has no special meaning in a regex, so this counts
			// literal slashes.
			Pattern p = Pattern.compile(toFind);
			Matcher m = p.matcher(str);
			int count = 0;
			while (m.find()) {
				count += 1;
		    }
			return count;
	}

	public List<Category> getCategoryChildren(String idCategory) {
		Log.d(TAG, "getCategoryChildren");
		List<Category> children = new ArrayList<Category>();
		for(Category category : categories) {
			// The prefix match returns descendants at any depth, bounded by a "/" so that
			// "/a/b" does not match "/a/bc".
			if(!category.getId().equals(idCategory) && category.getId().startsWith(idCategory + "/")){
				children.add(category);
			}
		}
		return children;
	}

	private List<Category> getCategoriesWizardFirstLevel() {
		Log.d(TAG, "getCategoriesWizardFirstLevel");
		List<Category> categoriesWizardFirstLevel = new ArrayList<Category>();
		for(Category category : categoriesWizard) {
			if(findOccurrences(category.getId(),"/") == 2) {
				categoriesWizardFirstLevel.add(category);
			}
		}
		return categoriesWizardFirstLevel;
	}
	
	private List<Category> getCategoryWizardChildren(String parent) {
		Log.d(TAG, "getCategoryWizardChildren");
		List<Category> children = new ArrayList<Category>();
		for(Category category : categoriesWizard) {
			// Exact parent match, so unlike getCategoryChildren this returns only direct children.
			if(category.getParent().equals(parent)){
				children.add(category);
			}
		}
		return children;
	}
	
	public List<Category> getCategoryWizard(Integer level,String parent) {
		// Level 1 returns the wizard first level. Any other level, or null, uses parent: an empty
		// parent gives null and a null parent throws NullPointerException. Example: (2, "/x/y")
		// returns wizard categories whose parent is "/x/y".
		return ((level != null) && (level == 1)) ? getCategoriesWizardFirstLevel() : (!(parent.isEmpty()) ? getCategoryWizardChildren(parent) : null);
	}
	
	private List<Category> getWizardCategoriesAllowed(Context context) {
		List<Category> categoriesAllowed = new ArrayList<Category>();		
		String typeSupported[] = context.getResources().getStringArray(R.array.wizardContentTypeSupported);
		ArrayList<String> wizardContentTypeSupported = new ArrayList<String>(Arrays.asList(typeSupported));
		
		String categoriesSupported[] = context.getResources().getStringArray(R.array.wizardCategoriesSupported);
		ArrayList<String> wizardCategoriesSupported = new ArrayList<String>(Arrays.asList(categoriesSupported));
		//consento il wizard alle categorie o alla tipologie supportate
		if(wizardCategoriesSupported.size() > 0) {
			for(Category category : categories) {
				String categoryId = category.getId();
				if(wizardCategoriesSupported.contains(categoryId) && category.isAllowUserContentCreation()) {
					categoriesAllowed.add(category);
				}
			}
		}
		else {
			for(Category category : categories) {
				String otype = category.getOtype();
				if(wizardContentTypeSupported.contains(otype) && category.isAllowUserContentCreation()) {
					categoriesAllowed.add(category);
				}
			}
		}	
		return categoriesAllowed;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

}
