package it.smart21.android.parser;

import android.content.Context;
import android.util.Log;

import it.smart21.android.R;
import it.smart21.android.model.Content;
import it.smart21.android.model.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to parse the JSONObject returned by the server.
 * It contains an items array composed of contents objects.
 */
public class ContentParser {
	
	// Logging tag
	private static final String TAG = "ContentParser";
	
	/**
	 * The context of the caller.
	 */
	private Context myContext;
	
	
	/**
	 * Constructor.
	 * 
	 * @param myContext - the context of the caller
	 */
	public ContentParser(Context myContext){
		// The context is used only to read the default image dimensions from resources.
		this.myContext = myContext;
	}
	
	/**
	 * Method used to parse the JSONObject and obtain the List<Content>.
	 * 
	 * @param jObject the JSONObject returned by the server
	 * @return the parsed list of contents
	 */
	public List<Content> parse(JSONObject jObject){
		// The JSON array containing the contents
		JSONArray jContents = null;
		try {
			jContents = jObject.getJSONArray("items");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getContents(jContents);
	}
	
	/**
	 * Method reading the content objects and creating their corresponding Content instances.
	 * 
	 * @param jContents the array of JSON objects containing the content objects
	 * @return the list of parsed Content instances
	 */
	private List<Content> getContents(JSONArray jContents){
		int contentsCount = jContents.length();
		List<Content> contentList = new ArrayList<Content>();
		Content content;
		for(int i=0; i<contentsCount;i++){
 			try {
				// A content that fails to parse is added as null rather than skipped.
				content = getContent((JSONObject)jContents.get(i));
				contentList.add(content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return contentList;
	}
	
	/**
	 * Method used to obtain a Content instance for a JSON content object.
	 * 
	 * @param jContent the JSON content object
	 * @return the parsed content instance; <code>null</code> if an error occurred 
	 */
	private Content getContent(JSONObject jContent){
		Content content = null;
		try {
			String id = jContent.isNull("id")?"":jContent.getString("id");
			String title = jContent.isNull("title")?"":jContent.getString("title");
			String description = jContent.isNull("description")?"":jContent.getString("description");
			String shop = jContent.isNull("shop")?"":jContent.getString("shop");
			String shopName = jContent.isNull("shopName")?"":jContent.getString("shopName");
			String shopCity = jContent.isNull("shopCity")?"":jContent.getString("shopCity");
			
			String status = jContent.isNull("status")?"":jContent.getString("status");
			
			// Retrieve the properties map if existing
			Map<String,Property> properties = new HashMap<String,Property>();
			if(jContent.has("properties")){
				// This inner catch takes any Exception, so a malformed properties object keeps the
				// content, with whatever entries were read before the failure.
				try {
					JSONObject jProperties = (JSONObject)jContent.get("properties");
					Iterator<?> keysIterator = jProperties.keys();
					String keyStr;
					JSONObject valueObj;
					Property property;
					while(keysIterator.hasNext()){
						keyStr = (String)keysIterator.next();
						// Each property value must be a JSON object. getProperty turns it into a
						// Property, which may be null.
						valueObj = (JSONObject) jProperties.get(keyStr);
						property = getProperty(valueObj);
						properties.put(keyStr, property);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// End properties
			
			final String imageURL = jContent.isNull("imageURL")?"":jContent.getString("imageURL");
			final String imageSizeWidth;
			final String imageSizeHeight;
			if(!jContent.isNull("imageSize")){
				// The expected form is "width,height", so "640,480" gives width "640" and height
				// "480". Any other count of parts, or a part that is not a positive number, uses the
				// resource defaults: the screens divide by these sizes.
				String[] imageSize = jContent.getString("imageSize").split(",");
				if(imageSize.length==2 && isPositiveSize(imageSize[0]) && isPositiveSize(imageSize[1])){
					// Order is width,height
					imageSizeWidth = imageSize[0];
					imageSizeHeight = imageSize[1];
				} else {
					Log.d(TAG,"Image size isn't correct!!!");
					// getDimension returns pixels as a float, so the fallback strings carry a
					// decimal point, for example "320.0".
					imageSizeHeight = String.valueOf(myContext.getResources().getDimension(R.dimen.content_image_default_height));
					imageSizeWidth = String.valueOf(myContext.getResources().getDimension(R.dimen.content_image_default_width));
				}
			} else {
				Log.d(TAG,"Image size not present!!!");
				imageSizeHeight = String.valueOf(myContext.getResources().getDimension(R.dimen.content_image_default_height));
				imageSizeWidth = String.valueOf(myContext.getResources().getDimension(R.dimen.content_image_default_width));
			}
			final String price;
			final String startPrice;
			
			// Prices and discount stay null when absent, unlike the other fields, so callers can
			// tell a missing value from an empty one.
			if(jContent.isNull("startPrice")){
				startPrice = null;
			} else {
				startPrice = jContent.getString("startPrice");
			}
			if(jContent.isNull("price")){
				price = null;
			} else {
				price = jContent.getString("price");
			}
			
			final String discount;
			if(jContent.isNull("discount")){
				discount = null;
			} else {
				discount = jContent.getString("discount");
			}
			final String currency = jContent.isNull("currency")?"":jContent.getString("currency");
			
			// Latitude of the shop
			String shopLat = "";
			// shopLat wins over lat when both exist. Only presence is checked here, not JSON null.
			if(jContent.has("shopLat")){
				shopLat =  jContent.getString("shopLat");
			} else if(jContent.has("lat")){
				shopLat = jContent.getString("lat");
			}
			
			// Longitude of the shop
			String shopLon = "";
			if(jContent.has("shopLon")){
				shopLon = jContent.getString("shopLon");
			} else if(jContent.has("lon")){
				shopLon = jContent.getString("lon");
			}
			
			final String distance = jContent.isNull("distance")?"":jContent.getString("distance");
			final String brand = jContent.isNull("brand")?"":jContent.getString("brand");
			
			// likesCount is kept as a string and defaults to "0".
			final String likesCount = jContent.isNull("likesCount")?"0":jContent.getString("likesCount");
			
			
			// A likes value that is present but not an array throws here and drops the whole
			// content.
			final JSONArray jLikes = jContent.isNull("likes")?null:jContent.getJSONArray("likes");
			final List<String> likes = new ArrayList<String>();
			if(jLikes!=null){
				String like;
				for(int i=0; i<jLikes.length(); i++){
					like = jLikes.getString(i);
					likes.add(like);
				}
			}
			// A missing or null userLiked defaults to "NO".
			final String userLiked = jContent.isNull("userLiked")?"NO":jContent.getString("userLiked");
			
			final String startDate = jContent.isNull("startDate")?"":jContent.getString("startDate");
			final String endDate = jContent.isNull("endDate")?"":jContent.getString("endDate");
			
			final boolean sponsored;
			if(jContent.isNull("sponsored")){
				sponsored = false;
			} else {
				// Only the exact lowercase string "true" sets sponsored, so "True" stays false,
				// unlike parseBoolean in CategoryParser.
				sponsored = jContent.getString("sponsored").equals("true")?true:false;
			}
			
			final String category = jContent.isNull("category")?"":jContent.getString("category");
			
			final String createdBy = jContent.isNull("createdBy")?"":jContent.getString("createdBy");
			final String createdOn = jContent.isNull("createdOn")?"":jContent.getString("createdOn");
			
			content = new Content(id, title, description, shop, shopName, shopCity, imageURL,imageSizeWidth,imageSizeHeight,
					startPrice,price, discount, currency, shopLat, shopLon,distance,
					brand, likesCount,likes,userLiked,startDate,endDate,sponsored,category,createdBy,createdOn,properties);
			
			// Status isn't a constructor argument, so it is set on the instance after
			// construction.
			content.setStatus(status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return content;
	}
	
	/**
	 * Method used to obtain a Property instance from a JSON property object.
	 * 
	 * @param jProperty the JSON property object
	 * @return a Property instance mapping the data contained in the JSON one
	 */
	private Property getProperty(JSONObject jProperty){
		Property property = null;
		try {
			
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

	/**
	 * True for a size that reads as a number of at least one whole pixel, as the screens use it.
	 */
	private static boolean isPositiveSize(String size){
		try {
			return (int) Float.parseFloat(size) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

}
