/*
 * Shows the notifications page in a WebView. The URL is built from string resources, the logged
 * user's basic-auth value and the device language, then loaded with JavaScript on and a
 * WebAppInterface exposed to the page as "Android". A WebViewClient puts the refresh menu item in
 * a busy state when a page starts and restores it when the page finishes. Pressing that item
 * reloads the same URL. The item can only change once onCreateOptionsMenu has stored the menu;
 * before that, the state calls do nothing.
 */
package it.smart21.android.fragments;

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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.smart21.android.R;
import it.smart21.android.utils.FUtils;
import it.smart21.android.utils.WebAppInterface;

public class NotificationsListFragment extends Fragment {

    private static final String TAG ="NotificationsListFragment";
    private Menu optionsMenu;
    private WebView myWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Log.d(TAG, "==>> onCreateView: start");
		
		setHasOptionsMenu(true);
		
		View rootView = null;
		rootView = inflater.inflate(R.layout.notifications_list_fragment,
				container, false);

		// The WebView reference must be set before initWebView and the first load, which both use
		// it.
		setViewReference(rootView);

        initWebView();

		/**
		 * Load notifications list as WebView
		 *
		 */
        loadNotificationsList();
		
		Log.d(TAG, "==>> onCreateView: end");
		return rootView;
	}

    private void loadNotificationsList() {
        Log.d(TAG, "loadNotificationsList") ;

        String tenant = getResources().getString(R.string.wordpress_tenant);
        String domain = getResources().getString(R.string.wordpress_domain);
        // With no logged user, the basicAuth parameter is still sent, but with an empty value.
        String basicAuth = "";
        if (FUtils.getUserLogged(getActivity())!=null) {
            basicAuth = FUtils.getUserLogged(getActivity()).getBasicAuth();
        }
        String lang = FUtils.getLanguage();

        String notificationWebPages = getResources().getString(R.string.notifications_list_link);
        // Only basicAuth is URL-encoded; tenant, domain and language are inserted exactly as the
        // resources and FUtils return them.
        String url = String.format("%s?basicAuth=%s&tenant=%s&domain=%s&lang=%s",
                notificationWebPages,
                Uri.encode(basicAuth),
                tenant,
                domain,
                lang);

        // the full url carries the credentials, so only the base page is logged
        Log.d(TAG, "Url = " + notificationWebPages);
        loadUrlOnWebView(url);
    }

    private void setViewReference(View rootView) {
        myWebView = (WebView) rootView.findViewById(R.id.webview);
    }

    private void initWebView() {
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");
    }

    private void loadUrlOnWebView(String url) {
        // A new client is set on every load, replacing the one from the previous load.
        myWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "loadUrlOnWebView " + "- start loading...") ;
                setRefreshActionButtonState(true) ;
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView view, String url){
                Log.d(TAG, "loadUrlOnWebView " + "- end loading...") ;
                setRefreshActionButtonState(false);
            }
        });
        myWebView.loadUrl(url);
    }

    public void setRefreshActionButtonState (Boolean state) {
        if(optionsMenu != null){
            final MenuItem refreshItem = optionsMenu.findItem(R.id.actionbar_refresh);
            if (refreshItem != null) {

                if(state) {
                    refreshItem.setEnabled(false);
                    refreshItem.setActionView(R.layout.action_refresh_animation) ;
                }
                else {
                    refreshItem.setEnabled(true);
                    refreshItem.setActionView(null) ;
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept so the page-load callbacks can switch the refresh item later.
        optionsMenu = menu;
        inflater.inflate(R.menu.notifications_list_fragment_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.actionbar_refresh :
                /* Comanda il refresh dell vista web  */
                loadNotificationsList();
                // The item is disabled at once so it cannot be pressed again mid-load.
                // onPageFinished re-enables it through setRefreshActionButtonState.
                item.setEnabled(false);
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }
}
