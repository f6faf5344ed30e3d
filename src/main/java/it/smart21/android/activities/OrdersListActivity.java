package it.smart21.android.activities;

/**
 * Shows the page with the orders of the logged user, given by the "Url" extra.
 */
public class OrdersListActivity extends WebViewActivity {

}
