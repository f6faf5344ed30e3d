/*
 * A comment built in a single constructor call with no setters. discussionId is stored but has no
 * getter, and createdOn stays the text it was given.
 */
package it.smart21.android.model;

import java.io.Serializable;

/**
 * A comment of a content: the discussion id is the id of the content.
 */
public class Comment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String discussionId;
	private String createdBy;
	private String createdOn;
	private String text;

	public Comment(String id, String discussionId, String createdBy, String createdOn, String text) {
		this.id = id;
		this.discussionId = discussionId;
		this.createdBy = createdBy;
		this.createdOn = createdOn;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public String getCreatedOn() {
		return createdOn;
	}

	public String getText() {
		return text;
	}

}
