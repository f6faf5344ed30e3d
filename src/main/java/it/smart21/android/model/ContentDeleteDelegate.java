/*
 * Receives true only when the delete request answered with status 200.
 */
package it.smart21.android.model;

public interface ContentDeleteDelegate {
	public void contentDeleted(boolean esito);
}
