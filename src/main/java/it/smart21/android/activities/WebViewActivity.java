package it.smart21.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.smart21.android.R;

/**
 * In-app browser: loads the page given by the "Url" extra in a WebView. Links of the page open in
 * the same WebView, and Back walks its history before closing the screen.
 */
public class WebViewActivity extends AppCompatActivity {
	private static final String TAG = "WebViewActivity";

	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "==>> onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic_webview_activity);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		webView = (WebView) findViewById(R.id.webView);
		initWebView();

		// The url may carry the user's credentials, so it is not logged.
		String url = getUrl();
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	/**
	 * The page to open. Subclasses that open a fixed page override it.
	 */
	protected String getUrl() {
		return getIntent().getStringExtra("Url");
	}

	private void initWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted");
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "onPageFinished");
				// The page title, when it has one, becomes the title of the screen.
				String title = view.getTitle();
				if (title != null && !title.equals("")) {
					setTitle(title);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes the screen, whatever the page history.
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
