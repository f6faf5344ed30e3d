package it.smart21.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

public class FacebookUtils {

	private static final String TAG = "FacebookUtils";

	public static AccessToken getAccessToken() {
		return AccessToken.getCurrentAccessToken();
	}

	/**
	 * Logout Facebook
	 */
	public static void logout() {
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.logOut();
	}

	/**
	 * Check if user has "publish_actions" permission.
	 * 
	 * @return true | false
	 */
	public static boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null
				&& accessToken.getPermissions().contains("publish_actions");
	}


	/**
	 * Check if user has "manage_pages" and "publish_pages" permissions.
	 * 
	 * @return true | false
	 */
	public static boolean hasPublishToPagePermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		Collection<String> permissionsList = Arrays.asList("manage_pages",
				"publish_pages");
		// Both permissions must be granted; having only one gives false, as does having no token.
		return (accessToken != null &&  accessToken.getPermissions().containsAll(permissionsList));
		 
	}
	
	/**
	 * Check if user has "manage_pages" permission.
	 * 
	 * @return true | false
	 */
	public static boolean hasGetPagesPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null
				&& accessToken.getPermissions().contains("manage_pages");
	}

	/**
	 * Request publish Facebook permission to the user
	 * 
	 * @param activityContext
	 */
	public static void requestPublishPermissions(Activity activityContext) {
		Collection<String> permissionsList = Arrays.asList("publish_actions");

		LoginManager loginManager = LoginManager.getInstance();
		loginManager.logInWithPublishPermissions(activityContext,
				permissionsList);
	}

	/**
	 * Share link on Facebook wall
	 * 
	 * @param name
	 * @param caption
	 * @param description
	 * @param link
	 * @param picture
	 * @param access_token
	 * @param context
	 */
	public static void sharePostToFacebook(String name, String caption,
			String description, String link, String picture,
			String access_token, Context context) {

		Log.d(TAG, "sharePostToFacebook");

		// The argument order differs here: context comes first in publishPost.
		FacebookUtils.publishPost(context, name, caption, description, link,
				picture, access_token);

	}

	/**
	 * Share post (on appuser or page)
	 * 
	 * @param context
	 * @param name
	 * @param caption
	 * @param description
	 * @param link
	 * @param picture
	 * @param access_token
	 */
	public static void publishPost(final Context context, final String name,
			final String caption, final String description, final String link,
			final String picture, final String access_token) {
		// Without a current token this method does nothing: no request is sent and no callback
		// runs, so callers get no success or failure signal.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

		if (accessToken != null) {

			// Create post request parameters
			Bundle params = new Bundle();
			params.putString("name", name);
			params.putString("caption", caption);
			params.putString("description", description);
			params.putString("link", link);
			params.putString("picture", picture);

			// The request itself is still built with the current token; this argument only adds an
			// "access_token" field, and only when it is non-null.
			if (access_token != null)
				params.putString("access_token", access_token);

			// Set activity callback function
			GraphRequest.Callback callback = new GraphRequest.Callback() {

				@Override
				public void onCompleted(GraphResponse response) {
					Log.d(TAG, "publishPost.onCompleted");

					JSONObject graphResponse = response.getJSONObject();
					FacebookRequestError error = response.getError();
					String postId = "";

					if (error != null) {
						Log.d(TAG, error.getErrorMessage());
					} else {
						// The sound plays on any error-free response, before the post id is read,
						// so it plays even if "id" is missing.
						FUtils.playSoundNotification(context);
						// A missing or unparsable body lands in the catch below and leaves postId
						// as the empty string.
						try { 
							postId = graphResponse.getString("id");
						} catch (Exception e) {
							Log.d(TAG, "JSON error " + e.getMessage());
						}
						Log.d(TAG, "publishPost.onCompleted - postId: "
								+ postId);
					}
					
				}

			};

			// Submit post request
			String graphPath = "/v2.3/me/feed";
			GraphRequest request = new GraphRequest(accessToken, graphPath, params,
					HttpMethod.POST,
					callback);
			// This returns at once; the callback runs later, so nothing after this call can rely
			// on the post existing.
			request.executeAsync();

		}
	}

 
}
