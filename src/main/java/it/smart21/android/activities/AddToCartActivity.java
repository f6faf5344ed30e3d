package it.smart21.android.activities;

import android.os.Bundle;

import it.smart21.android.utils.FUtils;

/**
 * Opens the add-to-cart page of the content being bought (the "Url" extra carries the user's
 * credentials). The cart then has news: the cart tab shows its "has new" icon and reloads.
 */
public class AddToCartActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FUtils.setCartUpdated(true, this);
		FUtils.setTabCartUpdated(true, this);
	}

}
