/*
 * Lets the user choose a Facebook destination for publishing. It checks that the current access
 * token carries the publish permissions, asks LoginManager for them when they are missing, then
 * fetches the user's pages with a Graph request and lists them. The pendingAction field records a
 * fetch that is waiting on login. The login callback, the profile tracker and performGetPages all
 * go through handlePendingAction, which clears the field before it runs the fetch. The Graph
 * callback reports through pagesLoaded, which puts a header row and a timeline row ahead of the
 * pages, and tapping any row except the header returns it to the caller as the activity result.
 */
package it.smart21.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import it.smart21.android.R;
import it.smart21.android.adapters.FacebookPagesAdapter;
import it.smart21.android.model.FacebookPage;
import it.smart21.android.model.FacebookPagesLoaderDelegate;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.FacebookUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the delegate that receives the loaded pages and as the click listener of its own
 * list view.
 */
public class SelectFacebookPageActivity extends ListActivity implements FacebookPagesLoaderDelegate,
		AdapterView.OnItemClickListener {

	private static final String TAG = "SelectFacebookPageActivity";
	private ProgressDialog progressDialog;
	/**
	 * Rows backing the list adapter, so onItemClick can index it by list position.
	 * loadPagesToListview appends without clearing, so a second load would add its rows after the
	 * first set.
	 */
	ArrayList<FacebookPage> items = new ArrayList<FacebookPage>();

	private CallbackManager callbackManager;
	private ProfileTracker profileTracker;
	/**
	 * Publish permissions requested as one set when the token lacks them.
	 */
	List<String> PERMISSIONS = Arrays.asList("publish_actions",
			"publish_pages", "manage_pages");

	/**
	 * Records which operation is waiting for login to finish; GET_PAGES is the only value besides
	 * NONE.
	 */
	private enum PendingAction {
		NONE, GET_PAGES
	}

	/**
	 * Bundle key under which the pending action's enum name survives recreation; onCreate reads it
	 * back with valueOf.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "it.smart21.android.gootta.user_extra_fields.activities.selectfacebookpage:PendingAction";

	private PendingAction pendingAction = PendingAction.NONE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receives activity results in onActivityResult; that is what makes the login callback
		// registered below fire.
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult loginResult) {
						Log.d(TAG, "LoginManager.onSuccess");

						// Runs the action recorded before login, now that login has completed.
						handlePendingAction();
					}

					@Override
					public void onCancel() {
						Log.d(TAG, "LoginManager.onCancel");

						// Alerts only when a fetch was actually waiting on this login, then drops
						// it so later callbacks do nothing.
						if (pendingAction != PendingAction.NONE) {
							showAlert();
							pendingAction = PendingAction.NONE;
						}
					}

					@Override
					public void onError(FacebookException exception) {
						Log.d(TAG, "LoginManager.onError");

						// Errors of any other exception type are only logged, and the pending
						// action stays set.
						if (pendingAction != PendingAction.NONE
								&& exception instanceof FacebookAuthorizationException) {
							showAlert();
							pendingAction = PendingAction.NONE;
						}
					}

					private void showAlert() {
						new AlertDialog.Builder(SelectFacebookPageActivity.this)
								.setTitle("Cancelled")
								.setMessage(
										"Unable to perform selected action because permissions were not granted.")
								.setPositiveButton("OK", null).show();
					}
				});

		// Restores the action that was pending when the state was saved, by its enum name.
		if (savedInstanceState != null) {
			String name = savedInstanceState
					.getString(PENDING_ACTION_BUNDLE_KEY);
			pendingAction = PendingAction.valueOf(name);
		}

		// Retries the pending action whenever the current profile changes, because getPages needs
		// a non-null profile and re-arms itself otherwise.
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile,
					Profile currentProfile) {
				handlePendingAction();
			}
		};

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.select_facebook_page_activity);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Starts the load at once; the progress dialog stays up until pagesLoaded dismisses it.
		getFacebookListPages();

		getListView().setOnItemClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops profile change notifications so the tracker no longer calls into this activity.
		profileTracker.stopTracking();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Adds two synthetic rows ahead of the loaded pages: index 0 is a header of type Section,
	 * which onItemClick ignores, and index 1 is the user's own timeline with a null page token.
	 * With three pages from the Graph, the list has five rows: header, timeline, then the three
	 * pages in response order.
	 */
	private void loadPagesToListview(List<FacebookPage> pages) {
		String name_section = getResources().getString(
				R.string.txt_facebook_select_page);
		FacebookPage section = new FacebookPage("2", name_section, "",
				"Section");
		pages.add(0, section);

		String name_timeline = getResources().getString(
				R.string.txt_facebook_timeline);
		FacebookPage timeline = new FacebookPage("1", name_timeline, null,
				"Timeline");
		pages.add(1, timeline);

		items.addAll(pages);

		FacebookPagesAdapter adapter = new FacebookPagesAdapter(this, items);
		setListAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes straight into items because the adapter was built over this same
		// list.
		FacebookPage item = items.get(position);

		// Header rows do nothing; any other row, timeline or page, goes back to the caller under
		// the FacebookPageSelected extra.
		if (!item.getType().equals("Section")) {
			Intent data = new Intent();
			data.putExtra("FacebookPageSelected", item);

			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}

	private void getFacebookListPages() {
		setProgressBarIndeterminateVisibility(true);
		progressDialog = new ProgressDialog(SelectFacebookPageActivity.this);
		progressDialog.setIndeterminate(true);
		// Not cancelable, so the user cannot dismiss it while the fetch runs.
		progressDialog.setCancelable(false);

		String message = getResources().getString(
				R.string.message_progressdialog_on_get_list_facebook_page);
		progressDialog.setMessage(message);
		progressDialog.show();
		performGetPages(PendingAction.GET_PAGES, false);
	}

	/**
	 * Without a current access token nothing is requested and pendingAction is left as it was.
	 * With a token, it records the action, then runs it at once if both publish checks pass;
	 * otherwise it asks LoginManager for PERMISSIONS, and the login callback resumes the action.
	 */
	private void performGetPages(PendingAction action, boolean allowNoSession) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			pendingAction = action;

			if (FacebookUtils.hasPublishPermission()
					&& FacebookUtils.hasPublishToPagePermission()) {
				handlePendingAction();
			} else {
				LoginManager.getInstance().logInWithPublishPermissions(this,
						PERMISSIONS);
			}
		}
	}

	private void handlePendingAction() {
		// Clears the field before dispatching, so a second trigger, such as the profile tracker
		// firing after a login, finds NONE and does nothing.
		PendingAction previouslyPendingAction = pendingAction;
		pendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
		case GET_PAGES:
			getPages(this, SelectFacebookPageActivity.this);
			break;
		case NONE:
			break;
		}
	}

	private void getPages(
			final FacebookPagesLoaderDelegate delegate, final Context context) {

		final List<FacebookPage> pages = new ArrayList<FacebookPage>();

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		Profile profile = Profile.getCurrentProfile();
		// The fetch needs a token, a loaded profile and permission to list pages. If any of these
		// is missing, the action is re-armed instead, so the next login or profile callback
		// retries it.
		if (accessToken != null &&
				profile != null && 
				FacebookUtils.hasGetPagesPermission())
		{			
			GraphRequest.Callback callback = new GraphRequest.Callback() {

				@Override
				public void onCompleted(GraphResponse response) {
					Log.d(TAG, "getPages.onCompleted");
					
					String error_message = null;
					JSONObject jsonObject = response.getJSONObject();
					
					try {						
						// Each element of the data array becomes a Page row that carries its own
						// page access token. A missing array or field throws JSONException, which
						// becomes the error message; pages parsed before the failure are still
						// passed on, but pagesLoaded ignores them once an error is set.
						JSONArray data = jsonObject.getJSONArray("data");
						
						for (int i = 0; i < data.length(); i++) {
							JSONObject json_page = (JSONObject) data.get(i);
							FacebookPage page = new FacebookPage(
									json_page.getString("id"),
									json_page.getString("name"),
									json_page.getString("access_token"),
									"Page");

							pages.add(page);
							
							Log.d(TAG, "getPages.onCompleted: pageId="+page.getId());
						}
						
					} catch (JSONException e) {
						error_message = FUtils.getErrorMessage(e, context);
						
						e.printStackTrace();
					}
					
					// The delegate is this activity, so the result lands in pagesLoaded.
					delegate.pagesLoaded(pages, error_message);
				}
			};
			
			// Asks for the accounts, meaning the pages, of the logged-in user.
			String graphPath = "/v2.3/me/accounts";
			
			GraphRequest request = GraphRequest.newGraphPathRequest(
					accessToken, 
					graphPath, 
					callback);
			
			request.executeAsync();
		} else
		{
			pendingAction = PendingAction.GET_PAGES;
		}
	}

	@Override
	public void pagesLoaded(List<FacebookPage> pages, String error_message) {
				
		setProgressBarIndeterminateVisibility(false);
		// Dismisses the dialog only if it is showing, then either toasts the error or fills the
		// list.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		
		if (error_message != null) {
			Log.d(TAG, error_message);
			FUtils.printMessage(SelectFacebookPageActivity.this,
					error_message, Toast.LENGTH_SHORT);
		} else {
			Log.d(TAG, "pages Loaded");
			loadPagesToListview(pages);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow behaves like the back button.
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

}
