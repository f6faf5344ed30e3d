/*
 * Holds one place as plain strings, set once by the constructor and never changed afterwards,
 * since the class has no setters. It implements Serializable, so a whole Shop can be written and
 * read back with Java serialization.
 */
package it.smart21.android.model;

import java.io.Serializable;

/**
 * A place (point of interest) or shop. Coordinates are kept as the strings the server sends;
 * properties is the raw JSON text of the place's properties.
 */
public class Shop implements Serializable {

	/**
	 * Fixed at 1, so serialized Shops still read back after class changes that keep the fields
	 * compatible; renaming a field or changing its type breaks reading older data.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String description;
	private String lat;
	private String lon;
	private String country;
	private String city;
	private String address;
	private String formatted_address;
	private String phone;
	private String website;
	private String email;
	private String cover;
	private String source;
	private String reference;
	private String createdBy;
	private String createdOn;
	private String properties;

	/**
	 * The arguments follow the field order, and all eighteen are Strings, so the compiler cannot
	 * catch two swapped arguments such as lat and lon.
	 */
	public Shop(String id, String name, String description, String lat, String lon, String country,
			String city, String address, String formatted_address, String phone, String website, String email,
			String cover, String source, String reference, String createdBy, String createdOn, String properties) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.lat = lat;
		this.lon = lon;
		this.country = country;
		this.city = city;
		this.address = address;
		this.formatted_address = formatted_address;
		this.phone = phone;
		this.website = website;
		this.email = email;
		this.cover = cover;
		this.source = source;
		this.reference = reference;
		this.createdBy = createdBy;
		this.createdOn = createdOn;
		this.properties = properties;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLat() {
		return lat;
	}

	public String getLon() {
		return lon;
	}

	public String getFormatted_address() {
		return formatted_address;
	}

	public String getPhone() {
		return phone;
	}

	public String getWebsite() {
		return website;
	}

	public String getEmail() {
		return email;
	}

	public String getCover() {
		return cover;
	}

	public String getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		// Only the id, name, coordinates and formatted address appear; the description, contact
		// fields and properties JSON are left out of the text.
		return "Shop [id=" + id + ", name=" + name + ", lat=" + lat + ", lon=" + lon
				+ ", formatted_address=" + formatted_address + "]";
	}

}
