/*
 * Shows a paged list of users, loaded by an externally supplied UserServiceLoader, and opens a
 * user info screen on tap. Scrolling to the bottom advances the loader's start page and requests
 * the next page. Results arrive in usersLoaded, which updates the footer state and then either
 * creates the adapter or appends to it. The footer switches between loading, empty and all-loaded
 * states, and an error rolls the start page back so the same page can be requested again. The
 * loader must be set through setLoader or the public field, since this class never creates one.
 */
package it.smart21.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.adapters.UsersListAdapter;
import it.smart21.android.listview.util.ListViewFooter;
import it.smart21.android.model.User;
import it.smart21.android.model.UserLoaderDelegate;
import it.smart21.android.model.UserServiceLoader;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.util.List;

public class UsersListFragment extends ListFragment implements UserLoaderDelegate, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private static final String TAG = "UsersListFragment";
	private UsersListAdapter adapter = null;
	/**
	 * Never created here. onScroll skips paging while it is null, while usersLoaded and
	 * onPostLoadUsers expect it to be set.
	 */
	public UserServiceLoader loader = null;
	private ListViewFooter myListFooter;
	private String query_users = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		return inflater.inflate(R.layout.users_list_fragment, container, false);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG, "==>> onViewCreated");
		super.onViewCreated(view, savedInstanceState);	
		this.initList();
	}
	
	@Override
	public void usersLoaded(List<User> users, String error_message) {
		int num_users = 0;
		Log.d(TAG, "usersLoaded - Start");
		if (users != null) 
			num_users = users.size();
		// The footer state is updated before the new users are added, so sizeList still reports
		// the count from before this page.
		onPostLoadUsers(num_users);
		if (error_message != null) {
			// On error, the page advanced by onScroll is undone so the next scroll to the bottom
			// retries it; for example, a failed page 2 resets startPage to 1. Page 0 is never
			// decremented.
			int nextPage = loader.getStartPage()-1;
			if (nextPage >= 0)
				loader.setStartPage(nextPage);
			Log.d(TAG, error_message);
			FUtils.printMessage(getActivity(), error_message, Toast.LENGTH_SHORT);
		} else {
			loadUsersToList(users);
		}
		Log.d(TAG, "usersLoaded - End");
	}

	private void loadUsersToList(List<User> users) {
		// A null adapter, whether at start or after emptyList, makes the next result create a new
		// adapter; later pages are appended to it.
		if (this.getListAdapter() == null) {
			adapter = new UsersListAdapter(getActivity().getBaseContext(), R.layout.user_list_row, users);
			setListAdapter(adapter);
		} else {
			((UsersListAdapter) getListAdapter()).addUsers(users);
		}

	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView - START");
		// the users are loaded into this view, so a load still running ends with it
		if(loader != null){
			loader.cancelOperation();
		}
		super.onDestroyView();
		Log.d(TAG, "onDestroyView - END");
	}

	private void initList() {
		initListViewFooter();
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(this);
	}
	
	protected void initListViewFooter() {

		if (myListFooter == null) {
			myListFooter = new ListViewFooter(getActivity().getBaseContext());
		}

		myListFooter.setEmptyListTextView(R.string.lbl_empty_list);

		// Removing before adding keeps the reused footer from being attached twice when the view
		// is recreated. The footer is also added before the adapter is set.
		getListView().removeFooterView(myListFooter);
		getListView().addFooterView(myListFooter);
		this.setListAdapter(adapter);
		Log.d(TAG, "initListViewFooter completed");
	}	
	
	/**
	 * A new search shows the loading footer and drops the adapter, so the next usersLoaded builds
	 * a fresh list.
	 */
	public void onPreNewSearch() {
		onPreLoadUsers();
		emptyList();
	}	
	
	public void onPreLoadUsers() {
		myListFooter.showEmptyView(false);
		myListFooter.showLoadingCompletedView(false);
		myListFooter.showLoadingView(true);
	}
	
	public void onPostLoadUsers(int numItems) {
		myListFooter.showLoadingView(false);
		// Example with page size 10 on an empty list: 0 results shows the empty view, and 4
		// results shows the all-loaded view. With 10 results both stay off, so scrolling can fetch
		// more.
		if (this.sizeList() == 0) {
			if (numItems == 0) {
				myListFooter.showEmptyView(true);
			} else {
				myListFooter.showEmptyView(false);
				if (numItems < loader.getPageSize()) {
					myListFooter.showLoadingCompletedView(true);
				}
			}
		} else {
			if (numItems < loader.getPageSize()) {
				myListFooter.showLoadingCompletedView(true);
			}
		}
	}	
	
	public void emptyList() {
		setListAdapter(null);
	}	
	
	public int sizeList() {	
		return getListAdapter() == null ? 0 : getListAdapter().getCount();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The last visible position equals totalItemCount when the bottom of the list is on
		// screen.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen == totalItemCount) && (loader != null)) {

			// Example with page size 10 on page 0: fewer than 10 items means the last page came
			// back short. Otherwise startPage becomes 1 and the threshold rises to 20, so repeated
			// scroll events at the bottom do not request the same page again.
			if (totalItemCount < (loader.getStartPage()+1) * loader.getPageSize()) {
				Log.d(TAG, "==>> onScroll: end of list reached  -  No more data");
			} else {
				Log.d(TAG, "==>> onScroll: end of list reached  -  Loading more data");
				onPreLoadUsers();
				int nextPage = loader.getStartPage() + 1;
				loader.setStartPage(nextPage);
				loader.loadUsers();
			}
		}		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// Taps on the footer are ignored; other positions index the adapter directly.
		if (!(view instanceof ListViewFooter)) {
			String username = ((User) getListAdapter().getItem(position)).getUsername();
			
			Log.d(TAG, "Click on user: "+username);
			
			//Estraggo l'applicazione dal Context di questa Activity per poi recuperare 
			//la Activity corretta
			MyApplication myApplication = (MyApplication) getActivity().getApplication();
			// The destination activity class comes from the application object, so the screen
			// opened can differ by app configuration.
			Class userInfoActivityClass = myApplication.getUserInfoActivityClass();
			Intent intent = new Intent(getActivity(), userInfoActivityClass);
			intent.putExtra("username", username);
			startActivity(intent);
		}
	}

	public UserServiceLoader getLoader() {
		return loader;
	}

	public void setLoader(UserServiceLoader loader) {
		this.loader = loader;
	}

	public String getQuery_users() {
		return query_users;
	}

	public void setQuery_users(String query_users) {
		this.query_users = query_users;
	}
}
