/*
 * Shows a configured web page in a WebView and turns taps on its links into native actions. A
 * custom WebViewClient, reattached on every load, intercepts each navigation. Mail, phone and geo
 * links start the matching system intents. An http(s) link that carries a nativeObjectId query
 * parameter triggers a timeline content load with this fragment as delegate, and contentsLoaded
 * opens the detail screen for the matching content. Any other http(s) link is either reloaded in
 * place or handed to the browser, depending on a boolean resource.
 */
package it.smart21.android.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import it.smart21.android.R;
import it.smart21.android.activities.ContentDetailsActivity;
import it.smart21.android.loaders.ContentsTimelineLoaderParams;
import it.smart21.android.loaders.LoaderParams;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.User;
import it.smart21.android.utils.FUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabWeburlFragment extends Fragment implements ContentLoaderDelegate {
	private static final String TAG = "TabWeburlFragment";
	private WebView webView;
	/**
	 * The number of timeline items fetched when resolving a nativeObjectId; a content outside this
	 * first page is never opened.
	 */
	final private int MAX_CONTENTS = 10;
	private ContentServiceLoader mLoader;
	private ProgressDialog progressDialog;
	private String url;
	/**
	 * Written by the link handler and read later by contentsLoaded, so it holds the id from the
	 * most recently tapped nativeObjectId link.
	 */
	private String nativeObjectId;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreateView: start");
		// Abilito il menu
		setHasOptionsMenu(true);
		// INFLATE della view associata a questo fragment
		View rootView = inflater.inflate(R.layout.tab_weburl_fragment, container, false);
		setViewReference(rootView);
		// Inizializzo la Web View
		initWebView();
		//Carica delua url nella Web View attraverso la configurazione dell'applicazione
		url = getResources().getString(R.string.urlTabWeburl);
		Log.d(TAG,"Url = "+url);
		// The progress dialog is created after this first load starts; the link handler below
		// expects it to exist.
		loadUrlOnWebView(url);
		// Loading dialog
		initProgress();
		Log.d(TAG, "==>> onCreateView: end");
		return rootView;
	}


	private void initProgress() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.message_progressdialog_loading));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
	}

	public void onResume(){
		super.onResume();
		// Together with onCreateView, this loads the page twice on first display and again on
		// every resume, so the page returns to the configured URL.
		loadUrlOnWebView(this.url);
	}

	 
	/**
	 * Associa il riferimento alla view
	 * 
	 * @param rootView
	 */
	private void setViewReference(View rootView) {
		webView = (WebView) rootView.findViewById(R.id.webview);
	}
	
	
 	/**
 	 * canGoBack and goBack expose the WebView history, so back navigation can step through the
 	 * visited pages.
 	 */
 	public boolean canGoBack() {
		
		return webView.canGoBack();
	}
	
	public void goBack() {
		
		webView.goBack();
		
	}
	
	private void initWebView() {
		// Abilito il javascript nella WebView
		webView.getSettings().setJavaScriptEnabled(true);
		
		//Setto il nostro User Agent
		String appVersion= Integer.toString(FUtils.getAppVersion(getActivity()));
		// The user agent is a fixed prefix plus the integer app version; for example, version 12
		// ends in "AppVersion: 12".
		String userAgent = "Smart21 - Android - AppVersion: "+appVersion;
		webView.getSettings().setUserAgentString(userAgent);
	}
	
	private void loadUrlOnWebView(String url) {
		// A new client is attached on every load, and it is this client that routes link taps to
		// the handler below.
		webView.setWebViewClient(new myWebViewClient());
		webView.loadUrl(url);
	}
	
	/**
	 * Classe privata. Definisce un WebviewClient che verrà agganciato alla
	 * WebView di questo Fragment in modo tale da intercettare il pageStarted e
	 * il pageFinished Quando finisce, rimuovo la progressBar precedentemente
	 * instanziata
	 */
	private class myWebViewClient extends WebViewClient {

        /**
         * Returning true for every URL means the WebView never navigates on its own. http(s) pages
         * are reloaded explicitly through view.loadUrl, and schemes other than the four handled
         * here are ignored.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("mailto:")) {
                // Only the recipient part of the link, without any "?subject=...", is passed as
                // the address.
                String mail = MailTo.parse(url).getTo();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL,new String[] { mail });
                startActivity(Intent.createChooser(intent, "Send Email"));
            } else if(url.startsWith("tel:")){
                // ACTION_DIAL only fills in the dialer; the user still places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            } else if(url.startsWith("geo:")){
            	//TODO provare differenti casistiche
            	openGoogleMaps(url);
            } else if(url.startsWith("http:") ||
            		url.startsWith("https:")) {
            	String nativeObjectIdParamter = "nativeObjectId";
                // Everything after the first '?' is parsed. With no '?', indexOf returns -1 and
                // the whole URL is parsed, which for a URL without '=' yields no pairs.
                Map<String, String> urlParameters = getQueryMap(url.substring(url.indexOf('?') + 1));
                // getQueryMap never returns null and has already shown the progress dialog, so
                // each branch below must either dismiss it or leave that to contentsLoaded.
                if(urlParameters != null && urlParameters.size() > 0){
                	nativeObjectId = urlParameters.get(nativeObjectIdParamter);
                    if(nativeObjectId != null && !nativeObjectId.isEmpty()){
                    	Log.i(TAG, "nativeObjectId == "+nativeObjectId);
                    	// The dialog stays up until contentsLoaded dismisses it.
                    	loadContents();
                    } else {
                    	progressDialog.dismiss();
                    	// The boolean resource decides whether plain links stay inside the WebView
                    	// or go to the external browser; the branch below behaves the same way.
                    	boolean isTabWebLinkOpenedInWebview = getActivity().getResources().getBoolean(R.bool.isTabWebLinkOpenedInWebview);
                    	if(isTabWebLinkOpenedInWebview) {
                    		Log.d(TAG, "Link da aprire nella webview");
                			view.loadUrl(url);
                		} else {
                			Log.d(TAG, "Link da aprire nel browser");
                			FUtils.openUrlInBrowser(url, getActivity());
                		}
                    }
                } else {
                	progressDialog.dismiss();
                	boolean isTabWebLinkOpenedInWebview = getActivity().getResources().getBoolean(R.bool.isTabWebLinkOpenedInWebview);
                	if(isTabWebLinkOpenedInWebview) {
                		Log.d(TAG, "Link da aprire nella webview");
            			view.loadUrl(url);
            		} else {
            			Log.d(TAG, "Link da aprire nel browser");
            			FUtils.openUrlInBrowser(url, getActivity());
            		}
                }
            }
            return true;
        }

        /* TODO Da verificare il funzionamento su più di due parametri*/
        private Map<String, String> getQueryMap(String query)  
        {  
        	// The dialog is shown as a side effect of parsing, before any branch decides what to
        	// do with the link.
        	progressDialog.show();
            String[] params = query.split("&");  
            Map<String, String> map = new HashMap<String, String>();  
            for (String param : params)  
            {  
                // salto i parametri senza valore
                if (param.split("=").length < 2) {
                    continue;
                }
                String name = param.split("=")[0];  
                String value = param.split("=")[1];  
                map.put(name, value);  
            }  
            return map;  
        }  

        private void loadContents(){
        	LoaderParams loaderParams = getContentsLoaderParams();
            // This fragment is passed to the loader; contentsLoaded is the delegate method that
            // receives the results.
            mLoader = loaderParams.getLoader(getActivity(), TabWeburlFragment.this);
            mLoader.loadContents();
        }
        
        public LoaderParams getContentsLoaderParams(){
            // Requests the first page of MAX_CONTENTS items for the logged user at the current
            // location.
            int startPage = 0;
    		int pageSize = MAX_CONTENTS;
    		User userAsking = FUtils.getUserLogged(getActivity());
    		Location location = FUtils.getCurrentLocation(getActivity());
            return new ContentsTimelineLoaderParams(startPage, pageSize, userAsking, location);
        }

		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted");
			// Page start and page finish toggle the activity's indeterminate progress indicator,
			// which is separate from the progress dialog.
			loadingAnimation(true);
			super.onPageStarted(view, url, favicon);
		}
		
		
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished");
			loadingAnimation(false);
		}
	}


	@Override
    public void contentsLoaded(List<Content> myContents, String error_message) {
		Log.d(TAG, "contentsLoaded(List<Content> contents, String error_message)");
    	// The dialog is dismissed before the error check, so it closes on both outcomes.
    	progressDialog.dismiss();
        if(error_message == null){
            for (Content currentContent : myContents) {
                String currentObjectId = currentContent.getId();
                // A compareTo result of 0 means the strings are equal. Every matching content
                // starts its own detail activity, and no match opens nothing.
                if (nativeObjectId.compareTo(currentObjectId)==0){
                	Log.i(TAG, "currentObjectId == "+currentObjectId); 
                	Intent openProductDetail = new Intent(getActivity(), ContentDetailsActivity.class);
                    openProductDetail.putExtra("Content", currentContent);
                    startActivity(openProductDetail);
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.alertdialog_backend_contents_error_messagge), Toast.LENGTH_SHORT).show();
        }
    }
    
    
	private void openGoogleMaps (String url){
		// Geo URIs are passed unchanged to ACTION_VIEW, so an installed map app can handle them.
		Uri uri = Uri.parse(url);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(uri);
	    startActivity(intent);
	}
	
	private void loadingAnimation(boolean onOff_loading) {
        try {
            // Catching Exception also absorbs the NullPointerException raised when getActivity()
            // returns null after the fragment is detached.
            getActivity().setProgressBarIndeterminateVisibility(onOff_loading);
        } catch (Exception e) {
            Log.e(TAG, (e.getMessage()==null?"Loading failed": e.getMessage()));
        }
    }
 
}
