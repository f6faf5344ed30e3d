/*
 * Bridges JavaScript in a WebView to native screens: the annotated methods open a user profile, a
 * web page or a product detail. A product detail takes two steps. showProductDetail starts a by-id
 * content load with this object as the DAO delegate, and contentsLoaded later receives the result
 * and opens the detail activity. The stored context sends every intent and also reaches the
 * MyApplication instance, which supplies the activity classes to open.
 */
package it.smart21.android.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.webkit.JavascriptInterface;

import it.smart21.android.activities.WebViewActivity;
import it.smart21.android.model.Content;
import it.smart21.android.model.ContentLoaderDelegate;
import it.smart21.android.model.ContentServiceLoader;
import it.smart21.android.model.ContentsSearchByIdLoader;
import it.smart21.android.model.User;

import java.util.List;

public class WebAppInterface implements ContentLoaderDelegate {

    private Context context;

    private final static String TAG = "WebAppInterface";

    /**
     * Instantiate the interface and set the context
     */
    public WebAppInterface(Context c) {
        // The context must be able to start activities, because every method sends its intent from
        // it.
        context = c;
    }

    @JavascriptInterface
    public void showUserProfile(String username) {
        Log.d(TAG, "showUserProfile (username: "+username+")");

        // The MyApplication object is reached through getApplicationContext, so any context works here.
        // contentsLoaded reaches it the same way.
        MyApplication myApplication = ((MyApplication) context.getApplicationContext());
        Class userInfoActivityClass = myApplication.getUserInfoActivityClass();

        Intent intent = new Intent(context, userInfoActivityClass);
        intent.putExtra("username", username);

        context.startActivity(intent);
    }

    @JavascriptInterface
    public void showProductDetail(String productId) {
        Log.d(TAG, "showProductDetail (productId: "+productId+")");
        // No screen opens here. It appears only once the loader calls contentsLoaded back.
        ContentServiceLoader loader = initProductsListLoader(productId);
        loader.loadContents();
    }

    @JavascriptInterface
    public void openUrl(String url) {
        Log.d(TAG, "openUrl: "+url);
        // Links open in this app's own WebViewActivity, not in an external browser.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("Url", url);
        context.startActivity(intent);
    }

    private ContentServiceLoader initProductsListLoader(String productId) {
        Log.d(TAG, "initProductsListLoader");

        Location currentLocation = FUtils.getCurrentLocation(context);
        User userLogged = FUtils.getUserLogged(context);

        ContentsSearchByIdLoader loader = new ContentsSearchByIdLoader(context);
        loader.setContentId(productId);
        loader.setUserAsking(userLogged);
        loader.setCurrentLocation(currentLocation);
        // Registering this object as the delegate is what routes the loaded result to
        // contentsLoaded.
        loader.getContentDAO().setDelegate(this);
        return loader;
    }

    @Override
    public void contentsLoaded(List<Content> contents, String error_message) {

        // A non-null error message wins: it is shown to the user and no activity starts.
        if(error_message!=null) {
            Log.d(TAG, error_message);
            FUtils.printMessage(context, error_message,0);
        } else {
            // With no error, only the first item of the list is used, so the search by a single id
            // must return at least one item.
            Content content = contents.get(0);

            MyApplication myapp = (MyApplication) context.getApplicationContext();
            Class contentDetailsActivityClass = myapp.getContentDetailsActivityClass();

            Intent intent = new Intent(context, contentDetailsActivityClass);
            // Content travels as an intent extra, so it must be Parcelable or Serializable.
            intent.putExtra("Content", content);
            context.startActivity(intent);
        }
    }
}
