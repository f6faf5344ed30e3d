/*
 * Declares a single no-argument confirm() callback for an implementing listener.
 */
package it.smart21.android.model;

public interface CustomDialogDelegate {

	public void confirm();
	
}
