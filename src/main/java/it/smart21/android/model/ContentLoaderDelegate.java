/*
 * Callback that receives a loaded content list together with an error message.
 */
package it.smart21.android.model;

import java.util.List;

public interface ContentLoaderDelegate {
	public void contentsLoaded(List<Content> contents, String error_message);
}
