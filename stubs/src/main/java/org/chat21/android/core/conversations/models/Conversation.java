// Stand-in for the chat SDK: a conversation of the signed-in user with one other user, as stored
// under tenantUsers/<tenant>-<user id>/conversations/<other user id> in the Firebase stand-in;
// the extras are the ones the sender attached (e.g. "Content" -> the content's values).
package org.chat21.android.core.conversations.models;

import java.util.Map;

public class Conversation {

	private String convers_with;
	private String convers_with_fullname;
	private String last_message_text;
	private Long timestamp;
	private Map<String, Object> extras;

	public Conversation() {
	}

	public String getConvers_with() {
		return convers_with;
	}

	public void setConvers_with(String convers_with) {
		this.convers_with = convers_with;
	}

	public String getConvers_with_fullname() {
		return convers_with_fullname;
	}

	public void setConvers_with_fullname(String convers_with_fullname) {
		this.convers_with_fullname = convers_with_fullname;
	}

	public String getLast_message_text() {
		return last_message_text;
	}

	public void setLast_message_text(String last_message_text) {
		this.last_message_text = last_message_text;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Map<String, Object> getExtras() {
		return extras;
	}

	public void setExtras(Map<String, Object> extras) {
		this.extras = extras;
	}

	@Override
	public String toString() {
		return "Conversation{convers_with='" + convers_with + "', convers_with_fullname='" + convers_with_fullname
				+ "', last_message_text='" + last_message_text + "', timestamp=" + timestamp + ", extras=" + extras + "}";
	}
}
