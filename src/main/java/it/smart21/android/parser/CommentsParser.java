package it.smart21.android.parser;

import it.smart21.android.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to parse the JSONObject returned by the server.
 * It contains an items array composed of comments.
 */
public class CommentsParser {
	
	// Logging tag
	private static final String TAG = "CommentsParser";
	
	/**
	 * Method used to parse the JSONObject and obtain the List<Comment>.
	 * 
	 * @param jObject the JSONObject returned by the server
	 * @return the parsed list of comments
	 */
	public List<Comment> parse(JSONObject jObject){
		// The JSON array containing the comments
		JSONArray jComments = null;
		try {
			// Comments sit under the items key. A JSONException here is printed rather than
			// thrown.
			jComments = jObject.getJSONArray("items");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getComments(jComments);
	}
	
	/**
	 * Method reading the comment objects and creating their corresponding 
	 * Comment instances.
	 * 
	 * @param jComments - the array of JSON objects containing the comment objects
	 * @return the list of parsed Comment instances
	 */
	private List<Comment> getComments(JSONArray jComments){
		int commentsCount = jComments.length();
		List<Comment> commentList = new ArrayList<Comment>();
		Comment comment;
		for(int i=0; i<commentsCount;i++){
 			try {
 				// A null from getComment is still added, so the result has one entry per array
 				// element, with null where reading failed.
 				comment = getComment((JSONObject)jComments.get(i));
 				commentList.add(comment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return commentList;
	}
	
	/**
	 * Method used to obtain a Comment instance for a JSON comment object.
	 * 
	 * @param jComment - the JSON comment object
	 * @return the parsed comment instance; <null> if an error occurred 
	 */
	private Comment getComment(JSONObject jComment){
		Comment comment = null;
		try {			
			// Every field falls back to an empty string when absent or JSON null, so the Comment
			// never receives a null field from here.
			String id = jComment.isNull("id")?"":jComment.getString("id"); 
			String discussionId = jComment.isNull("discussionId")?"":jComment.getString("discussionId");
			String createdBy = jComment.isNull("createdBy")?"":jComment.getString("createdBy");
			String createdOn = jComment.isNull("createdOn")?"":jComment.getString("createdOn");
			String text = jComment.isNull("text")?"":jComment.getString("text");
			comment = new Comment(id,discussionId,createdBy,createdOn,text);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return comment;
	}

}
