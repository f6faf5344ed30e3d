/*
 * Holds one content's data, both for display and for the wizards that build a new one. The long
 * constructor takes the server's values as strings, while wizard steps fill a blank instance
 * through setters and the object-valued fields. getPropertiesJson turns the properties map back
 * into JSON text. Since the class is Serializable, every field type must be serializable too for a
 * Content to be serialized.
 */
package it.smart21.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content (product, ad, event, photo, report, request...). The parser fills it from the
 * server's JSON; the wizards build one with the no-argument constructor, step by step.
 * shop and category are the ids read from the server, shopObject and categoryObject the Shop and
 * Category chosen in a wizard. The server's "price" is kept as endPrice.
 */
public class Content implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String title;
	private String description;
	private String shop;
	private String shopName;
	private String shopCity;
	private String imageURL;
	private String imageSizeWidth;
	private String imageSizeHeight;
	private String startPrice;
	private String endPrice;
	private String discount;
	private String currency;
	private String shopLat;
	private String shopLon;
	private String distance;
	private String brand;
	private String likesCount;
	private List<String> likes;
	private String userLiked;
	private String startDate;
	private String endDate;
	private boolean sponsored;
	private String category;
	private String createdBy;
	private String createdOn;
	/**
	 * Keyed by property name; getPropertiesJson uses each key as the JSON member name.
	 */
	private Map<String, Property> properties;
	private String status;
	/**
	 * Set by a wizard; the preview step shows its label.
	 */
	private Category categoryObject;
	/**
	 * Set by a wizard; the preview step reads its name and coordinates from it.
	 */
	private Shop shopObject;
	/**
	 * Set separately from imageURL; nothing in this class links the two.
	 */
	private String imageUUID;
	private boolean facebookSharing;
	private FacebookPage facebookPage;

	/**
	 * An empty content for a wizard, with an empty properties map.
	 */
	public Content() {
		// Starts with an empty map so a wizard can add properties without a null check. The long
		// constructor instead keeps whatever map it gets, null included.
		this.properties = new HashMap<String, Property>();
	}

	public Content(String id, String title, String description, String shop, String shopName, String shopCity,
			String imageURL, String imageSizeWidth, String imageSizeHeight, String startPrice,
			String price, String discount, String currency, String shopLat, String shopLon,
			String distance, String brand, String likesCount, List<String> likes, String userLiked,
			String startDate, String endDate, boolean sponsored, String category, String createdBy,
			String createdOn, Map<String, Property> properties) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.shop = shop;
		this.shopName = shopName;
		this.shopCity = shopCity;
		this.imageURL = imageURL;
		this.imageSizeWidth = imageSizeWidth;
		this.imageSizeHeight = imageSizeHeight;
		this.startPrice = startPrice;
		// The price argument is stored as endPrice; there is no separate price field.
		this.endPrice = price;
		this.discount = discount;
		this.currency = currency;
		this.shopLat = shopLat;
		this.shopLon = shopLon;
		this.distance = distance;
		this.brand = brand;
		this.likesCount = likesCount;
		this.likes = likes;
		this.userLiked = userLiked;
		this.startDate = startDate;
		this.endDate = endDate;
		this.sponsored = sponsored;
		this.category = category;
		this.createdBy = createdBy;
		this.createdOn = createdOn;
		this.properties = properties;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShop() {
		return shop;
	}

	public String getShopName() {
		return shopName;
	}

	public String getShopCity() {
		return shopCity;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getImageSizeWidth() {
		return imageSizeWidth;
	}

	public String getImageSizeHeight() {
		return imageSizeHeight;
	}

	public String getStartPrice() {
		return startPrice;
	}

	public void setStartPrice(String startPrice) {
		this.startPrice = startPrice;
	}

	public String getEndPrice() {
		return endPrice;
	}

	public void setEndPrice(String endPrice) {
		this.endPrice = endPrice;
	}

	public String getDiscount() {
		return discount;
	}

	public String getShopLat() {
		return shopLat;
	}

	public void setShopLat(String shopLat) {
		this.shopLat = shopLat;
	}

	public String getShopLon() {
		return shopLon;
	}

	public void setShopLon(String shopLon) {
		this.shopLon = shopLon;
	}

	public String getDistance() {
		return distance;
	}

	public String getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(String likesCount) {
		this.likesCount = likesCount;
	}

	public List<String> getLikes() {
		return likes;
	}

	public String getUserLiked() {
		return userLiked;
	}

	public void setUserLiked(String userLiked) {
		this.userLiked = userLiked;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public boolean isSponsored() {
		return sponsored;
	}

	public String getCategory() {
		return category;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public Map<String, Property> getProperties() {
		return properties;
	}

	/**
	 * Replaces the map object itself rather than merging into it.
	 */
	public void setProperties(Map<String, Property> properties) {
		this.properties = properties;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Category getCategoryObject() {
		return categoryObject;
	}

	public void setCategoryObject(Category categoryObject) {
		this.categoryObject = categoryObject;
	}

	public Shop getShopObject() {
		return shopObject;
	}

	public void setShopObject(Shop shopObject) {
		this.shopObject = shopObject;
	}

	public String getImageUUID() {
		return imageUUID;
	}

	public void setImageUUID(String imageUUID) {
		this.imageUUID = imageUUID;
	}

	public boolean isFacebookSharing() {
		return facebookSharing;
	}

	public void setFacebookSharing(boolean facebookSharing) {
		this.facebookSharing = facebookSharing;
	}

	public FacebookPage getFacebookPage() {
		return facebookPage;
	}

	public void setFacebookPage(FacebookPage facebookPage) {
		this.facebookPage = facebookPage;
	}

	/**
	 * The properties as the JSON text the server reads:
	 * {"name":{"id":...,"displayName":...,"values":[...]},...}.
	 */
	public String getPropertiesJson() {
		// Entries with a null Property are skipped, and a null values list gives an empty array.
		// Example: key "size" with id "p1", display name "Size" and values M and L becomes
		// {"size":{"id":"p1","displayName":"Size","values":["M","L"]}}.
		JSONObject jProperties = new JSONObject();
		// A null map gives "{}".
		if (properties == null) {
			return jProperties.toString();
		}
		try {
			for (Entry<String, Property> entry : properties.entrySet()) {
				Property property = entry.getValue();
				if (property == null) {
					continue;
				}
				JSONObject jProperty = new JSONObject();
				jProperty.put("id", property.get_id());
				jProperty.put("displayName", property.getDisplayName());
				JSONArray jValues = new JSONArray();
				if (property.getValues() != null) {
					for (String value : property.getValues()) {
						jValues.put(value);
					}
				}
				jProperty.put("values", jValues);
				jProperties.put(entry.getKey(), jProperty);
			}
		} catch (JSONException e) {
			// A JSONException stops the loop, and the members added so far are still returned.
			e.printStackTrace();
		}
		return jProperties.toString();
	}

	@Override
	public String toString() {
		// Shows the category and shop ids rather than the chosen objects; the properties print
		// through the map's own toString.
		return "Content [id=" + id + ", title=" + title + ", category=" + category + ", shop=" + shop
				+ ", createdBy=" + createdBy + ", status=" + status + ", properties=" + properties + "]";
	}

}
