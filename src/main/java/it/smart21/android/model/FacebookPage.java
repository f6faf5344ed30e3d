package it.smart21.android.model;

import java.io.Serializable;

/**
 * A Facebook page, the user's timeline or a section row of the page chooser. The type is "Page",
 * "Timeline" or "Section"; the access token is null for the timeline.
 */
public class FacebookPage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String access_token;
	private String type;

	public FacebookPage(String id, String name, String access_token, String type) {
		this.id = id;
		this.name = name;
		this.access_token = access_token;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getType() {
		return type;
	}

}
