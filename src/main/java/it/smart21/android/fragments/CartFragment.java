/*
 * Shows the logged-in user's cart in a WebView by loading a page whose query string carries the
 * user's basic-auth value, username and the configured tenant and domain. onCreateView builds that
 * URL once and loads it, and onResume and the refresh menu item load it again. Each load installs
 * a client whose page start and finish events switch the refresh item between a disabled, animated
 * state and its normal state. Page scripts can call Android.openUrl to open another activity with
 * a given URL.
 */
package it.smart21.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.smart21.android.R;
import it.smart21.android.activities.CartUserProfileNotCompleteActivity;
import it.smart21.android.utils.FUtils;

public class CartFragment extends Fragment {

	private static final String TAG = "CartFragment";

	private WebView webView;
	private Menu optionsMenu;
	private String cartUrl;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");

		// Without this, onCreateOptionsMenu is never called, optionsMenu stays null and the
		// refresh state changes do nothing.
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.generic_webview_activity, container, false);

		webView = (WebView) rootView.findViewById(R.id.webView);

		// Runs before the first load so JavaScript and the Android bridge already exist when the
		// page's scripts run.
		initWebView();

		// Built once per view creation and kept in a field; onResume and refresh reuse it, so a
		// change of user or credentials shows only after the view is created again.
		cartUrl = getCartUrl(); 
		loadUrlOnWebView(cartUrl);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadUrlOnWebView(cartUrl);
	}

	private String getCartUrl(){

		String cartBaseLink =  getResources().getString(R.string.cart_link);
		String basicAuth = FUtils.getUserLogged(getActivity()).getBasicAuth();
		String wordpressTenant =  getResources().getString(R.string.wordpress_tenant);
		String wordpressDomain =  getResources().getString(R.string.wordpress_domain);

		String username =  FUtils.getUserLogged(getActivity()).getUsername();

		// Each value is percent-encoded so characters such as & or = cannot break the query; the
		// base link is inserted as is.
		String cartUrl = String.format("%s?basicAuth=%s&tenant=%s&domain=%s&username=%s", 
				cartBaseLink, 
				Uri.encode(basicAuth), 
				Uri.encode(wordpressTenant), 
				Uri.encode(wordpressDomain),
				Uri.encode(username)
				);

		return cartUrl;
	}

	private void initWebView() {

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);	
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);

		webView.addJavascriptInterface(new MyInterfaceJS(getActivity()), "Android");
	}

	@SuppressWarnings("deprecation")
	private void loadUrlOnWebView(String url) {

		// A new client replaces the previous one on every load, so only the latest one's callbacks
		// run.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "loadUrlOnWebView - start loading...");
				setRefreshActionButtonState(true);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "loadUrlOnWebView - end loading...");
				setRefreshActionButtonState(false);
				// Clears memory and disk cache after each page, so the next reload must come from
				// the network.
				view.clearCache(true);
			};
		});

		webView.loadUrl(url);
	}

	/**
	 * true disables the item and shows the animated layout, and false re-enables it and removes
	 * that layout; nothing happens before the menu exists or if it lacks the refresh item.
	 */
	public void setRefreshActionButtonState(Boolean state) {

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
		optionsMenu = menu;
		inflater.inflate(R.menu.cart_fragment_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		int itemId = item.getItemId();

		if (itemId == R.id.actionbar_refresh) {

			loadUrlOnWebView(cartUrl);
			// Disabled at once to block repeated taps; onPageFinished enables it again.
			item.setEnabled(false);
			result = true;

		}else{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public class MyInterfaceJS {

		private final static String TAG = "MyInterfaceJS";
		private Context context;

		public MyInterfaceJS(Context c){
			context = c;
		}

		@JavascriptInterface
		public void openUrl(String url) {
			Log.d(TAG, "openUrl: " + url);

			// The page's URL is passed to the new activity under the extra key Url.
			Intent intent = new Intent(context, CartUserProfileNotCompleteActivity.class);
			intent.putExtra("Url", url);
			context.startActivity(intent); //Start the activity
		}

	}

}
