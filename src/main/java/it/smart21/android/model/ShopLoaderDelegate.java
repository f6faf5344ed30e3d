/*
 * Called on the main thread with a task's shops and error text.
 */
package it.smart21.android.model;

import java.util.List;

public interface ShopLoaderDelegate {
	
	public void shopsLoaded(List<Shop> shops, String errorMessage);
	
}
