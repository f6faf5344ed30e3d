package it.smart21.android.parser;

import android.util.Log;

import it.smart21.android.model.Shop;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to parse the JSONObject returned by the server.
 * It contains an items array composed of shop objects.
 */
public class ShopParser {
	
	// Logging tag
	private static final String TAG = "ShopParser";
	
	/**
	 * Method used to parse the JSONObject and obtain the List<Shop>.
	 * 
	 * @param jObject the JSONObject returned by the server
	 * @return the parsed list of shops
	 */
	public List<Shop> parse(JSONObject jObject){
		// The JSON array containing the shops
		JSONArray jShops = null;
		try {
			// Shops sit under the items key. A JSONException here is printed rather than thrown.
			jShops = jObject.getJSONArray("items");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getShops(jShops);
	}
	
	/**
	 * Method reading the shop objects and creating their corresponding Shop instances.
	 * 
	 * @param jShops the array of JSON objects containing the shop objects
	 * @return the list of parsed Shop instances
	 */
	private List<Shop> getShops(JSONArray jShops){
		int shopsCount = jShops.length();
		List<Shop> shopList = new ArrayList<Shop>();
		Shop shop;
		for(int i=0; i<shopsCount;i++){
 			try {
				// A null from getShop is added as is, so entries can be null.
				shop = getShop((JSONObject)jShops.get(i));
				shopList.add(shop);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return shopList;
	}
	
	/**
	 * Method used to obtain a Shop instance for a JSON shop object.
	 * 
	 * @param jShop the JSON shop object
	 * @return the parsed shop instance; <code>null</code> if an error occurred 
	 */
	private Shop getShop(JSONObject jShop){
		Shop shop = null;
		try {			
			// Each field becomes an empty string when missing or JSON null.
			String id = jShop.isNull("id")?"":jShop.getString("id"); 
			String name = jShop.isNull("name")?"":jShop.getString("name");
			String description = jShop.isNull("description")?"":jShop.getString("description");
			String lat = jShop.isNull("lat")?"":jShop.getString("lat");
			String lon = jShop.isNull("lon")?"":jShop.getString("lon");
			String country = jShop.isNull("country")?"":jShop.getString("country");
			String city = jShop.isNull("city")?"":jShop.getString("city");
			String address = jShop.isNull("address")?"":jShop.getString("address");
			String formatted_address = jShop.isNull("formatted_address")?"":jShop.getString("formatted_address");
			String phone = jShop.isNull("phone")?"":jShop.getString("phone");
			String website = jShop.isNull("website")?"":jShop.getString("website");
			String email = jShop.isNull("email")?"":jShop.getString("email");
			String cover = jShop.isNull("cover")?"":jShop.getString("cover");
			String source = jShop.isNull("source")?"":jShop.getString("source");
			String reference = jShop.isNull("reference")?"":jShop.getString("reference");
			String createdBy = jShop.isNull("createdBy")?"":jShop.getString("createdBy");
			String createdOn = jShop.isNull("createdOn")?"":jShop.getString("createdOn");
			// properties is kept as its raw JSON text, not turned into a Property map as in
			// ContentParser and UserParser.
			String properties = jShop.isNull("properties")?"":jShop.getString("properties");
			
			shop = new Shop(id,name,description,lat,lon,country,city,address,
					formatted_address,phone,website,email,cover,source,reference,
					createdBy,createdOn,properties);
			
			// Every parsed shop is logged at debug level, once per array element.
			Log.d(TAG,shop.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return shop;
	}

}
