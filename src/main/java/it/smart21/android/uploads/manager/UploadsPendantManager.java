/*
 * Keeps a list of pending uploads saved to a file, starts their upload and reacts to the result.
 * The constructor loads the list from storage, and each add, successful delete or state change
 * rewrites the whole file. executeUpload finds an item by id; for Content items it stores state 1
 * and hands the item to a ContentUploaderDAO built with this manager. uploadCompleted either
 * removes the item and runs the follow-up actions, or stores state 3 when the returned id is null.
 */
package it.smart21.android.uploads.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentUploaderDAO;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.FacebookUtils;
import it.smart21.android.utils.MyApplication;
import it.smart21.android.utils.OnContentUploadedCallback;
import it.smart21.android.utils.ServiceUtil;
import it.smart21.android.utils.StorageUtils;

import java.util.ArrayList;

public class UploadsPendantManager implements UploadPendantDelegate {

	private static final String TAG = "UploadsPendantManager";
	/**
	 * Name of the storage file that holds the serialized list. The constructor reads it and
	 * updateUploadsPendantFile writes it.
	 */
	private static final String filename = "uploads.pendant";

	private Context applicationContext;
	
	/**
	 * The constructor sets this to a non-null list. setUploadsPendant replaces it without writing
	 * the file.
	 */
	private ArrayList<UploadPendant> uploadsPendant = null;
	private Activity activity;
	/**
	 * Set only by the three-argument executeUpload and kept afterwards, so uploadCompleted still
	 * notifies the last callback given.
	 */
	private OnContentUploadedCallback contentUploadedCallback;
	
	/*
	 * Get uploads pendant list from file on filesystem
	 * else create an empty array
	 */
	public UploadsPendantManager(Context applicationContext) {
		Log.d(TAG, "UploadsPendantManager");
		// The unchecked cast expects the file to hold the list written by
		// updateUploadsPendantFile. A null result falls back to an empty list.
		ArrayList<UploadPendant> uploadsPendant = (ArrayList<UploadPendant>) StorageUtils
				.getObjectFromFile(filename, applicationContext);
		if (uploadsPendant != null) {
			this.uploadsPendant = uploadsPendant;
		} else {
			this.uploadsPendant = new ArrayList<UploadPendant>();
		}
		this.applicationContext = applicationContext;
	}

	/*
	 * Add new uploadPendant on list
	 */
	public boolean add(UploadPendant uploadPendant) {
		Log.d(TAG, "add");
		// ArrayList.add always returns true, so every add rewrites the file.
		boolean result = uploadsPendant.add(uploadPendant);
		if (result) {
			updateUploadsPendantFile();
		}
		return result;
	}

	/*
	 * Remove selected upload pendant and update the file
	 */
	public boolean delete(UploadPendant uploadPendant) {
		Log.d(TAG, "delete");
		// remove matches by equals and drops only the first matching item. When nothing matches it
		// returns false and the file is not rewritten.
		boolean result = uploadsPendant.remove(uploadPendant);
		if (result) {
			updateUploadsPendantFile();
		}
		return result;
	}

	/*
	 * Try to upload selected upload pendant with current user asking and update the state
	 */
	public boolean executeUpload(String idUploadPendant, User userAsking) {
		Log.d(TAG, "executeUpload");
		// The id must be in the list. For an unknown id getUploadPendant returns null, and
		// getObject then throws NullPointerException.
		UploadPendant uploadPendant = getUploadPendant(idUploadPendant);
		Object uploadItem = uploadPendant.getObject();
		if (uploadItem instanceof Content) {
			// State 1 is written to the file before the upload starts.
			updateUploadPendantState(idUploadPendant, 1);
			contentUpload(uploadPendant,userAsking,this);
		}
		// Returns true whatever the item type and whatever the later outcome of the upload.
		return true;
	}

	/*
	 * Try to upload selected upload pendant with current user asking and update the state
	 */
	public boolean executeUpload(String idUploadPendant, User userAsking,OnContentUploadedCallback contentUploadedCallback) {
		Log.d(TAG, "executeUpload");
		// Stored before the upload starts so that uploadCompleted can pass the result on to it.
		this.contentUploadedCallback = contentUploadedCallback;
		UploadPendant uploadPendant = getUploadPendant(idUploadPendant);
		Object uploadItem = uploadPendant.getObject();
		if (uploadItem instanceof Content) {
			updateUploadPendantState(idUploadPendant, 1);
			contentUpload(uploadPendant,userAsking,this);
		}
		return true;
	}

	/*
	 * Update upload pendant state and write uploads pendant list to file
	 */
	private boolean updateUploadPendantState(String id,int state) {
		// Looking up the position lets an unknown id return false without writing the file.
		Integer position = getUploadPendantPosition(id);
		if (position != null) {
			uploadsPendant.get(position).setState(state);
			updateUploadsPendantFile();
		} else {
			return false;
		}
		return true;
	}

	/*
	 * Retrieve position from uploads pendant list of selected idUploadPendant 
	 */
	private Integer getUploadPendantPosition(String idUploadPendant) {
		Log.d(TAG, "getUploadPendantPosition");
		if (uploadsPendant != null) {
			for (int index = 0; index < uploadsPendant.size(); index++) {
				if (uploadsPendant.get(index).getId().equals(idUploadPendant)) {
					return index;
				}
			}
		}
		return null;
	}

	/*
	 * Uppload content with selected user asking
	 */
	private void contentUpload(UploadPendant uploadPendant, User userAsking, UploadPendantDelegate delegate) {
		// The DAO is built with the item, the user, the application context and this manager, then
		// started with execute().
		ContentUploaderDAO uploaderContent = new ContentUploaderDAO(uploadPendant, userAsking,applicationContext,this);
		uploaderContent.execute();
	}

	/*
	 * Retrieve upload pendant on uploads pendant list from selected uploadPendant id
	 */
	private UploadPendant getUploadPendant(String idUploadPendant) {
		Log.d(TAG, "getUploadPendant");
		for (UploadPendant pendant : uploadsPendant) {
			if (pendant.getId().equals(idUploadPendant)) {
				return pendant;
			}
		}
		return null;
	}


	/*
	 * Write uploads pendant list to file
	 */
	private boolean updateUploadsPendantFile() {
		Log.d(TAG, "updateUploadsPendantFile");
		// Writes the entire list, not just the changed item, and returns StorageUtils' result.
		return StorageUtils.saveObjectToFile(filename, uploadsPendant,applicationContext);
	}
	
	protected void googleAnalyticsInit() {
		// The cast requires the constructor's context to be the MyApplication instance; any other
		// Context throws ClassCastException.
		MyApplication application = (MyApplication) applicationContext;
		Tracker t = application
				.getTracker(MyApplication.TrackerName.APP_TRACKER);
		// A null tracker skips the screen-view report.
		if (t != null) {
			String username = null;
			if (FUtils.getUserLogged(applicationContext) != null) {
				username = FUtils.getUserLogged(applicationContext).getUsername();
			}
			String screenName = "WizardAddContent - Content Added";
			// Set screen name.
			t.setScreenName(screenName);

			// Send a screen view.
			if(username != null) {
			    // With a logged-in user the username is sent in the hit's "&uid" field; otherwise
			    // the hit goes without it.
			    t.send(new HitBuilders.ScreenViewBuilder()
		  		    .set("&uid",username)
		  		    .build());
			}
			else {
		    t.send(new HitBuilders.ScreenViewBuilder()
		  		    .build());	
			}
		}
	}

	@Override
	public void uploadCompleted(String idObject, UploadPendant uploadPendant) {
		Log.d(TAG, "uploadCompleted");
		// A non-null id means the upload produced an object. A null id keeps the item in the list
		// and stores state 3.
		if(idObject != null) {	
			googleAnalyticsInit();
			// The item is removed and the file rewritten before the sharing and callback steps
			// below.
			delete(uploadPendant);
			// Only Content items are uploaded by executeUpload, which is what this cast relies on.
			Content bean = (Content) uploadPendant.getObject();
			if(bean.isFacebookSharing()) {
	  		  String caption = applicationContext.getResources().getString(R.string.facebook_post_caption);
	  		  String link = getLinkContent(idObject);
	  		  String picture = getLinkContentImage(idObject);
	  		  String access_token = bean.getFacebookPage().getAccess_token();
	  		  FacebookUtils.sharePostToFacebook(bean.getTitle(), caption, bean.getDescription(), link, picture, access_token, applicationContext);			
			}
			if(contentUploadedCallback != null) {
				contentUploadedCallback.onContentUploaded(bean, idObject);
			}
			// Marks the home, add and notifications tabs for refresh, then plays the notification
			// sound.
			FUtils.setTabHomeUpdated(true, applicationContext);
			FUtils.setTabAddUpdated(true, applicationContext);
			// aggiorno tab notifiche
			FUtils.setTabNotificationsUpdated(true, applicationContext);
			FUtils.playSoundNotification(applicationContext);
		}
		else {
		   updateUploadPendantState(uploadPendant.getId(), 3);
		}
	}	
	
	private String getLinkContent(String contentId) {
		String serviceHost = ServiceUtil.serviceHost(applicationContext);
		String serviceContents = ServiceUtil.servicePartialUrl("service_products", applicationContext);
		// Example: host "h", partial path "/p" and id "42" give "h/p/42"; getLinkContentImage adds
		// "/image".
		return String.format ("%s%s/%s", serviceHost,serviceContents,contentId);
	}
	
	private String getLinkContentImage(String contentId) {
		String serviceHost = ServiceUtil.serviceHost(applicationContext);
		String serviceContents = ServiceUtil.servicePartialUrl("service_products", applicationContext);
		return String.format ("%s%s/%s/image", serviceHost,serviceContents,contentId);
	}
	
	public ArrayList<UploadPendant> getUploadsPendant() {
		return uploadsPendant;
	}

	public void setUploadsPendant(ArrayList<UploadPendant> uploadsPendant) {
		this.uploadsPendant = uploadsPendant;
	}
}
