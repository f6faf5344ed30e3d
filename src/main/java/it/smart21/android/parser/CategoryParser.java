package it.smart21.android.parser;

import android.util.Log;

import it.smart21.android.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to parse the JSONObject returned by the server.
 * It contains an items array composed of categories.
 */
public class CategoryParser {
	
	// Logging tag
	private static final String TAG = "CategoryParser";
	
	/**
	 * Method used to parse the JSONObject and obtain the List<Category>.
	 * 
	 * @param jObject the JSONObject returned by the server
	 * @return the parsed list of categories
	 */
	public List<Category> parse(JSONObject jObject){
		Log.d(TAG,"parse");
		// The JSON array containing the categories
		JSONArray jCategories = null;
		try {
			// Categories sit under the items key. A JSONException here is printed rather than
			// thrown.
			jCategories = jObject.getJSONArray("items");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getCategories(jCategories);
	}
	
	/**
	 * Method reading the category objects and creating their corresponding Category instances.
	 * 
	 * @param jCategories the array of JSON objects containing the category objects
	 * @return the list of parsed Category instances
	 */
	private List<Category> getCategories(JSONArray jCategories){
		int categoryCount = jCategories.length();
		List<Category> categoryList = new ArrayList<Category>();
		Category category;
		for(int i=0; i<categoryCount;i++){
 			try {
 				// getCategory returns null when a field can't be read, and that null is still
 				// added, so the list keeps one entry per array element.
 				category = getCategory((JSONObject)jCategories.get(i));
 				categoryList.add(category);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return categoryList;
	}
	
	/**
	 * Method used to obtain a Category instance for a JSON category object.
	 * 
	 * @param jCategory the JSON category object
	 * @return the parsed category instance; <code>null</code> if an error occurred 
	 */
	private Category getCategory(JSONObject jCategory){
		Category category = null;
		try {			
			// isNull is true both for a missing key and for a JSON null, so either case yields an
			// empty string.
			String id = jCategory.isNull("id")?"":jCategory.getString("id"); 
			String name = jCategory.isNull("name")?"":jCategory.getString("name");
			String label = jCategory.isNull("label")?"":jCategory.getString("label");
			String parent = jCategory.isNull("parent")?"":jCategory.getString("parent");
			String path = jCategory.isNull("path")?"":jCategory.getString("path");
			String otype = jCategory.isNull("otype")?"":jCategory.getString("otype");
			// parseBoolean gives true only for "true" in any letter case, so "yes" or "1" become
			// false.
			boolean allowUserContentCreation = jCategory.isNull("allowUserContentCreation")?false:Boolean.parseBoolean(jCategory.getString("allowUserContentCreation"));
			// A missing or null visibility defaults to 30.
			int visibility = jCategory.isNull("visibility")?30:jCategory.getInt("visibility");
			category = new Category(id,name,label,parent,path,otype,allowUserContentCreation,visibility);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return category;
	}
	
}
