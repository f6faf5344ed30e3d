package it.smart21.android.parser;

import it.smart21.android.model.Property;
import it.smart21.android.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to parse the JSONObject returned by the server about users.
 */
public class UserParser {
	
	
	/**
	 * Method used to parse the JSONObject and obtain the List<User>.
	 * 
	 * @param jObject the JSONObject returned by the server
	 * @return the parsed list of users
	 */
	public List<User> parse(JSONObject jObject){
		// The JSON array containing the users
		JSONArray jUsers = null;
		try {
			// Users sit under the items key. A JSONException here is printed rather than thrown.
			jUsers = jObject.getJSONArray("items");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getUsers(jUsers);
	}
	
	/**
	 * Method reading the user objects and creating their corresponding User instances.
	 * 
	 * @param jUsers the array of JSON objects containing the user objects
	 * @return the list of parsed User instances
	 */
	private List<User> getUsers(JSONArray jUsers){
		int usersCount = jUsers.length();
		List<User> usersList = new ArrayList<User>();
		User user;
		for(int i=0; i<usersCount;i++){
 			try {
				// A null from getUser is added as is, so entries can be null.
				user = getUser((JSONObject)jUsers.get(i));
				usersList.add(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return usersList;
	}
	
	/**
	 * Method used to obtain a User instance for a JSON user object.
	 * 
	 * @param jUser the JSON user object
	 * @return the parsed user instance; null if an error occurred
	 */
	public static User getUser(JSONObject jUser){
		// This method is public and static, so it can parse a single user object outside a list
		// response.
		User user = null;
		try {
			String username = jUser.isNull("username")?"":jUser.getString("username");
			String fullName = jUser.isNull("fullName")?"":jUser.getString("fullName");
			String email = jUser.isNull("email")?"":jUser.getString("email");
			String photo = jUser.isNull("photo")?"":jUser.getString("photo");
			String basicAuth = jUser.isNull("basicAuth")?"":jUser.getString("basicAuth");
			
			// Retrieve the properties map if existing
			Map<String,Property> properties = new HashMap<String,Property>();
			// Only presence is checked, not isNull. A JSON null or any non-object properties value
			// makes getJSONObject throw, which discards the whole user.
			if(jUser.has("properties")){
				JSONObject jProperties = jUser.getJSONObject("properties");
				properties = getProperties(jProperties);
			}
			// End properties
			user = new User(username, fullName, email, photo,basicAuth,properties);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
	
	/**
	 * Method used to obtain the properties map of a certain user.
	 * 
	 * @param jProperties the JSON object containing the properties
	 * @return the Map<String,Property> including the properties of the current user.
	 */
	private static Map<String,Property> getProperties(JSONObject jProperties){
		// Unlike in getUser, a failure here keeps the user: any Exception stops the loop and
		// returns the entries read so far.
		Map<String,Property> properties = new HashMap<String,Property>();
		try {
			Iterator<?> keysIterator = jProperties.keys();
			String keyStr;
			JSONObject valueObj;
			Property property;
			while(keysIterator.hasNext()){
				keyStr = (String)keysIterator.next();
				// Each value must itself be a JSON object describing one property.
				valueObj = (JSONObject) jProperties.get(keyStr);
				property = getProperty(valueObj);
				// getProperty may return null, and that null is stored under the key.
				properties.put(keyStr, property);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return properties;
	}
	
	/**
	 * Method used to obtain a Property instance from a JSON property object,
	 * contained in the JSON object of the properties corresponding to a given user.
	 * 
	 * @param jProperty - the JSON property object
	 * @return a Property instance mapping the data contained in the JSON one
	 */
	private static Property getProperty(JSONObject jProperty){
		Property property = null;
		try {
			// A missing values array gives an empty list. Each element is read as a string.
			String id = jProperty.isNull("id")? "":jProperty.getString("id");
			String displayName = jProperty.isNull("displayName")?"":jProperty.getString("displayName");
			final JSONArray jValues = jProperty.isNull("values")?null:jProperty.getJSONArray("values");
			final List<String> values = new ArrayList<String>();
			if(jValues!=null){
				String value;
				for(int i=0; i<jValues.length(); i++){
					value = jValues.getString(i);
					values.add(value);
				}
			}
			property = new Property(id,displayName,values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return property;
	}

}
