package it.smart21.android.activities;

/**
 * Opens the page, given by the "Url" extra, where the user completes the profile the cart needs.
 */
public class CartUserProfileNotCompleteActivity extends WebViewActivity {

}
