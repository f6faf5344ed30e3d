// Stand-in for the Facebook SDK: a Graph API request. executeAsync answers on the main thread from
// the signed-in identity (FacebookIdentity), for the paths the app calls (any "/vX.Y/" prefix is
// ignored): "me" gives {id, name, email}; "me/accounts" gives {"data": []} (the identity has no
// pages); POST "me/feed" logs the post and gives {"id": new post id}. Without a signed-in
// identity matching the token, or for another path, the response holds an error.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

	private static final String TAG = "GraphRequest";

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
			HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (callback != null)
					callback.onCompleted(response.getJSONObject(), response);
			}
		});
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphResponse response = answer();
				if (callback != null)
					callback.onCompleted(response);
			}
		});
	}

	private GraphResponse answer() {
		FacebookIdentity identity = FacebookIdentity.getSignedIn();
		if (accessToken == null || identity == null || !identity.token.equals(accessToken.getToken()))
			return new GraphResponse(null, new FacebookRequestError("Invalid OAuth access token"));
		String path = graphPath.replaceFirst("^/+", "").replaceFirst("^v[0-9.]+/", "");
		try {
			if (path.equals("me") && httpMethod == HttpMethod.GET) {
				JSONObject me = new JSONObject();
				me.put("id", identity.id);
				me.put("name", identity.name);
				me.put("email", identity.email);
				return new GraphResponse(me, null);
			}
			if (path.equals("me/accounts") && httpMethod == HttpMethod.GET) {
				JSONObject accounts = new JSONObject();
				accounts.put("data", new JSONArray());
				return new GraphResponse(accounts, null);
			}
			if (path.equals("me/feed") && httpMethod == HttpMethod.POST) {
				String postId = FacebookIdentity.newPostId();
				Log.d(TAG, "post " + postId + " to the feed of " + identity.id + ": " + parameters);
				JSONObject post = new JSONObject();
				post.put("id", postId);
				return new GraphResponse(post, null);
			}
		} catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
		}
		return new GraphResponse(null, new FacebookRequestError("Unknown path " + httpMethod + " " + graphPath));
	}
}
