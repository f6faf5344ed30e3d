package it.smart21.android.model;

/**
 * Callback on the UI thread telling whether the user may add content.
 */
public interface UserCanAddContentLoaderDelegate {
	public void canAdd(boolean can);
}
