/*
 * Shows a paged list of contents fetched by a ContentServiceLoader built from the LoaderParams
 * kept in the fragment arguments. onActivityCreated shows a progress dialog, sets up the footer
 * and listeners, then starts the first load. The loader reports back through contentsLoaded, which
 * updates the footer and then either creates the adapter or appends to it. Scrolling to the last
 * row advances the loader's start page and loads again, and an error moves the page back. The
 * refresh action clears the list and rebuilds the loader from the same params.
 */
package it.smart21.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.smart21.android.R;
import it.smart21.android.adapters.IContentsListAdapter;
import it.smart21.android.listview.util.ListViewFooter;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.MyApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

@Deprecated
public class Old_ContentsListFragment extends ListFragment implements ContentLoaderDelegate, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private static final String TAG = "ContentsListFragment";
	public ContentServiceLoader loader = null;
	private Menu optionsMenu;
	private ListViewFooter myListFooter;

	/**
	 * Stores the params in the arguments bundle, where onCreate and refreshList read them back, so
	 * it must be called before the fragment is created.
	 */
	public void setLoaderParams(LoaderParams loaderParams) {
		Bundle args = new Bundle();
		args.putSerializable("LoaderParams", loaderParams);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Expects setLoaderParams to have filled the arguments; the loader receives this fragment
		// as the delegate whose contentsLoaded it calls.
		LoaderParams loaderParams = (LoaderParams) getArguments().getSerializable("LoaderParams");
		loader = loaderParams.getLoader(getActivity(), this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		// Enables onCreateOptionsMenu, which keeps the menu that setRefreshActionButtonState later
		// searches for the refresh item.
		setHasOptionsMenu(true);
		return inflater.inflate(R.layout.old_contents_list_fragment, container, false);
	}

	protected void googleAnalyticsInit() {
		// A screen view is sent only when the application returns a tracker, and it is tagged with
		// the username as "&uid" only for a logged-in user.
		Tracker t = ((MyApplication) getActivity().getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
		if (t != null) {
			String username = null;
			if (FUtils.getUserLogged(getActivity()) != null) {
				username = FUtils.getUserLogged(getActivity()).getUsername();
			}
			String screenName = "ContentsList - Home";
			t.setScreenName(screenName);
			if (username != null) {
				t.send(new HitBuilders.ScreenViewBuilder().set("&uid", username).build());
			} else {
				t.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "==>> onActivityCreated");

		// The dialog shown here is dismissed by loadContentsToList, by the error branch of
		// contentsLoaded, or by onStop.
		String message = getActivity().getResources().getString(R.string.message_progressdialog_loading);
		((MyApplication) getActivity().getApplicationContext()).progressDialogShow(true, false, message, getActivity());

		googleAnalyticsInit();

		// initList must run before loadContents, because onPreLoadContents uses the footer that
		// initList creates.
		initList();
		loadContents();
	}

	@Override
	public void contentsLoaded(List<Content> contents, String error_message) {
		Log.d(TAG, "contentsLoaded");
		int numContents = 0;
		if (contents != null)
			numContents = contents.size();
		// Runs before the new items reach the adapter, so sizeList in onPostLoadContents still
		// counts only earlier pages; null contents count as zero items.
		onPostLoadContents(numContents);

		// Undoes the page increment made in onScroll, so the next scroll to the end requests the
		// same page again; page 0 is never moved below zero.
		if (error_message != null) {
			int nextPage = loader.getStartPage() - 1; // Torna alla pagina
														// precedente!
			if (nextPage >= 0)
				loader.setStartPage(nextPage);
			Log.d(TAG, error_message);
			FUtils.printMessage(getActivity(), error_message, Toast.LENGTH_SHORT);
			((MyApplication) getActivity().getApplicationContext()).progressDialogDismiss();
		} else {
			loadContentsToList(contents);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		// Also dismisses any progress dialog still shown by an unfinished load, so it does not
		// outlive the screen.
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
		((MyApplication) getActivity().getApplicationContext()).progressDialogDismiss();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// the pages are loaded into this view, so a load still running ends with it
		if (loader != null)
			loader.cancelOperation();
		super.onDestroyView();
	}

	public void loadContents() {
		Log.d(TAG, "loadContents");
		if (loader != null) {
			Log.d(TAG, "loadContents: loader IS NOT NULL!");
			// The footer switches to its loading state before the request starts.
			onPreLoadContents();
			loader.loadContents();
		} else
			Log.d(TAG, "loadContents: loader IS NULL!");
	}

	private void loadContentsToList(List<Content> contents) {
		// The first page creates the adapter and later pages are appended to it, so the list grows
		// page by page until emptyList clears it.
		if (getListAdapter() == null) {
			Log.d(TAG, "Inizializzazione adapter");
			MyApplication myapp = (MyApplication) getActivity().getApplicationContext();
			// The adapter class comes from the application and is built by reflection through its
			// public (Context, int, List) constructor, using the row layout the application
			// chooses.
			Class<? extends IContentsListAdapter> clazz = myapp.getContentsListAdapterClass();
			Constructor<?> ctor = null;
			try {
				Class<?>[] parameterTypes = new Class[] { Context.class, int.class, List.class };
				ctor = clazz.getConstructor(parameterTypes);
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}
			int layoutRes = ((MyApplication) getActivity().getApplication()).getContentLayoutInList();
			// Instantiate the adapter
			Object[] args = new Object[] { getActivity(), layoutRes, contents };
			IContentsListAdapter adapter = null;
			try {
				adapter = (IContentsListAdapter) ctor.newInstance(args);
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			setListAdapter(adapter);
		} else {
			Log.d(TAG, "Aggiungo i risultati all'adapter, in coda a quelli già presenti");
			((IContentsListAdapter) getListAdapter()).addContent(contents);
		}
		((MyApplication) getActivity().getApplicationContext()).progressDialogDismiss();
	}

	private void initList() {
		initListViewFooter();
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(this);
	}

	protected void initListViewFooter() {
		if (myListFooter == null)
			myListFooter = new ListViewFooter(getActivity().getBaseContext());
		myListFooter.setEmptyListTextView(R.string.lbl_empty_list);
		// Removing first keeps the footer from being added twice if the list is set up again.
		getListView().removeFooterView(myListFooter);
		getListView().addFooterView(myListFooter);
		Log.d(TAG, "initListViewFooter completed");
	}

	public void onPreLoadContents() {
		setRefreshActionButtonState(true);
		myListFooter.showEmptyView(false);
		myListFooter.showLoadingCompletedView(false);
		myListFooter.showLoadingView(true);
	}

	/**
	 * Example with page size 20: a first page of 7 items finds sizeList 0 and numItems 7, hides
	 * the empty text and shows the loading-completed view. A later page of 20 shows neither, so
	 * scrolling can fetch more.
	 */
	public void onPostLoadContents(int numItems) {
		setRefreshActionButtonState(false);
		myListFooter.showLoadingView(false);
		if (sizeList() == 0) {
			if (numItems == 0)
				myListFooter.showEmptyView(true);
			else {
				myListFooter.showEmptyView(false);
				if (numItems < loader.getPageSize())
					myListFooter.showLoadingCompletedView(true);
			}
		} else {
			if (numItems < loader.getPageSize())
				myListFooter.showLoadingCompletedView(true);
		}
	}

	public void emptyList() {
		setListAdapter(null);
	}

	public int sizeList() {
		return getListAdapter() == null ? 0 : getListAdapter().getCount();
	}

	// ---------------------------------------------------------------
	// OnScrollListener
	// ---------------------------------------------------------------
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example with page size 20 at start page 0: once the last row is visible, a total of 12
		// stops paging, while a total of 21 advances to page 1 and loads. The page is advanced
		// before loading, and contentsLoaded moves it back on error.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen == totalItemCount) && (loader != null)) {
			if (totalItemCount < ((loader.getStartPage() + 1) * loader.getPageSize())) {
				Log.d(TAG, "==>> onScroll: end of list reached  -  No more data");
			} else {
				Log.d(TAG, "==>> onScroll: end of list reached  -  Loading more data");
				onPreLoadContents();
				int nextPage = loader.getStartPage() + 1;
				loader.setStartPage(nextPage);
				loader.loadContents();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// ---------------------------------------------------------------
	// OnItemClickListener
	// ---------------------------------------------------------------
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d(TAG, "Click on item: " + position);
		// Clicks on the footer row are ignored; other positions index straight into the adapter.
		if (!(view instanceof ListViewFooter)) {
			// Passa alla schermata di dettaglio del contenuto
			Content content = (Content) getListAdapter().getItem(position);
			MyApplication myapp = (MyApplication) getActivity().getApplicationContext();
			Intent intent = new Intent(getActivity(), myapp.getContentDetailsActivityClass());
			intent.putExtra("Content", content);
			startActivity(intent);
		}
	}

	protected void refreshList() {
		Log.d(TAG, "refreshList");
		// Clearing the adapter makes the next contentsLoaded build a new one, and a new loader is
		// made from the stored params in place of the paged one.
		emptyList();
		LoaderParams loaderParams = (LoaderParams) getArguments().getSerializable("LoaderParams");
		loader = loaderParams.getLoader(getActivity(), this);
		loadContents();
	}

	// ---------------------------------------------------------------
	// ActionBar
	// ---------------------------------------------------------------
	// While contents are loading, the refresh button is disabled.
	// The refresh button will be replaced by an indeterminate progress indicator.
	public void setRefreshActionButtonState(Boolean state) {
		// Does nothing until onCreateOptionsMenu has stored the menu, or when the menu has no
		// refresh item.
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu.findItem(R.id.actionbar_refresh);
			if (refreshItem != null) {
				if (state) {
					refreshItem.setEnabled(false);
					refreshItem.setActionView(R.layout.action_refresh_animation);
				} else {
					refreshItem.setEnabled(true);
					refreshItem.setActionView(null);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Guarda la dichiarazione del metodo onOptionsItemSelected
		optionsMenu = menu;

		inflater.inflate(R.menu.contents_list_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean consume;
		if (item.getItemId() == R.id.actionbar_refresh) {
			refreshList();
			// The item is enabled again when onPostLoadContents calls
			// setRefreshActionButtonState(false) after the load.
			item.setEnabled(false);
			consume = true;
		} else {
			consume = super.onOptionsItemSelected(item);
		}
		return consume;
	}
}
