/*
 * Callback that receives the id an upload produced, or null, together with the pending upload it
 * belongs to.
 */
package it.smart21.android.uploads.manager;

public interface UploadPendantDelegate {
	 public void uploadCompleted(String idObject, UploadPendant uploadPendant);
}
