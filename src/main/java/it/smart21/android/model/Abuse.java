/*
 * Holds the fields of an abuse report: the reported object's id and type, the kind of abuse, a
 * description and a free text. Only the text can change after construction.
 */
package it.smart21.android.model;

import java.io.Serializable;

/**
 * An abuse report of a content, a comment or a user, sent by ReportDAO.
 */
public class Abuse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;
	private String objectId;
	private String objectType;
	private String abuseType;
	private String text;

	/**
	 * Every value is stored as given, with no checks, so any of them may be null.
	 */
	public Abuse(String description, String objectId, String objectType, String abuseType, String text) {
		this.description = description;
		this.objectId = objectId;
		this.objectType = objectType;
		this.abuseType = abuseType;
		this.text = text;
	}

	public String getDescription() {
		return description;
	}

	public String getObjectId() {
		return objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getAbuseType() {
		return abuseType;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
